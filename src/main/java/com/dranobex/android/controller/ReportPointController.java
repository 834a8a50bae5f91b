package com.dranobex.android.controller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dranobex.android.R;
import com.dranobex.android.app.DataLoadedListener;
import com.dranobex.android.app.GPSManager;
import com.dranobex.android.app.GPSNotRunningException;
import com.dranobex.android.app.Log;
import com.dranobex.android.app.MyTripManager;
import com.dranobex.android.model.MyTrip;
import com.dranobex.android.model.MyTripPoint;
import com.dranobex.android.util.UUIDGenerator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Screen for adding a point to the active trip or editing one of its points. An unsaved draft of a
 * new point is kept in the "DranobexTemp" preferences.
 */
public class ReportPointController extends Controller implements DataLoadedListener {

    private static final String LOGNAME = "ReportPointController";

    private EditText name;
    private EditText summary;
    private ShowImageDialog imageDialog;
    private MyTripPoint point;
    private MyTrip trip;

    private boolean update;
    /**
     * Set by the cancel button, the loading dialog's cancel and on the way to the camera or
     * gallery, so that onPause does not save the point.
     */
    private boolean cancel = false;
    private ProgressDialog progressDialog;
    private SharedPreferences pref;
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.add_mytrip_point_detail);

        pref = getSharedPreferences("DranobexTemp", MODE_PRIVATE);

        Intent intent = getIntent();

        trip = MyTripManager.getInstance().getActiveTrip();

        if (trip == null) {
            this.finish();
        }

        initProgressDialog();

        // ProgressDialog.show creates the dialog already visible, so it is hidden here and shown
        // again only when an image download starts.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        imageDialog = new ShowImageDialog(this);

        //If we are editing instead of adding, then load the point
        if (intent.hasExtra("pointedit")) {
            update = true;

            String pointId = intent.getExtras().getString("pointedit");
            point = MyTripManager.getInstance().findActiveTripPoint(pointId);
            // A point with an image URL but no bitmap needs its image fetched. onDataLoadComplete
            // or onDataLoadError closes the dialog again.
            if (point.getImageUrl() != null && point.getImage() == null) {
                MyTripManager.getInstance().downloadImage(point, this);
                progressDialog.show();
            }
        } else { //We are adding, create a brand new trip point
            update = false;
            point = new MyTripPoint();

            point.setType(1);

            // Restores id, name, summary, position and time from the draft. Each missing key falls
            // back to a fresh value: a new UUID, the current time, an empty summary or the last
            // GPS fix. A position passed in the intent then takes their place.
            loadFromTemp();

            if (intent.hasExtra("lat")) {
                point.setLat(intent.getExtras().getDouble("lat"));
            }

            if (intent.hasExtra("lon")) {
                point.setLon(intent.getExtras().getDouble("lon"));
            }

            //Was this as a result of a picture reference
            if (intent.hasExtra("picdata")) {
                try {
                    String picUrl = intent.getExtras().getString("picdata");
                    Bitmap pic = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(picUrl));//parse data to a Bitmap.
                    point.setImage(pic);
                    point.setImageUrl(picUrl);
                    point.setType(2);
                    imageDialog.setImage(point.getImage());
                } catch (FileNotFoundException e) {
                    Log.e(LOGNAME, "Unable to save image: file not found:" + intent.getStringExtra("picdata"));
                } catch (IOException e) {
                    Log.e(LOGNAME, "Unable to load image: io error:" + intent.getStringExtra("picdata"));
                }
            }
        }

    }

    @Override
    protected void onStart() {
        // Controls are rebuilt on every start, so they reflect the current point, including an
        // image that arrived in the meantime.
        populateControls();
        super.onStart();
    }

    @Override
    protected void onPause() {
        // Any other exit that pauses this screen saves the point, clears the draft and finishes.
        if (!cancel) {
            save();
        }
        super.onPause();
    }

    /**
     * Posted through mHandler from the download callbacks, so the view work runs on the handler's
     * thread.
     */
    final Runnable mUpdateView = new Runnable() {
        public void run() {
            populateControls();
        }
    };

    final Runnable mShowError = new Runnable() {

        public void run() {
            showError();

        }
    };

    /**
     * Shows errorMessage once, or the generic image-loading error when none is set, then clears
     * it.
     */
    private void showError() {

        if (errorMessage == null) {
            Toast.makeText(this, getString(R.string.loading_image_error), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }
        errorMessage = null;

    }

    private String errorMessage;

    private void initProgressDialog() {
        progressDialog = ProgressDialog.show(this,
                getString(R.string.please_wait),
                getString(R.string.loading_image_dialog),
                true);
        progressDialog.setCancelable(true);
        // Cancelling the loading dialog clears the draft and closes the screen without saving.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                cancel = true;
                flushTemp();
                finish();
            }
        });
    }

    /**
     * Needs populateControls to have run first, because name and summary are null until then.
     */
    private void updateFromUI() {
        point.setName(name.getText().toString());
        point.setValue(summary.getText().toString());
    }

    /**
     * May run more than once. Listeners are replaced each time and the texts are reset from point.
     */
    private void populateControls() {

        Button button = (Button) findViewById(R.id.btnGallery);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showGalleryPage();
            }
        });

        button = (Button) findViewById(R.id.btnCapture);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showCameraPage();
            }
        });

        button = (Button) findViewById(R.id.btnCancel);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                cancel = true;
                flushTemp();
                finish();
            }
        });

        ImageView pointImage = (ImageView) findViewById(R.id.imgTripPointImg);
        // Only a point with an image URL gets a preview.
        if (point.getImageUrl() != null) {
            pointImage.setImageDrawable(new BitmapDrawable(point.getImage()));
        }

        pointImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (imageDialog != null) {
                    imageDialog.show();
                }
            }
        });

        name = (EditText) findViewById(R.id.txtPointName);
        name.setText(point.getName());

        summary = (EditText) findViewById(R.id.txtPointSummary);
        summary.setText(point.getValue());

    }

    /**
     * Clears the draft first, then adds the point if new or replaces it if editing. It then
     * persists the trip, sends the point to the server and closes the screen.
     */
    private void save() {
        updateFromUI();
        flushTemp();

        if (update == false) {
            trip.addPoint(point);
        } else {
            trip.updatePoint(point);
        }

        MyTripManager.getInstance().updateTrip(trip);
        MyTripManager.getInstance().addTripPointToServer(trip, point);

        finish();
    }

    private void loadFromTemp() {
        // The default name is the creation time in yyyy-MM-dd HH:mm:ss form.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        point.setPointId(pref.getString("MTP-id", UUIDGenerator.generateUUID()));
        point.setName(pref.getString("MTP-name", df.format(new Date())));
        point.setValue(pref.getString("MTP-summary", ""));

        //If the phone has a location saved, start there
        Location loc = new Location("null");
        try {
            loc = GPSManager.getInstance().getLastLocation();
        } catch (GPSNotRunningException e) {
            Log.e(LOGNAME, "Unable to get last location for reporting:" + e.getMessage());
        }

        // The draft stores coordinates as floats, about 7 significant digits, which is under a
        // metre of error at these magnitudes.
        point.setLat(pref.getFloat("MTP-lat", (float) loc.getLatitude()));
        point.setLon(pref.getFloat("MTP-lon", (float) loc.getLongitude()));
        point.setTime(pref.getLong("MTP-time", System.currentTimeMillis()));
    }

    private void saveToTemp() {

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("MTP-id", point.getPointId());
        editor.putString("MTP-name", point.getName());
        editor.putString("MTP-summary", point.getValue());
        editor.putFloat("MTP-lat", (float) point.getLat());
        editor.putFloat("MTP-lon", (float) point.getLon());
        editor.putLong("MTP-time", point.getTime());
        editor.commit();
    }

    /**
     * On the way to the camera or gallery: the draft is kept for the screen that the picture comes
     * back to, and onPause does not save the point.
     */
    private void keepDraft() {
        updateFromUI();
        saveToTemp();
        cancel = true;
    }

    /**
     * Removes every key in "DranobexTemp", not only the MTP- entries.
     */
    private void flushTemp() {
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Hands control back to the caller with a NextScreen code and the trip id. The caller opens
     * the camera screen.
     */
    private void showCameraPage() {
        // Create an Intent to launch an Activity
        Intent mIntent = new Intent();

        //Tell the calling page to launch the camera screen
        mIntent.putExtra("NextScreen", 11);
        mIntent.putExtra("PreviousScreen", 16);
        mIntent.putExtra("referingscreen", 16);
        mIntent.putExtra("trip", trip.getTripId());

        keepDraft();
        // Set the result and close this Activity.
        setResult(Activity.RESULT_OK, mIntent);
        finish();

    }

    /**
     * Same as showCameraPage except for the NextScreen code, which asks for the gallery screen.
     */
    private void showGalleryPage() {
        // Create an Intent to launch an Activity
        Intent mIntent = new Intent();

        //Tell the calling page to launch the gallery screen
        mIntent.putExtra("NextScreen", 12);
        mIntent.putExtra("PreviousScreen", 16);
        mIntent.putExtra("referingscreen", 16);
        mIntent.putExtra("trip", trip.getTripId());

        keepDraft();
        // Set the result and close this Activity.
        setResult(Activity.RESULT_OK, mIntent);
        finish();

    }

    /**
     * Neither action adds behaviour; every event goes to the default handling.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        int action = event.getAction();

        switch (action) {
            case (MotionEvent.ACTION_DOWN):

                break;
            case (MotionEvent.ACTION_UP):
                break;
        }

        return super.onTrackballEvent(event);
    }

    /**
     * Re-reads the point from the active trip to pick up the downloaded bitmap, then refreshes the
     * controls through mHandler.
     */
    public void onDataLoadComplete() {
        progressDialog.dismiss();
        point = MyTripManager.getInstance().findActiveTripPoint(point.getPointId());
        imageDialog.setImage(point.getImage());
        mHandler.post(mUpdateView);
    }

    /**
     * Shows the error toast through mHandler rather than directly.
     */
    public void onDataLoadError() {
        progressDialog.dismiss();
        mHandler.post(mShowError);
    }
}
