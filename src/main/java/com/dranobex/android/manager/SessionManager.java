/*
 * Keeps the app's logged-in user and runs each way of getting one: auto login from the stored
 * account, password login, Facebook-token login and sign-up, the demo login, and logout. Requests
 * that use this object as their listener land in onLoginSuccess. That method stores the user and
 * saves it as JSON in an Android account. It then starts statistics polling, refreshes nearby
 * traps and broadcasts a logon intent before telling the one current SessionListener. The user
 * field is the shared state: isLoggedIn, the five-second statistics poll and the account-removal
 * callback all depend on it.
 */
package com.dranobex.android.manager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.facebook.Session;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.here.android.common.GeoPosition;
import com.dranobex.android.comms.BasicResponseListener;
import com.dranobex.android.comms.IDranobexAPI;
import com.dranobex.android.comms.LoginListener;
import com.dranobex.android.comms.SessionListener;
import com.dranobex.android.comms.StatisticsListener;
import com.dranobex.android.comms.rest.IUserAPI;
import com.dranobex.android.comms.rest.StatusCode;
import com.dranobex.android.manager.flurry.FLURRY_EVENT_NAME;
import com.dranobex.android.manager.flurry.FLURRY_PARAMETER_NAME;
import com.dranobex.android.manager.flurry.FlurryEvent;
import com.dranobex.android.model.Profile;
import com.dranobex.android.model.User;
import com.dranobex.android.model.UserStatistics;
import com.dranobex.android.util.GeographicUtils;
import com.dranobex.android.util.Log;
import com.dranobex.android.util.DranobexError;
import com.twolinessoftware.android.framework.comms.CommunicationStatusListener;

import java.lang.reflect.Modifier;
import java.util.ArrayList;

@Singleton
public class SessionManager implements OnAccountsUpdateListener, LoginListener, CommunicationStatusListener {

    /** Tag used for logging */
    final static String LOGNAME = "Dranobex.SessionManager";

    /**
     * getAccount takes the first account of this type, so only one stored session is ever used.
     */
    public static final String ACCOUNT_TYPE = "com.dranobex";

    @Inject
    IDranobexAPI api;

    @Inject
    IUserAPI userApi;

    @Inject
    PositionManager positionManager;

    @Inject
    TrapManager trapManager;

    @Inject
    Application application;

    @Inject
    TelephonyManager tm;

    @Inject
    SharedPreferences sharedPreferences;

    private Context context;

    /**
     * Current session user, where null means logged out. autoLogin, login and register clear it
     * first, so isLoggedIn is false while their request is in flight until onLoginSuccess sets it.
     */
    User user;

    /**
     * Set in onOpenConnection and used only to log the elapsed time in onCloseConnection.
     */
    private long   startConnectionTime;

    /**
     * Replaced on every autoLogin call; it forwards results without storing the user.
     */
    private AutoLoginListener autoLoginListener;

    /** Setting friendly session manager TAG name for pref credentials */
    private static final String   PREF_CRED         = "";

    /**
     * Identity that autoLogin falls back to when no stored auth token is found.
     */
    final User demoUser = new User("demo", "DEMO_USER_PASSWORD");

    /**
     * Number of trailing characters kept from the device line number in register.
     */
    private static final int MAX_PHONE_NUMBER_LENGTH = 10;

    /**
     * Single slot for whoever started the current request; each new request overwrites it, and
     * onLoginSuccess clears it after notifying.
     */
    SessionListener sessionListener;

    @Inject
    AccountManager am;

    private Gson gson;

    /**
     * autoLogin only checks whether a token of this type is present to decide that a stored
     * account exists.
     */
    public static final String TOKEN_TYPE = "MAIN APP";

    private ArrayList<UserFeedbackListener> userFeedbackListeners;

    /**
     * 5000 ms between statistics polls.
     */
    private static final long USER_STATS_CHECK_INTERVAL = 5 * 1000;

    /**
     * Created with the singleton, so it is tied to the looper of the thread that built it; the
     * polling runnable runs there.
     */
    private final Handler handler = new Handler();

    private final UserStatsCheckRunnable userStatsCheckRunnable = new UserStatsCheckRunnable();

    public static final String INTENT_BROADCAST_ACTION_LOGON="com.dranobex.android.manager.action.LOGON";

    /**
     * In-memory only; unlike the first-register flag, it is not saved to preferences.
     */
    boolean firstLogin;

