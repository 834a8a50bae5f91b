/*
 * Shows the active route as a summary line plus one row per step point, each row holding the
 * step's description and a map image loaded in the background. onCreate closes the screen at once
 * if RouteManager has no active route; otherwise createEntry inflates a row for each STEP point
 * and passes the row's image URL to fetchBitmapOnThread. That method answers from
 * ImageCacheManager when it can. Otherwise a worker thread downloads and decodes the bytes through
 * fetchBitmap and fetch, and a Handler carries the bitmap back to the UI thread, where it is
 * cached and set on the view.
 */
package com.dranobex.android.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranobex.android.R;
import com.dranobex.android.app.ImageCacheManager;
import com.dranobex.android.app.Log;
import com.dranobex.android.app.RouteManager;
import com.dranobex.android.model.Route;
import com.dranobex.android.model.RoutePoint;
import com.dranobex.android.util.GoogleMapUrlGenerator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class RouteDisplayController extends Controller {

    private String LOGNAME = "RouteDisplayController";
    private Route route;
    private LinearLayout wrapper;
    private static int MAP_IMAGE_DOWNLOAD = 0;
    private static int ID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_directions_page);

        // Without an active route there is nothing to list, so the activity closes; the return
        // stops the rest of onCreate from reading a route that is not there.
        if (!RouteManager.getInstance().hasActiveRoute()) {
            finish();
            return;
        }

        route = RouteManager.getInstance().getRoute();

        TextView summary = (TextView) findViewById(R.id.routeDetails);
        summary.setText(route.getSummary());
        wrapper = (LinearLayout) findViewById(R.id.layoutWrapper);
        // Only STEP points get a row, so a route with no step points shows just the summary text.
        for (RoutePoint point : route.getPoints()) {
            if (point.getType() == RoutePoint.Type.STEP) {
                wrapper.addView(createEntry(point), new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    private View createEntry(RoutePoint point) {

        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; its layout params come from the addView call in onCreate when
        // the row is attached.
        View singleEntry = inflater.inflate(R.layout.route_detail,null);

        LinearLayout imgLayout = (LinearLayout) singleEntry.findViewById(R.id.layoutRouteImgDetail);
        ImageView icon = (ImageView) imgLayout.findViewById(R.id.imgMapImg);
        // The image load starts before the row is attached; the ImageView is filled either at once
        // from the cache or later, when the download finishes.
        fetchBitmapOnThread(GoogleMapUrlGenerator.generateUrl(point.getLatitude(),point.getLongitude(), 15, 120, 120, route),icon);

        TextView summary = (TextView) singleEntry.findViewById(R.id.txtRouteSummary);
        summary.setText(point.getDescription());

        return singleEntry;

    }


    public void fetchBitmapOnThread(final String urlString, final ImageView imageView) {
        //first check to see if the image is in the cache
        if (ImageCacheManager.getInstance().inCache(urlString)) {
            imageView.setImageBitmap(ImageCacheManager.getInstance().fetch(urlString));
            return;
        }


        // new Handler() binds to the looper of the calling thread, which is the UI thread when
        // this runs from onCreate, so handleMessage may safely touch the view.
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message message) {
                Bitmap image = (Bitmap) message.obj;
                // The cache is filled only here, after a download ends, so a second request for
                // the same URL made before then starts its own thread and download.
                ImageCacheManager.getInstance().addToCache(urlString, image);
                imageView.setImageBitmap(image);
            }
        };

        Thread thread = new Thread() {
            @Override
            public void run() {
                // Network access and decoding run off the UI thread; only the finished result
                // crosses back, inside the message.
                Bitmap bitmap = fetchBitmap(urlString);
                // The what code 1 is not read; handleMessage uses only obj.
                Message message = handler.obtainMessage(1, bitmap);

                handler.sendMessage(message);
            }
        };

        thread.start();
    }

    /**
     * Returns null when fetch throws an IOException (MalformedURLException is one kind) or when
     * decodeStream cannot decode the bytes.
     */
    private Bitmap fetchBitmap(String urlString) {

        Log.d(LOGNAME, "image url:" + urlString);

        InputStream is;
        Bitmap b = null;

        try {

            is = fetch(urlString);
            b = BitmapFactory.decodeStream(is);
        } catch (MalformedURLException e) {
            Log.e(LOGNAME, "fetchDrawable failed");
        } catch (IOException e) {
            Log.e(LOGNAME, "fetchDrawable failed");
        }

        return b;
    }

    /**
     * Opens a new client per call, reads the whole response body and shuts the client down, and
     * returns the body for the caller to decode.
     */
    private InputStream fetch(String urlString) throws MalformedURLException, IOException {

        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpGet request = new HttpGet(urlString);
            HttpResponse response = httpClient.execute(request);

            // The whole body is copied into memory first because the finally block shuts the
            // connection manager down, and that would close a stream still tied to the connection.
            return new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
