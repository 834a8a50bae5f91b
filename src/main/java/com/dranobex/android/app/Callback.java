package com.dranobex.android.app;

import com.dranobex.android.app.message.Message;
import com.dranobex.android.app.response.Response;

/**
 * Receives the response to a message sent through the ApplicationManager.
 */
public interface Callback
{
	void onResponse(Message message, Response response);
}
