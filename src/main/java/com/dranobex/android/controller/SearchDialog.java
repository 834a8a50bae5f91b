/*
 * A translucent dialog with two tabs, a free-text search and a from/to route form, that reports
 * the user's choice to an optional OnSearchListener. Its field contents and selected tab persist
 * in the private "SearchDialog" preferences. onCreate loads them into the views through
 * updateUIfromPreferences and onStop writes them back, while SearchController writes the same
 * "From", "To" and "tab" keys to preset a route. The search and route actions dismiss the dialog
 * even when no listener is set, while clearing a route only resets the two fields.
 */
package com.dranobex.android.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.dranobex.android.R;

public class SearchDialog extends Dialog {

    private static final String LOGNAME = "SearchDialog";
    private EditText query;
    private Context context;
    private EditText fromRoute;
    private EditText toRoute;
    private TabHost tabHost;
    private LinearLayout layout;
    private OnSearchListener listener;
    private SharedPreferences pref;

    public SearchDialog(Context context) {
        // The content view is set in the constructor so that the views exist when onCreate looks
        // them up by id.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.context = context;
        setContentView(R.layout.search_dialog);
        // Same file name and mode as SearchController uses, so both read and write one set of
        // keys.
        pref = context.getSharedPreferences("SearchDialog", Context.MODE_PRIVATE);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // tabHost is assigned in onCreate, so saving state relies on onCreate having already run.
        state.putInt("tab", tabHost.getCurrentTab());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("tab")) {
            tabHost.setCurrentTab(savedInstanceState.getInt("tab"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        tabHost = (TabHost) findViewById(R.id.tabhost);
        // setup() must come before addTab when a TabHost is found by id instead of being run by a
        // TabActivity.
        tabHost.setup();

        // Added in order, so index 0 is the search tab and 1 the directions tab; every stored
        // "tab" value refers to these indices.
        tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(context.getString(R.string.search_title)).setContent(R.id.tabSearch));

        tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(context.getString(R.string.routing_title)).setContent(R.id.tabDirection));

        // This tab can be replaced later in onCreate, because updateUIfromPreferences applies the
        // stored "tab" preference after it.
        if (savedInstanceState != null && savedInstanceState.containsKey("tab")) {
            tabHost.setCurrentTab(savedInstanceState.getInt("tab"));
        }

        this.query = (EditText) findViewById(R.id.editSearch);

        this.query.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        // Acting only on key-up means one Enter press runs one search, not one for
                        // the down event and one for the up event.
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            runSearch();
                        }
                        break;
                }

                // Returning false leaves the key to the EditText's own handling.
                return false;
            }
        });

        ImageButton search = (ImageButton) findViewById(R.id.btnSearch);
        search.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                runSearch();
            }
        });

        fromRoute = (EditText) findViewById(R.id.editFromDirection);
        fromRoute.setLines(1);
        fromRoute.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Each click empties the field, including a preset location written by
                // SearchController.
                fromRoute.setText("");
            }
        });

        toRoute = (EditText) findViewById(R.id.editToDirection);
        toRoute.setLines(1);
        toRoute.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                toRoute.setText("");
            }
        });

        Button route = (Button) findViewById(R.id.btnRoute);
        route.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (listener != null) {
                    listener.onRouteRequest(fromRoute.getText().toString(), toRoute.getText().toString());
                }
                // The dialog closes even with no listener, in which case the request goes nowhere.
                dismiss();
            }
        });

        Button clearRoute = (Button) findViewById(R.id.btnClearRoute);
        clearRoute.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (listener != null) {
                    listener.onClearSearchRequest();
                }
                // Both ends reset to the literal "Current Location", the same text
                // SearchController writes for the user's position; the dialog stays open.
                fromRoute.setText("Current Location");
                toRoute.setText("Current Location");

            }
        });

        // Must run after every view is found, since it writes to query, fromRoute, toRoute and
        // tabHost.
        updateUIfromPreferences();
        super.onCreate(savedInstanceState);
    }


    private void updateUIfromPreferences() {

        // Each key is applied only when present, so on first use the views keep the texts and tab
        // set by the layout.
        if (pref.contains("SearchQuery")) {
            query.setText(pref.getString("SearchQuery", ""));
            }
        if (pref.contains("From")) {
            fromRoute.setText((pref.getString("From", "")));
        }

        if (pref.contains("To")) {
            toRoute.setText((pref.getString("To", "")));
        }
        if (pref.contains("tab")) {
            tabHost.setCurrentTab(pref.getInt("tab", 0));
        }

    }

    /**
     * The query is passed exactly as typed, even when it is empty.
     */
    private void runSearch() {

        if (listener != null) {
            listener.onSearchRequest(query.getText().toString());


        }
        dismiss();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dialog calls onStop when it is dismissed, so the fields are saved however the dialog
        // closes: by search, by route or by back.
        savePreferences();
    }

    private void savePreferences() {


        SharedPreferences.Editor editor = pref.edit();
        editor.putString("SearchQuery", query.getText().toString());
        editor.putString("From", fromRoute.getText().toString());
        editor.putString("To", toRoute.getText().toString());
        editor.putInt("tab", tabHost.getCurrentTab());
        // commit is synchronous, so the next onCreate and SearchController see these values.
        editor.commit();
    }

    /**
     * Handlers read listener at click time, so it can be set before or after the dialog is shown.
     */
    public void setOnSearchListener(OnSearchListener listener) {
        this.listener = listener;
    }


    private void animate() {

        Animation anim = AnimationUtils.loadAnimation(context, R.anim.dropfromleft);
        anim.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation arg0) {
            }

            public void onAnimationRepeat(Animation arg0) {
            }

            public void onAnimationStart(Animation arg0) {
            }

        });
        layout.setAnimation(anim);
    }

    /**
     * Callbacks fired by the dialog's buttons; every call site checks the listener for null first,
     * so setting one is optional.
     */
    interface OnSearchListener {

        void onSearchRequest(String query);

        void onClearSearchRequest();

        void onRouteRequest(String from, String to);

    }
}