    /**
     * Called by the injector once the fields are injected. The context and gson must exist before
     * checkAndMigrateAccounts, because it reads the preferences, parses the user and serialises it
     * again.
     */
    @Inject
    public void init() {

        context = application.getApplicationContext();

        GsonBuilder gsonb = new GsonBuilder();
        // Skip transient fields
        gsonb.excludeFieldsWithModifiers(Modifier.TRANSIENT);

        // The modifier list replaces Gson's default of transient plus static, so static fields of
        // User are now written to the JSON as well.
        gson = gsonb.create();

        checkAndMigrateAccounts();
        // Created after the migration, so no stats check may run before this point.
        userFeedbackListeners = new ArrayList<UserFeedbackListener>();

        // Starts the poll. The runnable re-posts itself only while a user is logged in, so if
        // nobody is logged in at the first tick, polling stops until onLoginSuccess restarts it
        // with a session listener present.
        handler.postDelayed(userStatsCheckRunnable, USER_STATS_CHECK_INTERVAL);
        // Passing true asks for an immediate callback with the current accounts, so
        // onAccountsUpdated runs once right after registering; the null handler means callbacks
        // arrive on the main thread.
        am.addOnAccountsUpdatedListener(this, null, true);
    }

    /**
     * Moves credentials from the "DranobexUser" preferences into the account store once. The key
     * is removed only after the account is added, so an interruption in between retries on the
     * next start. This sets user, so isLoggedIn is true before any network login.
     */
    private void checkAndMigrateAccounts() {
        SharedPreferences credentials = context.getSharedPreferences("DranobexUser", Context.MODE_PRIVATE);

        boolean hasCredentials = credentials.contains("jsonprefcred");

        if (hasCredentials) {
            String jsonString = credentials.getString("jsonprefcred", null);
            user = gson.fromJson(jsonString, User.class);
            addAccountToManager();
            credentials.edit().remove("jsonprefcred").commit();
        }
    }

    /**
     * A missing key reads as 0, which means attributes were never loaded; any stored update time
     * counts as loaded.
     */
    public boolean isAttributesLoaded() {
        // Get the last updated atribute times
        long lastUpdateTimeAttributes = sharedPreferences.getLong("lastupdatetimeallattributes", 0L);
        return lastUpdateTimeAttributes != 0L;
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    /**
     * Queries the account store on each call instead of caching, so accounts removed outside the
     * app are seen at once.
     */
    private Account getAccount() {

        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);

        if (accounts.length > 0) {
            return accounts[0];
        } else {
            return null;
        }
    }

    /**
     * True only when the profile's global moderator value is positive; a missing user or profile
     * counts as not a moderator.
     */
    public boolean isModerator() {
        return (getUser() != null && getUser().getProfile() != null && getUser().getProfile()
                        .getGlobalModerator() > 0);
    }

    /**
     * peekAuthToken returns a cached token without prompting, or null. With a token, the stored
     * user JSON is re-authenticated by Facebook token when it has an access token, else by
     * username and password. Without one, the demo user logs in. Password and demo logins report
     * through AutoLoginListener, which does not store the user. Facebook-token logins go through
     * this class's own onLoginSuccess.
     */
    public void autoLogin(SessionListener sessionListener) {

        user = null;

        autoLoginListener = new AutoLoginListener();

        this.sessionListener = sessionListener;


        String token = getAccount() == null ? null : am.peekAuthToken(getAccount(), TOKEN_TYPE);

        if (token != null) {

            String jsonString = am.getUserData(getAccount(), "user");
            Log.v(LOGNAME, "Unfreezing user:"+jsonString);

            // Leaves user holding the stored copy while the network request runs, so isLoggedIn is
            // already true.
            user = gson.fromJson(jsonString, User.class);

            if (user.getAccessToken() != null) {
                userApi.getUserByFacebookToken(user, this, this);
            } else {
                api.login(user, autoLoginListener, autoLoginListener);
           }

        } else {

            // No stored account, log in as the demo user
            api.login(demoUser, autoLoginListener, autoLoginListener);

        }

        // Reached after each branch, so the start event always reports auto-login as true whatever
        // the outcome.
        sendFlurryAutoLoginEvent(true);

    }

    public User getDemoUser() {
        return demoUser;
    }

    public User getUser() {
        return user;
    }

    public boolean hasCredentials() {
        return getAccount() != null;
    }

