package com.dranobex.android.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.dranobex.android.Defaults;
import com.dranobex.android.R;
import com.dranobex.android.app.message.HttpMessage;
import com.dranobex.android.app.message.Message;
import com.dranobex.android.app.response.ConfirmationResponse;
import com.dranobex.android.app.response.ErrorResponse;
import com.dranobex.android.app.response.Response;
import com.dranobex.android.app.response.SimpleMapResponse;
import com.dranobex.android.app.response.SystemMessageResponse;
import com.dranobex.android.model.User;
import com.dranobex.android.parser.SimpleMapResponseParser;
import com.dranobex.android.util.DranobexError;
import com.dranobex.android.util.XmlWriter;

import java.util.ArrayList;

/**
 * Manages the user's session information
 */
public class SessionManager implements Callback{

	private static String LOGNAME = "SessionManager";
	public User user;
	public SharedPreferences session;
	public Context context;
	private boolean loggedIn;
	private boolean hasUserDetails;
	private static SessionManager instance;
	private ArrayList<SessionListener> listeners;
	
	private final int loginMessageId = 1;
	private final int settingsMessageId = 2;
	private final int signupMessageId = 3;
	private final int resendMessageId = 4;
	private final int startupMessageId = 5;
	
	private boolean demo;
	
	
	/**
	 * Non public constructor.
	 */
	private SessionManager() {}
	
