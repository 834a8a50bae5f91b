/*
 * Builds the help and feedback settings screen by loading its preference XML and then binding each
 * entry key to an action through setupKeyReference. Seven help entries get listeners from
 * setupHelpLink, which open one shared help viewer and tell it, through intent extras, which
 * layout and title to show. Two entries are bound to screen classes instead of listeners. The
 * feedback entry opens the survey screen only when more than a day has passed since the stored
 * last rating time, and otherwise shows a toast. The store entry opens the app's store listing
 * with a view intent, and the bottom bar is hidden and given no actions.
 */
package com.dranobex.android.activity.preference;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.dranobex.android.R;
import com.dranobex.android.activity.GetSatScreen;
import com.dranobex.android.activity.HelpSectionScreen;
import com.dranobex.android.activity.NpsScreen;
import com.dranobex.android.controller.TutorialController;

public class HelpAndFeedbackPreferenceScreen extends PreferenceScreen
{
    private static final String CLASS_NAME = "HelpAndFeedback";
    /**
     * Minimum gap between survey openings in milliseconds; 86,400,000 ms is 24 hours.
     */
    private static final long RATE_US_MINIMUM_INTERVAL = 86400000;

    @Override
    protected void setupXMLResources()
    {
        this.addPreferencesFromResource(R.xml.help_feedback_preferences);
    }

    @Override
    protected void init()
    {
        // Hides the bottom bar; setupBottomBar below adds nothing for this screen.
        hideBottomBar();

        // Each help entry passes the same key resource ID to both calls: setupKeyReference binds
        // the key, and setupHelpLink builds the listener that opens the matching layout and title.
        setupKeyReference(R.string.HELP_AND_FEEDBACK_KEY_REPORT_TRAPS,
            setupHelpLink(R.string.HELP_AND_FEEDBACK_KEY_REPORT_TRAPS,
            R.layout.screen_help_report_traps, R.string.report_trap_title));
         
        setupKeyReference(R.string.HELP_AND_FEEDBACK_KEY_RATE_TRAPS,
            setupHelpLink(R.string.HELP_AND_FEEDBACK_KEY_RATE_TRAPS,
            R.layout.screen_rate_trap, R.string.rate_trap_title));
         
        setupKeyReference(R.string.HELP_AND_FEEDBACK_KEY_TRAP_COLORS,
            setupHelpLink(R.string.HELP_AND_FEEDBACK_KEY_TRAP_COLORS,
            	R.layout.screen_trap_color, R.string.trap_color_title));
         
        setupKeyReference(R.string.HELP_AND_FEEDBACK_KEY_TRAP_TYPES,
            setupHelpLink(R.string.HELP_AND_FEEDBACK_KEY_TRAP_TYPES,
            	R.layout.screen_trap_types, R.string.trap_types_title));
         
        setupKeyReference(R.string.HELP_AND_FEEDBACK_KEY_TRAP_FILTERS,
            setupHelpLink(R.string.HELP_AND_FEEDBACK_KEY_TRAP_FILTERS,
            	R.layout.screen_trap_filters, R.string.trap_filter_title));
         
        setupKeyReference(R.string.HELP_AND_FEEDBACK_KEY_SPEED_LIMIT,
            setupHelpLink(R.string.HELP_AND_FEEDBACK_KEY_SPEED_LIMIT,
            	R.layout.screen_speed_limit, R.string.speed_limit_title));
            
        setupKeyReference(R.string.HELP_AND_FEEDBACK_KEY_BACKGROUND_MODE,
            setupHelpLink(R.string.HELP_AND_FEEDBACK_KEY_BACKGROUND_MODE,
            	R.layout.screen_bg_mode, R.string.bg_mode_title));

        // This overload takes a screen class instead of a click listener; online support at the
        // end of init is bound the same way.
        setupKeyReference(R.string.HELP_AND_FEEDBACK_KEY_TUTORIALS, TutorialController.class);
        
        setupKeyReference(R.string.HELP_AND_FEEDBACK_KEY_GIVE_FEEDBACK, 
        		new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {            	
            	// The last rating time is in epoch milliseconds and reads as 0 when it was never
            	// stored, so 0 + 86,400,000 is below any current clock and the first tap always
            	// opens the survey.
            	long lastRateTime	= sharedPreferences.getLong("npsLastRateTimeKey", 0);
            	long currentTime	= System.currentTimeMillis();
            	
            	// The comparison is strict. For example, with a last rating at time T, a tap at T
            	// + 3,600,000 (one hour later) shows the timeout toast, a tap at exactly T +
            	// 86,400,000 still shows it, and a tap at T + 86,400,001 opens the survey.
            	if(lastRateTime + RATE_US_MINIMUM_INTERVAL < currentTime)
            	{
            		startActivity(new Intent(getApplication(), NpsScreen.class));
            	}
            	else
            	{
            		showToastMessage(getString(R.string.nps_timeout_popup));
            	}
            	
                // Returning false reports to the preference framework that this listener did not
                // fully handle the click.
                return false;
            }
        });
        
        setupKeyReference(R.string.HELP_AND_FEEDBACK_KEY_RATE_IN_STORE, 
        		new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // ACTION_VIEW on the store listing URL lets whichever installed app handles that
                // address open it.
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.dranobex.android");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return false;
            }
        });
        
        setupKeyReference(R.string.HELP_AND_FEEDBACK_KEY_ONLINE_SUPPORT, GetSatScreen.class);
    }

    @Override
    protected void setupBottomBar()
    {
    }

    @Override
    protected void onOrientationChanged()
    {

    }
    
    /**
     * Returns a new listener for each call; layoutResource and titleResource are final so the
     * anonymous class can capture them, and the title resource is resolved to text only when the
     * entry is clicked.
     */
    private Preference.OnPreferenceClickListener setupHelpLink(int keyResourceID, final int layoutResource, final int titleResource)
    {  
    	String preferenceKey = getString(keyResourceID);
    	findPreference(preferenceKey);
    	
    	return new Preference.OnPreferenceClickListener()
    	{
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
            	Intent intent = new Intent(getApplicationContext(), HelpSectionScreen.class);
            	// The layout ID and the title text travel under these literal extra keys, so the
            	// receiving screen has to read the same names.
            	intent.putExtra("helpviewid", layoutResource);
            	intent.putExtra("helpviewtitle", getString(titleResource));
                startActivity(intent);
                return true;
            }
        };
    }

	@Override
	protected String getClassName()
	{
		return CLASS_NAME;
	}
}