    /**
     * A non-null optionalMessage picks the API overload that also sends it. Results come to this
     * object's callbacks, which store the user and the account.
     */
    public void login(User user, String optionalMessage, SessionListener sessionListener) {

        this.user = null;

        this.sessionListener = sessionListener;
        if (optionalMessage != null) {
            api.login(user, optionalMessage, this, this);
        } else {
            api.login(user, this, this);
        }

        sendFlurryLoginStartEvent(false);

    }

    /**
     * The analytics event goes first because it reads user to choose the Facebook or password
     * logout event. It then clears local traps and requests public ones within 5 km of the last
     * position, with the radius converted to miles.
     */
    public void logout() {

        sendFlurryLogoutEvent();
        user = null;

        if (getAccount() != null) {
            // Removing the account also fires onAccountsUpdated, which by then sees isLoggedIn
            // false and does nothing. No callback is passed, so the removal result is not checked.
            am.removeAccount(getAccount(), null, new Handler());
        }

        if (Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }
        // Clears the active Facebook session even when none existed.
        Session.setActiveSession(null);

        trapManager.deleteAllTraps();

        GeoPosition geoPosition = positionManager.getLastLocation();
        if (geoPosition != null) {
            trapManager.requestTrapUpdate(geoPosition.getCoordinate().getLatitude(), geoPosition.getCoordinate().getLongitude(), GeographicUtils.kilometersToMiles(5.0), true);
        }
    }

    @Override
    public void onOpenConnection() {
        startConnectionTime = System.currentTimeMillis();
    }

    @Override
    public void onCloseConnection() {
        Log.v(LOGNAME, "TK Time:" + (System.currentTimeMillis() - startConnectionTime));
    }

    /**
     * The network layer's message is dropped and replaced by a fixed communication error.
     */
    @Override
    public void onConnectionError(String errorMessage) {
        if (sessionListener != null) {
            sessionListener.onError(new DranobexError(DranobexError.TYPE_COMMUNICATION_ERROR,
                            "We are sorry we are unable to reach service.example at this time."));
        }

    }

    @Override
    public void onError(DranobexError error) {
        if (sessionListener != null) {
            sessionListener.onError(error);
        }

    }

    /**
     * Counts users helped as votes on the user's traps, plus traps reported, plus votes the user
     * cast, and compares that with the count stored in preferences. Example: stored 10 and new
     * stats 4 + 3 + 5 = 12, so each listener gets (10, 12) and 12 is saved; the same stats again
     * notify nobody. The count is only saved while a listener is registered, so changes seen with
     * none are reported later as one jump.
     */
    private void checkUserFeedbackDeltas(UserStatistics userStatistics) {
        //optimization: Don't do anything if we have nobody to notify
        if (userFeedbackListeners.size() > 0) {
            final int currentUsersHelped = userStatistics.getVotesOnMyTrapsStatistics().getNumVotes()
                            + userStatistics.getTrapStatistics().getTrapReportCount()
                            + userStatistics.getMyVoteStatistics().getNumVotes();
            final int oldUsersHelped = sharedPreferences.getInt("usersHelpedStatsPreference",
                            0);
            if (currentUsersHelped != oldUsersHelped) {
                for (final UserFeedbackListener userFeedbackListener : userFeedbackListeners) {
                    userFeedbackListener.onUsersHelpedChanged(oldUsersHelped, currentUsersHelped);
                }
                sharedPreferences.edit()
                                .putInt("usersHelpedStatsPreference", currentUsersHelped)
                                .commit();
            }
        }
    }

    /**
     * Adding the same listener twice makes it notified twice; remove drops only the first copy.
     */
    public void addUserFeedbackListener(final UserFeedbackListener userFeedbackListener) {
        userFeedbackListeners.add(userFeedbackListener);
    }

    public void removeUserFeedbackListener(final UserFeedbackListener userFeedbackListener) {
        userFeedbackListeners.remove(userFeedbackListener);
    }

