/*
 * Shows one search result passed in the launching Intent: its name, description, a dial button and
 * two buttons that ask for directions to or from the result. onCreate reads the result, and
 * onStart fills the views. When the result has a static map URL, onStart also sends an
 * HttpGetImageMessage through ApplicationManager with this activity as the Callback. onResponse
 * stores the returned bitmap in staticMapImage and posts mUpdateView to mHandler, so the view
 * changes on the handler's thread. The direction buttons write the route ends to the
 * "SearchDialog" preferences that SearchDialog reads, then finish with RESULT_OK and navigation
 * extras.
 */
package com.dranobex.android.controller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranobex.android.R;
import com.dranobex.android.app.ApplicationManager;
import com.dranobex.android.app.Callback;
import com.dranobex.android.app.Log;
import com.dranobex.android.app.UnknownWorkerException;
import com.dranobex.android.app.message.HttpGetImageMessage;
import com.dranobex.android.app.message.Message;
import com.dranobex.android.app.response.ImageResponse;
import com.dranobex.android.app.response.Response;
import com.dranobex.android.model.SearchResult;

public class SearchController extends Controller implements Callback {

    private Button searchToHere;
    private Button searchFromHere;
    private SearchResult result;
    private static final String LOGNAME = "SearchController";
    private static final int MAP_IMAGE_DOWNLOAD = 0;
    /**
     * Written by onResponse and read by showMapImage when mUpdateView runs.
     */
    private Bitmap staticMapImage;
    /**
     * Created during construction, so it is bound to the thread that builds the activity, the
     * Android main thread.
     */
    private final Handler mHandler = new Handler();
    final Runnable mUpdateView = new Runnable() {
        public void run() {
            showMapImage();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_detail);
        Intent i = getIntent();
        // The extra must be a parcelable SearchResult under "searchresult"; populateUI and
        // loadStaticMap both use result without a null check.
        result = (SearchResult) i.getExtras().getParcelable("searchresult");
    }

    private void showMapImage() {

        ImageView img = (ImageView) findViewById(R.id.imgSearchMap);
        img.setImageBitmap(staticMapImage);
        LinearLayout layout = (LinearLayout) findViewById(R.id.layoutSearchDetail);
        layout.invalidate();

    }

    @Override
    protected void onStart() {
        // Runs on every onStart, so each return to this activity sets the listeners again and
        // starts another map download.
        populateUI();
        loadStaticMap();

        super.onStart();
    }

    private void populateUI() {
        Button back = (Button) findViewById(R.id.btnBack);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        TextView name = (TextView) findViewById(R.id.txtName);
        name.setText(result.getName());

        TextView address = (TextView) findViewById(R.id.txtAddress);
        address.setText(result.getDescription());

        Button dial = (Button) findViewById(R.id.btnDial);
        // The label is built from the numeric phone even when it is 0; in that case the button is
        // hidden just below.
        dial.setText(getString(R.string.search_detail_dial) + " " + PhoneNumberUtils.formatNumber(String.valueOf(result.getPhone())));

        if (result.getPhone() == 0) {
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift.
            dial.setVisibility(View.INVISIBLE);
        }

        dial.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {

                Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + result.getPhone()));

                startActivity(i);

            }
        });
        searchFromHere = (Button) findViewById(R.id.btnDirectionFrom);
        searchFromHere.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // The result's coordinates are joined as "latitude,longitude" and used as the
                // route start, with the literal "Current Location" as the end.
                setRoutingDirection(result.getLatitude() + "," + result.getLongitude(), "Current Location");
                showMapWithRouteDialog();
            }
        });
        searchToHere = (Button) findViewById(R.id.btnDirectionTo);
        searchToHere.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                setRoutingDirection("Current Location", result.getLatitude() + "," + result.getLongitude());
                showMapWithRouteDialog();
            }
        });

    }

    private void loadStaticMap() {
        if (result.getStaticMapUrl() != null) {
            // The request code and the result id go with the URL; onResponse checks neither and
            // relies only on the response type.
            Message msg = new HttpGetImageMessage(MAP_IMAGE_DOWNLOAD, result.getStaticMapUrl(), String.valueOf(result.getId()));
            try {
                // The image arrives later through onResponse; if no worker handles this message
                // type, the exception is logged and the map stays empty.
                ApplicationManager.getInstance().handleAsyncMessage(msg, this);
            } catch (UnknownWorkerException e) {
                Log.e(LOGNAME, "Unknown Worker Type Error. Check Configuration of WorkerFactory");
            }
            // Logged whether or not the dispatch above succeeded.
            Log.i(LOGNAME, "Getting Image for Search Server");
        }

    }

    public void onResponse(Message msg, Response res) {

        // Any other response type leaves the map image unset.
        if (res instanceof ImageResponse) {
            ImageResponse img = (ImageResponse) res;
            staticMapImage = img.getImage();
            mHandler.post(mUpdateView);
        } else {
            Log.e(LOGNAME, "Unable to get search map image:Unknown reponse type");
        }

    }

    private void setRoutingDirection(String from, String to) {
        SharedPreferences pref = getSharedPreferences("SearchDialog", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("From", from);
        editor.putString("To", to);
        // Tab 1 is the second tab that SearchDialog adds, the directions tab, which it selects
        // when it loads these preferences.
        editor.putInt("tab", 1);
        // commit writes synchronously, so the values are stored before the activity finishes and
        // the dialog reads them.
        editor.commit();
    }

    private void showMapWithRouteDialog() {
        Intent mIntent = new Intent();
        mIntent.putExtra("NextScreen", 2);
        mIntent.putExtra("PreviousScreen", 17);//Search Controller Screen Value
        mIntent.putExtra("ShowSearch", true);
        // setResult must come before finish so the starting activity receives these extras with
        // RESULT_OK.
        setResult(RESULT_OK, mIntent);
        finish();

    }
}
