/*
 * Loads every control from the private "DranobexSettings" preferences when the screen is created,
 * and writes them back from onPause unless the Cancel menu item has set the cancel flag. onCreate
 * must call setContentView, populateSpinners, populateControls and then updateUIfromPreferences in
 * that order. The later steps look up views, need the spinner adapters and use the fields the
 * earlier steps fill. The units radio group relabels the distance and speed buttons through
 * updateUnits. Leaving by Back, Save, Cancel or the logout dialog hands the caller an Intent with
 * NextScreen and PreviousScreen extras.
 */
package com.dranobex.android.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.dranobex.android.Defaults;
import com.dranobex.android.R;
import com.dranobex.android.app.SessionManager;
import com.dranobex.android.model.User;

/**
 * Settings screen. Each control's state is kept in the "DranobexSettings" preferences and written
 * back whenever the screen pauses, so leaving by any route still saves.
 */
public class SettingsPreferenceController extends Controller
{
    private EditText profileUsername;
    private EditText profileEmail;
    private RadioGroup radioGroup;
    private ButtonGroup alertGroup;
    private ButtonGroup alertIntervalGroup;
    private CheckBox checkDynamicAlert;
    private CheckBox checkRepeatAudible;
    private CheckBox checkBackgroundApp;
    private CheckBox checkDisplayPopup;
    private Spinner spinnerLivePolice;
    private CheckBox checkLivePoliceAudible;
    private CheckBox checkLivePoliceVibration;
    private Spinner spinnerRedLight;
    private CheckBox checkRedLightAudible;
    private CheckBox checkRedLightVibration;
    private ButtonGroup redLightMinSpeedGroup;
    private Spinner spinnerHidingPolice;
    private CheckBox checkHidingPoliceAudible;
    private CheckBox checkHidingPoliceVibration;
    private Spinner spinnerMobileCamera;
    private CheckBox checkMobileCameraAudible;
    private CheckBox checkMobileCameraVibration;
    private Spinner spinnerSpeedCamera;
    private CheckBox checkSpeedCameraAudible;
    private CheckBox checkSpeedCameraVibration;
    private Spinner spinnerCheckPoint;
    private CheckBox checkCheckPointAudible;
    private CheckBox checkCheckPointVibration;
    private Spinner spinnerComboCamera;
    private CheckBox checkComboCameraAudible;
    private CheckBox checkComboCameraVibration;
    private RadioButton rbkm;
    private RadioButton rbmi;
    /**
     * Opened in onCreate before any control is filled. Every key read in updateUIfromPreferences
     * is written by savePreferences under the same name and type, so renaming a key on one side
     * only loses that setting.
     */
    private SharedPreferences pref;
    /**
     * Built once in populateControls and shown again on each Logout tap.
     */
    private android.app.AlertDialog.Builder confirmDialog;
    /** Set by the Cancel menu item, so that onPause does not save the changed values. */
    private boolean cancel = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Adds the Save and Cancel items, whose item ids 0 and 1 are the cases applyMenuChoice
        // switches on.
        populateMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // restore preferences
        pref = this.getSharedPreferences("DranobexSettings", MODE_PRIVATE);
        // The layout must be set before populateSpinners and populateControls, which find their
        // views with findViewById.
        setContentView(R.layout.settings_preferences_page);
        // Adapters come first so that the setSelection calls in updateUIfromPreferences have items
        // to select.
        populateSpinners();
        populateControls();
        // Checking a unit radio button here already fires the listener installed by
        // populateControls.
        updateUIfromPreferences();
        Log.i("MainController", "Creating Settings Controller");
    }

    @Override
    protected void onStart()
    {
        // setOnClickListener replaces any earlier listener, so setting it again on every start
        // still leaves one handler.
        Button back = (Button)this.findViewById(R.id.btnBack);
        back.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                saveAndContinue();
            }
        });
        super.onStart();
    }

    protected void onPause()
    {
        // A cancelled exit skips the write, so edits made on screen are dropped. Any other pause,
        // including the one that follows finish in saveAndContinue, stores the current control
        // state.
        if (!cancel)
            savePreferences();
        super.onPause();
    }

    private void populateControls()
    {
        radioGroup = (RadioGroup)findViewById(R.id.rdgUnits);
        rbkm = (RadioButton)findViewById(R.id.rdKm);
        rbmi = (RadioButton)findViewById(R.id.rdMiles);
        // Relabel distance and speed buttons when the units change
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Reads the button state rather than checkedId; 1 means miles and 0 kilometres,
                // the same codes as the UNITS preference.
                int units = rbmi.isChecked()? 1 : 0;
                updateUnits(units);
                // getCurrentFocus returns null when no view has focus, hence the check before
                // invalidate.
                if (SettingsPreferenceController.this.getCurrentFocus() != null)
                    SettingsPreferenceController.this.getCurrentFocus().invalidate();
            }
        });

        // Logout button
        confirmDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.confirm_logout)).setCancelable(
                true).setPositiveButton(getString(R.string.yes_button), new DialogInterface.OnClickListener()
        {
            // Yes returns RESULT_OK with NextScreen 13 without calling savePreferences here. The
            // onPause that follows finish still saves, because cancel is false.
            public void onClick(DialogInterface dialog, int id)
            {
                Intent mIntent = new Intent();
                mIntent.putExtra("NextScreen", 13);
                mIntent.putExtra("PreviousScreen", 4);
                setResult(RESULT_OK, mIntent);
                finish();
            }
        }).setNegativeButton(getString(R.string.no_button), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // No only closes the dialog; setCancelable(true) also lets Back dismiss it.
                dialog.dismiss();
            }
        });

        Button logoutButton = (Button)findViewById(R.id.btnLogout);
        logoutButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                confirmDialog.show();
            }
        });

        // The third argument numbers the buttons 0 to 3 in screen order. updateUIfromPreferences
        // passes the stored int to setSelected and savePreferences stores getSelectedIndex, so
        // reordering these calls changes what an already saved value selects.
        alertGroup = new ButtonGroup();
        alertGroup.addButton((Button)findViewById(R.id.btnAlert0_4), true, 0);
        alertGroup.addButton((Button)findViewById(R.id.btnAlert0_8), false, 1);
        alertGroup.addButton((Button)findViewById(R.id.btnAlert1_2), false, 2);
        alertGroup.addButton((Button)findViewById(R.id.btnAlert1_6), false, 3);
        alertIntervalGroup = new ButtonGroup();
        alertIntervalGroup.addButton((Button)findViewById(R.id.btnInterval5), true, 0);
        alertIntervalGroup.addButton((Button)findViewById(R.id.btnInterval10), false, 1);
        alertIntervalGroup.addButton((Button)findViewById(R.id.btnInterval15), false, 2);
        profileUsername = (EditText)findViewById(R.id.editUsername);
        profileEmail = (EditText)findViewById(R.id.editEmail);
        // All these lookups must finish before updateUIfromPreferences, which uses every field
        // without a null check.
        checkDynamicAlert = (CheckBox)findViewById(R.id.chkDynamicArea);
        checkRepeatAudible = (CheckBox)findViewById(R.id.chkAudibleAlerts);
        checkBackgroundApp = (CheckBox)findViewById(R.id.chkBackgroundApp);
        checkDisplayPopup = (CheckBox)findViewById(R.id.chkDisplayPopup);

        spinnerLivePolice = (Spinner)findViewById(R.id.spnLivePolice);
        checkLivePoliceAudible = (CheckBox)findViewById(R.id.chkLivePoliceAudible);
        checkLivePoliceVibration = (CheckBox)findViewById(R.id.chkLivePoliceVibration);
        spinnerRedLight = (Spinner)findViewById(R.id.spnRedLight);
        checkRedLightAudible = (CheckBox)findViewById(R.id.chkRedLightAudible);
        checkRedLightVibration = (CheckBox)findViewById(R.id.chkRedLightVibration);
        // Numbered 0 to 2; updateUnits labels these three buttons from speeds[0] to speeds[2].
        redLightMinSpeedGroup = new ButtonGroup();
        redLightMinSpeedGroup.addButton((Button)findViewById(R.id.btnRLMinSpeedSlow), true, 0);
        redLightMinSpeedGroup.addButton((Button)findViewById(R.id.btnRLMinSpeedMed), false, 1);
        redLightMinSpeedGroup.addButton((Button)findViewById(R.id.btnRLMinSpeedFast), false, 2);
        spinnerHidingPolice = (Spinner)findViewById(R.id.spnHidingPolice);
        checkHidingPoliceAudible = (CheckBox)findViewById(R.id.chkHidingPoliceAudible);
        checkHidingPoliceVibration = (CheckBox)findViewById(R.id.chkHidingPoliceVibration);
        spinnerMobileCamera = (Spinner)findViewById(R.id.spnMobileCamera);
        checkMobileCameraAudible = (CheckBox)findViewById(R.id.chkMobileCameraAudible);
        checkMobileCameraVibration = (CheckBox)findViewById(R.id.chkMobileCameraVibration);
        spinnerSpeedCamera = (Spinner)findViewById(R.id.spnSpeedCamera);
        checkSpeedCameraAudible = (CheckBox)findViewById(R.id.chkSpeedCameraAudible);
        checkSpeedCameraVibration = (CheckBox)findViewById(R.id.chkSpeedCameraVibration);
        spinnerCheckPoint = (Spinner)findViewById(R.id.spnCheckPoint);
        checkCheckPointAudible = (CheckBox)findViewById(R.id.chkCheckPointAudible);
        checkCheckPointVibration = (CheckBox)findViewById(R.id.chkCheckPointVibration);
        spinnerComboCamera = (Spinner)findViewById(R.id.spnComboCamera);
        checkComboCameraAudible = (CheckBox)findViewById(R.id.chkComboCameraAudible);
        checkComboCameraVibration = (CheckBox)findViewById(R.id.chkComboCameraVibration);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returns true only for the Save and Cancel ids, and leaves any other item unhandled.
        return applyMenuChoice(item);
    }

    /**
     * Used by the Back button and the Save menu item. Preferences are committed before finish, and
     * onPause then writes the same values again, since cancel is still false. NextScreen 2 and
     * PreviousScreen 4 go back with RESULT_OK.
     */
    private void saveAndContinue()
    {
        Intent mIntent = new Intent();
        mIntent.putExtra("NextScreen", 2);
        mIntent.putExtra("PreviousScreen", 4);
        savePreferences();
        setResult(RESULT_OK, mIntent);
        finish();
    }

    private boolean applyMenuChoice(MenuItem item)
    {
        boolean bRet = false;

        // Only the Cancel branch uses this Intent; Save builds its own in saveAndContinue.
        Intent mIntent = new Intent();
        mIntent.putExtra("NextScreen", 2);
        mIntent.putExtra("PreviousScreen", 4);

        switch (item.getItemId())
        {
            case 0: // Save
                saveAndContinue();
                bRet = true;
                break;
            case 1: // Cancel
                // Must be set before finish so that the onPause triggered by finishing sees it and
                // skips the save.
                cancel = true;
                setResult(RESULT_CANCELED, mIntent);
                finish();
                bRet = true;
                break;
            default:
                break;
        }
        return bRet;
    }

    /**
     * units is 1 for miles and anything else for kilometres. The alert buttons take entries 1 to 4
     * of the distance array and skip entry 0, so that array needs at least five entries.
     * String.valueOf of a double always keeps a decimal part, so a distance of 1 shows as "1.0
     * mi".
     */
    private void updateUnits(int units)
    {
        String suffix = units==1?" mi":" km";
        double[] values = units==1?Defaults.ALERT_INTERVAL_IMPERIAL:Defaults.ALERT_INTERVAL_METRIC;
        Button alert04Button=(Button)findViewById(R.id.btnAlert0_4);
        alert04Button.setText(String.valueOf(values[1])+ suffix);
        Button alert08Button=(Button)findViewById(R.id.btnAlert0_8);
        alert08Button.setText(String.valueOf(values[2])+ suffix);
        Button alert12Button=(Button)findViewById(R.id.btnAlert1_2);
        alert12Button.setText(String.valueOf(values[3])+ suffix);
        Button alert16Button=(Button)findViewById(R.id.btnAlert1_6);
        alert16Button.setText(String.valueOf(values[4])+ suffix);

        // The suffix variable is reused: " mph" goes with the imperial speed table and " kph" with
        // the metric one.
        suffix = units==1?" mph":" kph";
        int[] speeds = units==1?Defaults.RED_LIGHT_MIN_SPEED_IMPERIAL:Defaults.RED_LIGHT_MIN_SPEED_METRIC;
        Button redLightSlowButton=(Button)findViewById(R.id.btnRLMinSpeedSlow);
        redLightSlowButton.setText(String.valueOf(speeds[0])+ suffix);
        Button redLightMedButton=(Button)findViewById(R.id.btnRLMinSpeedMed);
        redLightMedButton.setText(String.valueOf(speeds[1])+ suffix);
        Button redLightFastButton=(Button)findViewById(R.id.btnRLMinSpeedFast);
        redLightFastButton.setText(String.valueOf(speeds[2])+ suffix);

    }

    private void updateUIfromPreferences()
    {
        // The username comes from the session user, not from the preferences, and the email field
        // keeps whatever the layout gives it.
        User user = SessionManager.getInstance().getUser();

        profileUsername.setText(user.getUserName());

        // A missing key falls back to the second argument: alert distance index 1, interval index
        // 2, miles for units, and position 0 for every filter spinner.
        alertGroup.setSelected(pref.getInt("ALERTDISTANCE", 1));
        alertIntervalGroup.setSelected(pref.getInt("ALERTINTERVAL", 2));
        int units = pref.getInt("UNITS", 1);
        // If the wanted button is already checked, the group listener does not fire, so the radio
        // change alone cannot be relied on to set the labels.
        if(units == 1)
        {
            rbmi.setChecked(true);
        } else
        {
            rbkm.setChecked(true);
        }
        checkDynamicAlert.setChecked(pref.getBoolean("DYNAMICALERT", true));
        checkRepeatAudible.setChecked(pref.getBoolean("AUDIBLE", false));
        checkBackgroundApp.setChecked(pref.getBoolean("BACKGROUND", true));
        checkDisplayPopup.setChecked(pref.getBoolean("DISPLAYPOPUP", false));
        spinnerLivePolice.setSelection(pref.getInt("LPFILTER", 0));
        checkLivePoliceAudible.setChecked(pref.getBoolean("LPAUDIBLE", true));
        checkLivePoliceVibration.setChecked(pref.getBoolean("LPVIBRATION", true));
        spinnerRedLight.setSelection(pref.getInt("RLFILTER", 0));
        checkRedLightAudible.setChecked(pref.getBoolean("RLAUDIBLE", true));
        checkRedLightVibration.setChecked(pref.getBoolean("RLVIBRATION", true));
        redLightMinSpeedGroup.setSelected(pref.getInt("RLMINSPEED", 1));
        spinnerHidingPolice.setSelection(pref.getInt("HPFILTER", 0));
        checkHidingPoliceAudible.setChecked(pref.getBoolean("HPAUDIBLE", false));
        checkHidingPoliceVibration.setChecked(pref.getBoolean("HPVIBRATION", false));
        spinnerMobileCamera.setSelection(pref.getInt("MCFILTER", 0));
        checkMobileCameraAudible.setChecked(pref.getBoolean("MCAUDIBLE", true));
        checkMobileCameraVibration.setChecked(pref.getBoolean("MCVIBRATION", true));
        spinnerSpeedCamera.setSelection(pref.getInt("SCFILTER", 0));
        checkSpeedCameraAudible.setChecked(pref.getBoolean("SCAUDIBLE", true));
        checkSpeedCameraVibration.setChecked(pref.getBoolean("SCVIBRATION", true));
        spinnerCheckPoint.setSelection(pref.getInt("CPFILTER", 0));
        checkCheckPointAudible.setChecked(pref.getBoolean("CPAUDIBLE", true));
        checkCheckPointVibration.setChecked(pref.getBoolean("CPVIBRATION", true));
        spinnerComboCamera.setSelection(pref.getInt("CCFILTER", 0));
        checkComboCameraAudible.setChecked(pref.getBoolean("CCAUDIBLE", true));
        checkComboCameraVibration.setChecked(pref.getBoolean("CCVIBRATION", true));
        
        // Relabels the buttons whatever the radio listener did, so the labels match the stored
        // units on first display.
        updateUnits(units);

    }

    private void savePreferences()
    { // We need an Editor object to make preference changes.
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("ALERTDISTANCE", alertGroup.getSelectedIndex());
        editor.putInt("ALERTINTERVAL", alertIntervalGroup.getSelectedIndex());
        // Units are stored as 1 for miles and 0 for kilometres, the codes updateUIfromPreferences
        // reads back.
        if(rbmi.isChecked())
        {
            editor.putInt("UNITS", 1);
        } else
        {
            editor.putInt("UNITS", 0);
        }
        editor.putBoolean("DYNAMICALERT", checkDynamicAlert.isChecked());
        editor.putBoolean("AUDIBLE", checkRepeatAudible.isChecked());
        editor.putBoolean("BACKGROUND", checkBackgroundApp.isChecked());
        editor.putBoolean("DISPLAYPOPUP", checkDisplayPopup.isChecked());
        editor.putInt("LPFILTER", spinnerLivePolice.getSelectedItemPosition());
        editor.putBoolean("LPAUDIBLE", checkLivePoliceAudible.isChecked());
        editor.putBoolean("LPVIBRATION", checkLivePoliceVibration.isChecked());
        editor.putInt("RLFILTER", spinnerRedLight.getSelectedItemPosition());
        editor.putBoolean("RLAUDIBLE", checkRedLightAudible.isChecked());
        editor.putBoolean("RLVIBRATION", checkRedLightVibration.isChecked());
        // With no red-light speed button selected, index 1 is selected first, the same default
        // used when loading. RLMINSPEED is then stored as 1.
        if(redLightMinSpeedGroup.getSelected() == null) redLightMinSpeedGroup.setSelected(1);
        editor.putInt("RLMINSPEED", redLightMinSpeedGroup.getSelectedIndex());
        editor.putInt("HPFILTER", spinnerHidingPolice.getSelectedItemPosition());
        editor.putBoolean("HPAUDIBLE", checkHidingPoliceAudible.isChecked());
        editor.putBoolean("HPVIBRATION", checkHidingPoliceVibration.isChecked());
        editor.putInt("MCFILTER", spinnerMobileCamera.getSelectedItemPosition());
        editor.putBoolean("MCAUDIBLE", checkMobileCameraAudible.isChecked());
        editor.putBoolean("MCVIBRATION", checkMobileCameraVibration.isChecked());
        editor.putInt("SCFILTER", spinnerSpeedCamera.getSelectedItemPosition());
        editor.putBoolean("SCAUDIBLE", checkSpeedCameraAudible.isChecked());
        editor.putBoolean("SCVIBRATION", checkSpeedCameraVibration.isChecked());
        editor.putInt("CPFILTER", spinnerCheckPoint.getSelectedItemPosition());
        editor.putBoolean("CPAUDIBLE", checkCheckPointAudible.isChecked());
        editor.putBoolean("CPVIBRATION", checkCheckPointVibration.isChecked());
        editor.putInt("CCFILTER", spinnerComboCamera.getSelectedItemPosition());
        editor.putBoolean("CCAUDIBLE", checkComboCameraAudible.isChecked());
        editor.putBoolean("CCVIBRATION", checkComboCameraVibration.isChecked());
        // commit writes synchronously on the calling thread. Its boolean result is not checked, so
        // a failed write goes unreported.
        editor.commit();
    }

    private void populateMenu(Menu menu)
    {
        // menu.add takes group id, item id, order and title. Save is item 0 in order 0 and Cancel
        // is item 1 in order 1, matching the cases in applyMenuChoice.
        menu.add(2, 0, 0, getString(R.string.menu_save)).setIcon(
                android.R.drawable.ic_menu_save);
        menu.add(1, 1, 1, getString(R.string.menu_cancel)).setIcon(
                android.R.drawable.ic_menu_close_clear_cancel);
    }

    private void populateSpinners()
    {
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.setup_alert_include_types,
                R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        Spinner spinner = (Spinner)findViewById(R.id.spnLivePolice);
        // One adapter is shared by all seven filter spinners, so each offers the same choices and
        // every stored filter position indexes the same string array.
        spinner.setAdapter(adapter);
        spinner = (Spinner)findViewById(R.id.spnCheckPoint);
        spinner.setAdapter(adapter);
        spinner = (Spinner)findViewById(R.id.spnComboCamera);
        spinner.setAdapter(adapter);
        spinner = (Spinner)findViewById(R.id.spnHidingPolice);
        spinner.setAdapter(adapter);
        spinner = (Spinner)findViewById(R.id.spnMobileCamera);
        spinner.setAdapter(adapter);
        spinner = (Spinner)findViewById(R.id.spnRedLight);
        spinner.setAdapter(adapter);
        spinner = (Spinner)findViewById(R.id.spnSpeedCamera);
        spinner.setAdapter(adapter);
    }
}