    /**
     * Order: clear the temp password so it is not serialised, set user (requestUserStatistics
     * reads its name), add the account, notify and clear the session listener, restart the poll,
     * refresh nearby traps, broadcast the logon action. Any exception is logged and swallowed, so
     * the later steps are skipped and no failure callback is sent.
     */
    @Override
    public void onLoginSuccess(User user, String optionalMessage) {
        try{
            user.setTempPassword(null);
            this.user = user;

            requestUserStatistics();

            // An existing account is left as it is, so its stored user JSON is not updated with
            // this login's data.
            addAccountToManager();

            if (sessionListener != null) {
                sessionListener.onLoginSuccess(user, optionalMessage);
                sessionListener = null;
                // Restart the periodic user statistics check
                handler.removeCallbacks(userStatsCheckRunnable);
                handler.postDelayed(userStatsCheckRunnable, USER_STATS_CHECK_INTERVAL);
            }
            // Refresh traps around the last known position
            final GeoPosition lastPosition = positionManager.getLastLocation();
            if (lastPosition != null) {
                trapManager.requestTrapUpdate(lastPosition.getCoordinate().getLatitude(), lastPosition.getCoordinate().getLongitude(), GeographicUtils.kilometersToMiles(5.0), true);
            }
            // Signal the logon event
            context.sendBroadcast(new Intent(INTENT_BROADCAST_ACTION_LOGON));
        }catch(final Exception e){
            Log.e(LOGNAME, "Logging user in:"+Log.getStackTrace(e));
        }
    }

    /**
     * Saves the user JSON as the "user" entry and the password as the account password; autoLogin
     * later reads them back with peekAuthToken and getUserData.
     */
    private void addAccountToManager() {
        if (getAccount() == null) {
            // Only add an account if none exists yet
            Account account = new Account(user.getUserName(), ACCOUNT_TYPE);

            Bundle userData = new Bundle();
            userData.putString("user", gson.toJson(user));

            am.addAccountExplicitly(account, user.getPassword(), userData);

            // The auth token requires a String so we are just sending it current time stamp
            String token = String.valueOf(System.currentTimeMillis());

            // The token value itself is never read back; autoLogin only tests whether one exists.
            am.setAuthToken(account, TOKEN_TYPE, token);
        }
    }

    /**
     * The session listener is kept, not cleared, so a retry can report to it again.
     */
    @Override
    public void onLoginFail(User user, StatusCode reason) {
        if (sessionListener != null) {
            sessionListener.onLoginFail(user, reason);
        }
        sendFlurryLoginFailedEvent(false);
    }

    public void requestUserStatistics() {
        requestUserStatistics(null);
    }

    /**
     * Needs a logged-in user, since the name is read right away. Results are stored on whichever
     * user is current when they arrive, if any. Errors go only to the optional listener, and
     * connection events are ignored.
     */
    public void requestUserStatistics(final StatisticsListener statisticsListener) {
        final String username = this.user.getUserName();
        api.getUserStatistics(username, new StatisticsListener() {
            @Override
            public void onTrapStatisticsLoaded(UserStatistics user) {
                if (SessionManager.this.user != null) {
                    SessionManager.this.user.getProfile().setUserStatistics(user);
                }

                if (statisticsListener != null) {
                    statisticsListener.onTrapStatisticsLoaded(user);
                }
                // Runs even when nobody is logged in any more, since it depends only on the
                // returned statistics.
                checkUserFeedbackDeltas(user);
            }

            @Override
            public void onError(DranobexError error) {
                if (statisticsListener != null) {
                    statisticsListener.onError(error);
                }
            }
        }, new CommunicationStatusListener() {
            @Override
            public void onOpenConnection() {
            }
            @Override
            public void onConnectionError(String errorMessage) {
            }
            @Override
            public void onCloseConnection() {
            }
        });
    }

    /**
     * Looks the user up by the Facebook access token held in user; a success goes through
     * onLoginSuccess, which stores the account.
     */
    public void loginFacebook(User user, SessionListener sessionListener) {
        this.sessionListener = sessionListener;

        userApi.getUserByFacebookToken(user, this, this);
        sendFlurryLoginStartEvent(true);
    }

    /**
     * Signs up with the Facebook token; the outcome arrives at this object's login callbacks.
     */
    public void registerFacebook(User user, SessionListener sessionListener) {
        this.sessionListener = sessionListener;

        userApi.signUpWithFacebookToken(user, this, this);
        sendFlurryRegisterStartEvent(true);
    }

    /**
     * Skips the network and runs the success path directly for a user obtained elsewhere, with no
     * message.
     */
    public void completeLogin(User user,  SessionListener sessionListener) {
        this.sessionListener = sessionListener;
        onLoginSuccess(user, null);
    }

