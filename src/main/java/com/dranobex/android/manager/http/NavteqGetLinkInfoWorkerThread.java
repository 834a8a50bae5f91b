/*
 * Runs one link info lookup as a Runnable. It builds the URL from the request, gets the XML from
 * HTTP or from a per-quadkey file, parses it with NavteqGetLinkInfoResponseHandler and passes the
 * resulting route links to the listener. Requests without a quadkey are streamed straight from the
 * response. setOnWorkerFinished must be called before run for the result to be delivered, and each
 * instance serves a single run because run clears the request and context when it ends.
 */
package com.dranobex.android.manager.http;

import android.content.Context;

import com.dranobex.android.model.RouteLink;
import com.twolinessoftware.android.framework.service.comms.HttpConnectionManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NavteqGetLinkInfoWorkerThread implements Runnable {

	public interface OnWorkerFinishedListener {
		/**
		 * Receives null when the response held no accepted links, and is not called after a
		 * non-200 status or an exception.
		 */
		public void onWorkerFinished(RouteLink[] routeLinks);
	}
	
	static final String CACHED_FILE_PREFIX = "getLinkInfo";
	static final String CACHED_FILE_SUFFIX = ".xml";
	static final String LOGNAME = "Dranobex.NavteqGetLinkInfoWorkerThread";
	static final String REQUEST_HEADER_ACCEPT_ENCODING = "Accept-Encoding";
	static final String REQUEST_HEADER_ACCEPT_ENCODING_GZIP = "gzip, deflate";
	static final String RESPONSE_HEADER_CONTENT_ENCODING_GZIP = "gzip";
	
	Context mContext;
	OnWorkerFinishedListener mListener;
	NavteqGetLinkInfoRequest mRequest;
	
	public NavteqGetLinkInfoWorkerThread(Context context, NavteqGetLinkInfoRequest request) {
		mContext = context;
		mRequest = request;
	}
	
	/**
	 * Only a gzip Content-Encoding is unwrapped, and any other value returns the raw entity
	 * stream.
	 */
	InputStream getContent(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		Header contentEncoding = entity.getContentEncoding();
		InputStream in = entity.getContent();
		if(contentEncoding != null && RESPONSE_HEADER_CONTENT_ENCODING_GZIP.equalsIgnoreCase(contentEncoding.getValue())) {
			in = new GZIPInputStream(in);
		}
		return in; 
	}
	
	HttpResponse openConnection() throws IOException {
		String url = mRequest.toString();
		HttpParams params = new BasicHttpParams();
		// Connect and read timeouts are both 45 seconds (45 * 1000 milliseconds).
		HttpConnectionParams.setConnectionTimeout(params, 45 * 1000);
        HttpConnectionParams.setSoTimeout(params, 45 * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader(REQUEST_HEADER_ACCEPT_ENCODING, REQUEST_HEADER_ACCEPT_ENCODING_GZIP);
		httpGet.setParams(params);
		return HttpConnectionManager.getInstance().getClient().execute(httpGet);
	}
	
	@Override
	public void run() {
		InputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			String quadkey = mRequest.getQuadkey();
			if(quadkey != null) {
				// Responses for a quadkey are cached in the app's files directory
				String cachedQuadkeyFilename = CACHED_FILE_PREFIX + quadkey + CACHED_FILE_SUFFIX;   
				File cachedQuadkey = new File(mContext.getFilesDir(), cachedQuadkeyFilename);
				if(cachedQuadkey.exists()) {
					in = mContext.openFileInput(cachedQuadkeyFilename);
				} else {
					HttpResponse response = openConnection();
					// On any status other than 200, in stays null, so nothing is parsed and the
					// listener is not called.
					if(response.getStatusLine().getStatusCode() == 200) {
						InputStream content = getContent(response);
						out = new ByteArrayOutputStream();
						// The body is read fully into memory so the same bytes can be both written
						// to the cache and parsed.
						byte[] buffer = new byte[4096];
						int read = content.read(buffer);  
						while(read != -1) {  
							out.write(buffer, 0, read);  
							read = content.read(buffer);  
						}
						out.flush();
						byte[] rawContent = out.toByteArray();
						in = new ByteArrayInputStream(rawContent);
						try {
							// A failed cache write is swallowed, and parsing still proceeds from
							// the in-memory copy.
							FileOutputStream fos = mContext.openFileOutput(cachedQuadkeyFilename, Context.MODE_PRIVATE);
							fos.write(rawContent);
							fos.flush();
							fos.close();
						} catch(Exception exception) {
							StringWriter sw = new StringWriter();
							exception.printStackTrace(new PrintWriter(sw));
						}
						
					}
				}
			} else {
				HttpResponse response = openConnection();
				if(response.getStatusLine().getStatusCode() == 200) {
					in = getContent(response);
				}
			}
			if(in != null) {
				NavteqGetLinkInfoResponseHandler responseHandler = new NavteqGetLinkInfoResponseHandler();
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// The handler matches elements by local name, which only a namespace-aware parser fills
				factory.setNamespaceAware(true);
				SAXParser parser = factory.newSAXParser();
				parser.parse(in, responseHandler);
				if(mListener != null) {
					mListener.onWorkerFinished(responseHandler.getRouteLinks());
				}
			}
		} catch(Exception exception) {
			// Any failure during download or parsing ends the run here without notifying the
			// listener.
			StringWriter sw = new StringWriter();
			exception.printStackTrace(new PrintWriter(sw));
		} finally {
			try {
				if(in != null) {
					in.close();
				}
				if(out != null) {
					out.close();
				}
			} catch(Exception exception) {
				StringWriter sw = new StringWriter();
				exception.printStackTrace(new PrintWriter(sw));
			}
		}
		
		// Reached after every outcome, so the request and context are released whether or not the
		// lookup succeeded.
		mRequest.destroy();
		mRequest = null;
		mContext = null;
	}
	
	public void setOnWorkerFinished(OnWorkerFinishedListener listener) {
		mListener = listener;
	}
}