	/**
	 * Add a listener to be notified with session related events
	 * @param listener
	 */
	public void addListener(SessionListener listener) {
		if(!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	/**
	 * Remove a registered SessionListener
	 * @param listener
	 * @return  true if removed, false if listener not found
	 */
	public boolean removeListener(SessionListener listener) {
		return listeners.remove(listener);
	}
	
	/**
	 * Is this instance initialized yet?
	 * @return  boolean
	 */
	public static boolean isInitialized() {	
		return instance != null;
	}
	
	/**
	 * Returns the SessionManager instance.  initialize must have been
	 * called beforehand, for example in Application.onCreate().
	 *    
	 * @return SessionManager instance
	 * @throws IllegalArgumentException  Raised if sessionmanager has not been initialized
	 */
	public static SessionManager getInstance() {		
		if(instance == null) {
			throw new IllegalArgumentException("SessionManager not initialized");
		}		
		return instance;
	}	
	
	
	/**
	 * SessionManager upon the first call will require an application context to do 
	 * it's duties.  You can guarantee this by calling initialize where an 
	 * application context is guaranteed to exist such as in Application.onCreate().   
	 * If already initialized, the existing instance is returned.
	 *    
	 * @param _context
	 * @return SessionManager instance
	 */
	public static SessionManager initialize(Context _context) {
		if(instance != null) {
			return instance;
		}
		
		instance = new SessionManager();		
		instance.listeners = new ArrayList<SessionListener>();
		instance.loggedIn = false;
		instance.context = _context;
		instance.hasUserDetails = false;
		instance.session = _context.getSharedPreferences("DranobexUser", Context.MODE_PRIVATE);
		instance.loadUser();
		instance.demo = false;
		
		return instance;
	}
	
	
	/**
	 * Force a login to occur with the current user details
	 * 
	 * @throws UserLoginException  raised if no user details set
	 */
	public void forceLogin() throws UserLoginException {
		if(user == null || user.getUserName() == null || user.getPassword() == null) {
			throw new UserLoginException("No Details Stored");
		}
		else {
			loggedIn = true;
		}
	}
	
	
	/**
	 * Get the User associated with this session
	 * @return  user
	 */
	public User getUser() {
		return user;
	}
	
	
	/**
	 * Resend the Confirmation Code associated with the user
	 */
	public void resendCode() {
		Message msg = new HttpMessage(resendMessageId,  new SimpleMapResponseParser(), 
				"https://www.dranobex.com/api/resend.php", XmlWriter.loginMessage(user));
		try {
			ApplicationManager.getInstance().handleAsyncMessage(msg, this);
		}
		catch(UnknownWorkerException ex) {
			Log.e(LOGNAME, "Unknown Worker Type Error. Check Configuration of WorkerFactory");
		}
	}
	
	public void loginWithCode(String code, User u) throws InvalidUserException {
		if(u == null || u.getUserName() == null || u.getPassword() == null) {
			throw new InvalidUserException("Invalid User Details");
		}
		
		user = u;
		
		Message msg = new HttpMessage(loginMessageId, new SimpleMapResponseParser(),
				"https://www.dranobex.com/api/checkLogin.php",XmlWriter.loginMessageWithCode(code, u));
		try {
			ApplicationManager.getInstance().handleAsyncMessage(msg, this);
		}
		catch(UnknownWorkerException ex) {
			Log.e(LOGNAME, "Unknown Worker Type Error. Check Configuration of WorkerFactory");
		}
		Log.i(LOGNAME, "Registering User:" +u.getUserName());
	}
	
	/**
	 * Logs a user in
	 *  
	 * @param u  user
	 * @throws InvalidUserException  Raised if user is null or user data is null
	 */
	public void login(User u) throws InvalidUserException {
		
		if(u == null || u.getUserName() == null || u.getPassword() == null) {
			throw new InvalidUserException("Invalid User Details");
		}
		
		user = u;
		
		Message msg = new HttpMessage(loginMessageId, new SimpleMapResponseParser(),
				"https://www.dranobex.com/api/checkLogin.php", XmlWriter.loginMessage(user));
		try {
			ApplicationManager.getInstance().handleAsyncMessage(msg, this);
		}
		catch(UnknownWorkerException ex) {
			Log.e(LOGNAME, "Unknown Worker Type Error. Check Configuration of WorkerFactory");
		}
		Log.i(LOGNAME, "Registering User:" +u.getUserName());		
	}
	
	
	/**
	 * Login currently loaded user
	 * @throws InvalidUserException 
	 */
	public void login() throws InvalidUserException {
		if(user == null || user.getUserName() == null || user.getPassword() == null) {
			throw new InvalidUserException("No User Details Stored");
		}
		
		login(user);
	}
	
	
	/**
	 * Logout of dranobex
	 */
	public void logout() {
		loggedIn = false;	
		//delete cached user details
		resetStoredDetails();
	}
	
	
	/**
	 * Sign up for new account on dranobex service
	 * @param email
	 * @param userName
	 * @param password
	 * @param agree
	 */
	public void signup(String email, String userName, String password, boolean agree) {	
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		
		String carrier = tm.getNetworkOperatorName();
		String phoneNumber = tm.getLine1Number();
		
		
		//TODO:  We should support user registration without having phone number
		if(phoneNumber == null) {
			Log.e(LOGNAME, "Phone Number is Null! Need to fix");
		}
		
		user = new User();
		user.setUserName(userName);
		user.setPassword(password);
		
		Message msg = new HttpMessage(signupMessageId, new SimpleMapResponseParser(), 
				"https://www.dranobex.com/api/signup.php" ,
				XmlWriter.registerMessage(email, userName, password, agree, phoneNumber, carrier));
		try {
			ApplicationManager.getInstance().handleAsyncMessage(msg, this);
		}
		catch(UnknownWorkerException ex) {
			Log.e(LOGNAME, "Unknown Worker Type Error. Check Configuration of WorkerFactory");
		}
		Log.i(LOGNAME, "Registering User:" +user.getUserName());
	}
	
	
	/**
	 * Query whether the current user is logged in
	 * @return  boolean
	 */
	public boolean isLoggedIn() {
		return loggedIn;
	}
	
	
	/**
	 *  Is this a demo account
	 * @return  boolean
	 */
	public boolean isDemo() {
		return this.demo;
	}
	
	/**
	 *  Delete the stored user
	 *
	 */
	public void resetStoredDetails() {	
		SharedPreferences.Editor editor = session.edit();
		editor.clear();
		editor.commit();
		hasUserDetails = false;
		loggedIn = false;
		loadUser();
	}
	
	
	/**
	 * Load the user in from sharedPreferences
	 * 
	 * @return  boolean
	 */
	public boolean loadUser() {
		user = new User();	
		hasUserDetails = session.getBoolean("hasSession", false);
		
		if(hasUserDetails) {
			user.setUserName(session.getString("username", null));
			user.setPassword(session.getString("password", null));
		}	
		
		return hasUserDetails;
	}
	
	
	/**
	 * Persist the user for use again later
	 * 
	 * @param _user
	 */
	public boolean persistUser(User _user) {
		if(_user == null) {
			return false;
		}
		this.demo = _user.getUserName().equals(Defaults.DEMO_USERNAME);
		user = _user;
		SharedPreferences.Editor editor = session.edit();
		editor.putBoolean("hasSession", true);
		editor.putString("username", user.getUserName());
		editor.putString("password", user.getPassword());
		editor.commit();
		hasUserDetails = true;
	
		return true;
	}
	
	/**
	 * Fetch Latest Trap Settings From Dranobex.com
	 */
	private void sendUpdateSettingsMessage() {
		Message msg = new HttpMessage(settingsMessageId, new SimpleMapResponseParser(), "https://www.dranobex.com/api/getmprefs.php", XmlWriter.authOnly(user));
		
		try {
			ApplicationManager.getInstance().handleAsyncMessage(msg, this);
		}
		catch(UnknownWorkerException ex) {
			Log.e(LOGNAME, "Unknown Worker Type Error. Check Configuration of WorkerFactory");
		}
	}
	
	
	/**
	 * See if there is a launch message
	 */
	private void sendCheckForSignupMessage() {
		Message msg = new HttpMessage(startupMessageId, new SimpleMapResponseParser(), "https://www.dranobex.com/api/launchmessage.php", XmlWriter.authOnly(user));
		
		try {
			ApplicationManager.getInstance().handleAsyncMessage(msg, this);
		}
		catch(UnknownWorkerException ex) {
			Log.e(LOGNAME, "Unknown Worker Type Error. Check Configuration of WorkerFactory");
		}
	}
	
	
	/**
	 * 
	 * Update User Settings to match server
	 * 
	 * @param res
	 */
	private void updatePreferences(SimpleMapResponse res) {
		
		SharedPreferences preferences = context.getSharedPreferences("DranobexSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
		float distance;
	
		if(res.getProperty("radius") != null) {
			distance = Float.parseFloat(res.getProperty("radius"));
			
			editor.putFloat("ALERTDISTANCECUSTOM", distance);
		}
		
		int knownTrapFilter = 0;
		
		if(res.getProperty("lp") != null) {
			knownTrapFilter = Defaults.getTrapFilterForMPref(res.getProperty("lp"));
			if(knownTrapFilter != -1) {
				editor.putInt("LPFILTER", knownTrapFilter);	
			}
		}
		
		if(res.getProperty("rlc") != null) {
			knownTrapFilter = Defaults.getTrapFilterForMPref(res.getProperty("rlc"));
			if(knownTrapFilter != -1) {
				editor.putInt("RLFILTER", knownTrapFilter);	
			}
		}
		
		if(res.getProperty("sc") != null) {
			knownTrapFilter = Defaults.getTrapFilterForMPref(res.getProperty("sc"));
			if(knownTrapFilter != -1) {
				editor.putInt("SCFILTER", knownTrapFilter);	
			}
		}
		
		if(res.getProperty("hp") != null) {
			knownTrapFilter = Defaults.getTrapFilterForMPref(res.getProperty("hp"));
			if(knownTrapFilter != -1) {
				editor.putInt("HPFILTER", knownTrapFilter);	
			}
		}
		
		if(res.getProperty("cb") != null) {
			knownTrapFilter = Defaults.getTrapFilterForMPref(res.getProperty("cb"));
			if(knownTrapFilter != -1) {
				editor.putInt("CCFILTER", knownTrapFilter);	
			}
		}
		
		if(res.getProperty("ckp") != null) {
			knownTrapFilter = Defaults.getTrapFilterForMPref(res.getProperty("ckp"));
			if(knownTrapFilter != -1) {
				editor.putInt("CPFILTER", knownTrapFilter);	
			}
		}
		
		if(res.getProperty("msc") != null) {
			knownTrapFilter = Defaults.getTrapFilterForMPref(res.getProperty("msc"));
			if(knownTrapFilter != -1) {
				editor.putInt("MCFILTER", knownTrapFilter);	
			}
		}
		
		editor.commit();
	}
	
	private void sendUserLogin() {
		for(SessionListener listener:listeners) {
 			listener.onUserLoggedIn(user, demo);
 		}
	}
	
	private void sendRequireConfirmation() {
		for(SessionListener listener:listeners) {
 			listener.onRequireConfirmation();
 		}		
	}
	
	private void sendErrorResponse(ErrorResponse response) {
		for(SessionListener listener:listeners) {
 			listener.onLoginError(response);
 		}	
	}
	
	private void sendUserMessage(int messageType, String message) {
		for(SessionListener listener:listeners) {
			listener.onUserMessage(messageType, message);
		}
	}
	
	private void checkForUserMessage(Response res) {
		if(res instanceof SimpleMapResponse) {
			SimpleMapResponse tags = (SimpleMapResponse)res;
			String showMessage = tags.getProperty("showmessage");
			String message = tags.getProperty("message");
			if(showMessage != null && message != null) {
				SystemMessageResponse msg = new SystemMessageResponse(context.getString(R.string.message_title), message, null, null);
				try {
					// queue 3: system message service
					ApplicationManager.getInstance().postToQueue(3, msg);
				}
				catch(InvalidServiceException ex) {
					Log.e(LOGNAME, "System Message Service Not Registered!");
				}
				sendUserMessage(0, message);
			}
		}
	}
	
	private void checkForStartupMessage(Response res) {
		if(res instanceof SimpleMapResponse) {
			SimpleMapResponse tags = (SimpleMapResponse)res;
			String message = tags.getProperty("message");
			String title = tags.getProperty("title");
			String button = tags.getProperty("button");
			String url = tags.getProperty("url");			
			if(message != null) {
				SystemMessageResponse msg = new SystemMessageResponse(title, message, url, button);
				try {
					// queue 3: system message service
					ApplicationManager.getInstance().postToQueue(3, msg);
				}
				catch(InvalidServiceException ex) {
					Log.e(LOGNAME, "System Message Service Not Registered!");
				}
				sendUserMessage(0, message);
			}
		}
	}
	
	/**
	 * Received response to an async message
	 */
	@Override
	public void onResponse(Message msg, Response res) {
		if(res instanceof SimpleMapResponse ) {
			checkForUserMessage(res);
		}
		switch(msg.getId()) {
			
			//login message response
			case loginMessageId:
				if(res instanceof SimpleMapResponse) {
					//get persist user locally so they are automatically logged in on next app restart
					persistUser(user);
					loggedIn = true;
					
					sendCheckForSignupMessage();
					
					if(!Defaults.ENABLE_OVERRIDE_SETTINGS_FROM_SERVER)
						sendUpdateSettingsMessage();
					else
						sendUserLogin();
				}		
				else if(res instanceof ConfirmationResponse ) {
					sendRequireConfirmation();
				}
				else if(res instanceof ErrorResponse) {
					ErrorResponse error = (ErrorResponse)res;
					
					if(error.getError().getDetails().equals("UNCONFCODE")) {
						sendRequireConfirmation();
					}
					else {
						sendErrorResponse((ErrorResponse)res);
					}
				}
			break;
				
			//new member sign up message response
			case signupMessageId:		
				//No Error Was Detected and all is well
				if(res instanceof SimpleMapResponse) {	
					//get persist user locally so they are automatically logged in on next app restart
					persistUser(user);
					loggedIn = true;
					
					if(!Defaults.ENABLE_OVERRIDE_SETTINGS_FROM_SERVER)
						sendUpdateSettingsMessage();
					else 
						sendRequireConfirmation();
				}				
				//If trap server returned back an error
				else if(res instanceof ErrorResponse) {
					ErrorResponse err = (ErrorResponse)res;
					
					if(err.getError().getType() == DranobexError.TYPE_NO_RESPONSE) {
						sendRequireConfirmation();
					}
					else {
						sendErrorResponse((ErrorResponse)res);
					}
				}			
				else if(res instanceof ConfirmationResponse) {
					sendRequireConfirmation();
				}
				else {
					DranobexError terr = new DranobexError(DranobexError.TYPE_COMMUNICATION_ERROR, "Unable to contact dranobex.com");
					ErrorResponse newError = new ErrorResponse(terr);
					sendErrorResponse(newError);
				}
			break;
			
			//fetch settings message
			case settingsMessageId:
				if(res instanceof SimpleMapResponse) {
					updatePreferences((SimpleMapResponse)res);
					sendUserLogin();
				}
				else if(res instanceof ErrorResponse) {
					sendErrorResponse((ErrorResponse)res);
				}
			break;
			
			case startupMessageId:
				if(res instanceof SimpleMapResponse) {
					checkForStartupMessage(res);
				}
				else if(res instanceof ErrorResponse) {
					sendErrorResponse((ErrorResponse)res);
				}
				else {
					DranobexError terr = new DranobexError(DranobexError.TYPE_COMMUNICATION_ERROR, "Unable to contact dranobex.com");
					ErrorResponse newError = new ErrorResponse(terr);
					sendErrorResponse(newError);
				}
			break;
		}
	}
}