    public void register(String email, String username, String password, SessionListener sessionListener, boolean receiveEmails) {

        user = null;

        // The device's network operator name is sent along with the account details.
        final String cellCarrier = tm.getNetworkOperatorName();

        // get pone number (if avail).sometimes will contain country code - need only 10 last digits
        String phoneNumber = tm.getLine1Number();
        // Numbers of 10 or more characters are cut to their last 10, so "+11234567890" becomes
        // "1234567890". Shorter numbers are kept whole, and null is passed on unchanged.
        if (phoneNumber!=null && phoneNumber.length() > MAX_PHONE_NUMBER_LENGTH-1){
            phoneNumber = phoneNumber.substring(phoneNumber.length()-MAX_PHONE_NUMBER_LENGTH);
        }
        this.sessionListener = sessionListener;

        api.register(email, username, password, true, receiveEmails, phoneNumber, cellCarrier, this, this);

        sendFlurryRegisterStartEvent(false);

    }

    /**
     * Clears the slot only if it still holds this exact instance, so a closing screen does not
     * drop a listener that a newer request installed.
     */
    public void removeSessionListener(SessionListener sessionListener) {

        if ((this.sessionListener != null) && (sessionListener == this.sessionListener)) {
            this.sessionListener = null;
        }

    }

    public void forgotPassword(final String emailAddress, final BasicResponseListener listener, final CommunicationStatusListener commListener) {

        userApi.forgotPassword(emailAddress, listener, commListener);
    }

    /**
     * The outcome arrives through this object's login callbacks.
     */
    public void resendLogin(User user) {

        api.resendCode(user, this, this);

    }

    public boolean isFirstLogin() {
        return firstLogin;
    }

    public void setFirstLogin(boolean firstLogin) {
        this.firstLogin = firstLogin;
    }

    /**
     * Reads true until setFirstRegister stores a value.
     */
    public boolean isFirstRegister() {
        return sharedPreferences.getBoolean("sessionIsFirstRegister", true);
    }

    public void setFirstRegister(boolean b) {
        sharedPreferences.edit().putBoolean("sessionIsFirstRegister", b).commit();
    }

    /**
     * Forwards auto-login outcomes to the current session listener. It does not store the user,
     * add the account or restart polling, and connection failures become the fixed communication
     * error.
     */
    private class AutoLoginListener implements LoginListener, CommunicationStatusListener {

        AutoLoginListener() {
        }

        @Override
        public void onOpenConnection() {
        }

        @Override
        public void onCloseConnection() {
        }

        @Override
        public void onConnectionError(String errorMessage) {

            if (sessionListener != null) {
                sessionListener.onError(new DranobexError(
                                DranobexError.TYPE_COMMUNICATION_ERROR,
                                "We are sorry we are unable to reach service.example at this time."));
            }

        }

        @Override
        public void onError(DranobexError error) {

            if (sessionListener != null) {
                sessionListener.onError(error);
            }


        }

        @Override
        public void onLoginSuccess(User user, String optionalMessage) {

            if (sessionListener != null) {
                sessionListener.onLoginSuccess(user, optionalMessage);
            }

        }

        @Override
        public void onLoginFail(User user, StatusCode reason) {
            if (sessionListener != null) {
                sessionListener.onLoginFail(user, reason);
            }
        }

    }

    public void sendFlurryRegisterStartEvent(boolean isFacebook){
        FlurryEvent flurryEvent = null;
        if (isFacebook){
            flurryEvent = FlurryManager.createEvent(FLURRY_EVENT_NAME.FACEBOOK_OAUTH_LOGIN_SIGNUP_STARTED);
        }else{
            flurryEvent = FlurryManager.createEvent(FLURRY_EVENT_NAME.DRANOBEX_OAUTH_LOGIN_SIGNUP_STARTED);
        }
        flurryEvent.send();
    }

    public void sendFlurryLoginStartEvent(boolean isFacebook){
        FlurryEvent flurryEvent = null;
        if (isFacebook){
            flurryEvent = FlurryManager.createEvent(FLURRY_EVENT_NAME.FACEBOOK_OAUTH_LOGIN_STARTED);
        }else{
            flurryEvent = FlurryManager.createEvent(FLURRY_EVENT_NAME.DRANOBEX_OAUTH_LOGIN_STARTED);
        }
        flurryEvent.send();
    }

