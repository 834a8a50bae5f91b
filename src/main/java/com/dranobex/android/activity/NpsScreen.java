/*
 * Feedback screen that sends the seek bar's score and the typed comment to the server as one XML
 * document. The request goes out through ApplicationManager with this activity as the Callback,
 * and the reply decides what happens next. On success the send time is stored and the screen
 * closes. On failure a message is shown and the send button works again.
 */
package com.dranobex.android.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import com.dranobex.android.Defaults;
import com.dranobex.android.PHPDefaults;
import com.dranobex.android.R;
import com.dranobex.android.app.ApplicationManager;
import com.dranobex.android.app.Callback;
import com.dranobex.android.app.Log;
import com.dranobex.android.app.UnknownWorkerException;
import com.dranobex.android.app.message.HttpMessage;
import com.dranobex.android.app.message.Message;
import com.dranobex.android.app.response.ErrorResponse;
import com.dranobex.android.app.response.Response;
import com.dranobex.android.parser.SimpleMapResponseParser;

/**
 * Feedback: a score from 0 to 10 and a comment, sent to the feedback address. Once sent, the time
 * is kept under "npsLastRateTimeKey", which allows one feedback a day.
 */
public class NpsScreen extends Activity implements Callback
{
	private static final String LOGNAME = "NpsScreen";

	private Button sendButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_nps);
		sendButton = (Button) findViewById(R.id.npsSend);
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				send();
			}
		});
	}

	private void send()
	{
		int score = ((SeekBar) findViewById(R.id.npsScore)).getProgress();
		String comment = ((EditText) findViewById(R.id.npsComment)).getText().toString();
		// The body is a root element holding a params element, with score, comment, device type,
		// app version and Android release as child elements. Each value is escaped by element().
		String body = "<" + PHPDefaults.XML_DRANOBEX + "><" + PHPDefaults.XML_PARAMS + ">"
				+ element(PHPDefaults.XML_PARAMS_NPS_SCORE, score) + element(PHPDefaults.XML_PARAMS_NPS_FEEDBACK, comment)
				+ element(PHPDefaults.XML_PARAMS_NPS_DEVICE, Defaults.APP_DEVICETYPE) + element(PHPDefaults.XML_PARAMS_NPS_VERSION, Defaults.VERSION)
				+ element(PHPDefaults.XML_PARAMS_NPS_RELEASE_VERSION, Build.VERSION.RELEASE)
				+ "</" + PHPDefaults.XML_PARAMS + "></" + PHPDefaults.XML_DRANOBEX + ">";
		try
		{
			// The button is disabled only after the message is queued, so a second tap cannot send
			// a duplicate. If no worker takes the message, nothing is sent, the error is logged
			// and the button stays enabled.
			ApplicationManager.getInstance().handleAsyncMessage(new HttpMessage(0, new SimpleMapResponseParser(), PHPDefaults.REPORT_NPS, body), this);
			sendButton.setEnabled(false);
		}
		catch (UnknownWorkerException e)
		{
			Log.e(LOGNAME, e.getMessage());
		}
	}

	private static String element(String name, Object value)
	{
		// String.valueOf turns the int score or a null value into text. TextUtils.htmlEncode then
		// escapes characters such as < and &, so a comment cannot break the XML.
		return "<" + name + ">" + TextUtils.htmlEncode(String.valueOf(value)) + "</" + name + ">";
	}

	public void onResponse(Message message, final Response response)
	{
		// ApplicationManager calls back on its worker thread, so toasts, the button and finish()
		// must be moved onto the UI thread.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Any ErrorResponse counts as failure; every other response is taken as success.
				if (response instanceof ErrorResponse)
				{
					Toast.makeText(NpsScreen.this, R.string.nps_error, Toast.LENGTH_LONG).show();
					sendButton.setEnabled(true);
					return;
				}
				PreferenceManager.getDefaultSharedPreferences(NpsScreen.this).edit()
						.putLong("npsLastRateTimeKey", System.currentTimeMillis()).commit();
				Toast.makeText(NpsScreen.this, R.string.nps_thanks, Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}
}
