/*
 * Callbacks that SessionManager delivers, in registration order, to each added listener about
 * login results and server messages.
 */
package com.dranobex.android.app;

import com.dranobex.android.app.response.ErrorResponse;
import com.dranobex.android.model.User;

public interface SessionListener {
	/**
	 * isDemo is true when the logged-in username equals the demo account's username.
	 */
	public void onUserLoggedIn(User user, boolean isDemo);
	public void onRequireConfirmation();
	public void onLoginError(ErrorResponse error);
	public void onUserMessage(int messageType, String message);
}