    /**
     * Picks the Facebook variant when the current user has an access token, then always sends the
     * generic logged-in event as well.
     */
    public void sendFlurryLoginSuccessfulEvent(){
        FlurryEvent flurryEvent = null;
        if (user!=null&&user.getAccessToken()!=null){
            flurryEvent = FlurryManager.createEvent(FLURRY_EVENT_NAME.FACEBOOK_OAUTH_LOGIN_SUCCESSFUL);
        }else{
            flurryEvent = FlurryManager.createEvent(FLURRY_EVENT_NAME.DRANOBEX_OAUTH_LOGIN_SUCCESSFUL);
        }
        flurryEvent.send();
        FlurryEvent event = FlurryManager.createEvent(FLURRY_EVENT_NAME.LOGGED_IN);
        event.send();
    }

    public void sendFlurrySignupSuccessfulEvent(){
        FlurryEvent flurryEvent = null;
        if (user!=null&&user.getAccessToken()!=null){
            flurryEvent = FlurryManager.createEvent(FLURRY_EVENT_NAME.FACEBOOK_OAUTH_LOGIN_SIGNUP_SUCCESSFUL);
        }else{
            flurryEvent = FlurryManager.createEvent(FLURRY_EVENT_NAME.DRANOBEX_OAUTH_LOGIN_SIGNUP_SUCCESSFUL);
        }
        flurryEvent.send();
        FlurryEvent event = FlurryManager.createEvent(FLURRY_EVENT_NAME.SIGNUP_SUCCESSFUL);
        event.send();
    }

    /**
     * Called only from onLoginFail, with isFacebook false.
     */
    private void sendFlurryLoginFailedEvent(boolean isFacebook){
        FlurryEvent flurryEvent = null;
        if (isFacebook){
            flurryEvent = FlurryManager.createEvent(FLURRY_EVENT_NAME.FACEBOOK_OAUTH_LOGIN_FAILED);
        }else{
            flurryEvent = FlurryManager.createEvent(FLURRY_EVENT_NAME.DRANOBEX_OAUTH_LOGIN_FAILED);
        }
        flurryEvent.send();
    }

    private void sendFlurryLogoutEvent(){
        FlurryEvent flurryEvent = null;

        if (user!=null && user.getAccessToken()!=null){
            flurryEvent = FlurryManager.createEvent(FLURRY_EVENT_NAME.FACEBOOK_OAUTH_LOGOUT);
        }else{
            flurryEvent = FlurryManager.createEvent(FLURRY_EVENT_NAME.DRANOBEX_OAUTH_LOGOUT);
        }
        flurryEvent.send();
        FlurryEvent event = FlurryManager.createEvent(FLURRY_EVENT_NAME.LOGGED_OUT);
        event.send();
    }

    /**
     * Sends the start event with the flag as the string "true" or "false".
     */
    public void sendFlurryAutoLoginEvent(boolean isloggedIn){
        FlurryEvent flurryEvent = null;
        flurryEvent = FlurryManager.createEvent(FLURRY_EVENT_NAME.START_APP);
        flurryEvent.putParameter(FLURRY_PARAMETER_NAME.IS_AUTO_LOGGED, String.valueOf(isloggedIn));
        flurryEvent.send();
    }


    public static interface UserFeedbackListener {
        public void onUsersHelpedChanged(int previousUsersHelped, int currentUsersHelped);
    }

    /**
     * Each run requests statistics and posts itself again 5 s later. Once a run finds nobody
     * logged in, it stops rescheduling.
     */
    private class UserStatsCheckRunnable implements Runnable {
        @Override
        public void run() {
            if (isLoggedIn()) {
                // Poll the user statistics while logged in
                requestUserStatistics();
                handler.postDelayed(this, USER_STATS_CHECK_INTERVAL);
            }
        }
    }

    /**
     * Only the case where the account is gone while a user is still held leads to logout.
     */
    @Override
    public void onAccountsUpdated(Account[] accounts) {

        // Log out when the account has been removed
        if (getAccount() == null && isLoggedIn()) {
            logout();
        }

    }

    /**
     * Undoes the registration from init; the statistics poll is not cancelled here.
     */
    public void stop() {
        am.removeOnAccountsUpdatedListener(this);
    }

    /**
     * Returns null when nobody is logged in.
     */
    public Profile getProfile() {

        if (getUser() != null) {
            return getUser().getProfile();
        }

        return null;

    }
}
