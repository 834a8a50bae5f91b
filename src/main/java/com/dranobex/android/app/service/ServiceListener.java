package com.dranobex.android.app.service;

import com.dranobex.android.app.response.Response;

/**
 * Subscriber of a service of the ApplicationManager.
 */
public interface ServiceListener
{
	void onServiceResponse(Response response);
}
