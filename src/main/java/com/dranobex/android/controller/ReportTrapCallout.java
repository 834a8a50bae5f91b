/*
 * Builds the popup panel for one trap: the trap's icon, vote buttons, the distance from the last
 * GPS fix, the last voter and vote date, and a small static map image. The constructor inflates
 * the layout into this panel and then runs init, initView and initMap in that order, all on the
 * views it found. The map is fetched asynchronously and comes back through onResponse, which
 * stores the bitmap in the map field and posts mUpdateMap through the handler, so the ImageView is
 * set by displayUpdate on the handler's thread.
 */
package com.dranobex.android.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranobex.android.R;
import com.dranobex.android.app.ApplicationManager;
import com.dranobex.android.app.Callback;
import com.dranobex.android.app.GPSManager;
import com.dranobex.android.app.GPSNotRunningException;
import com.dranobex.android.app.Log;
import com.dranobex.android.app.SessionManager;
import com.dranobex.android.app.TrapManager;
import com.dranobex.android.app.UnknownWorkerException;
import com.dranobex.android.app.message.HttpGetImageMessage;
import com.dranobex.android.app.message.Message;
import com.dranobex.android.app.response.ImageResponse;
import com.dranobex.android.app.response.Response;
import com.dranobex.android.model.Trap;
import com.dranobex.android.util.GeographicUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class ReportTrapCallout extends LinearLayout implements Callback {

    /**
     * Appended as the key query parameter of the static map request built in downloadImage.
     */
    private static final String MAPS_API_KEY = "YOUR_MAPS_API_KEY";
    /**
     * Zoom level written into the map URL.
     */
    private static final int INITIAL_ZOOM = 15;
    private ImageView mapView;
    private TextView distance;
    private ImageButton btnDown;
    private ImageButton btnUp;
    private ImageButton btnClose;
    private RelativeLayout mainLayout;
    private SharedPreferences settings;
    private ImageView imgTrap;
    private View view;
    private GestureDetector gestureScanner;
    private RateTrapDialog rateDialog;
    private DeleteTrapDialog deleteDialog;
    private Context context;
    private Trap trap;
    private Bitmap map;
    private static final String LOGNAME = "ReportTrapCalloutDialog";
    /**
     * Created with the panel, so it is bound to the looper of the thread that builds it;
     * onResponse posts through it instead of touching the ImageView on the thread that delivers
     * the response.
     */
    private final Handler mHandler = new Handler();

    final Runnable mUpdateMap = new Runnable() {
        public void run() {
            displayUpdate();
        }
    };

    public ReportTrapCallout(Context context, Trap trap) {
        super(context);
        this.context = context;
        this.trap = trap;
        settings = context.getSharedPreferences("DranobexSettings", Context.MODE_PRIVATE);
        // With this panel as root, the layout is attached to the panel and the returned view is
        // the panel itself, so the next line sizes this panel to full width and wrapped height.
        view = inflate(context, R.layout.trap_popup, this);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        init();
        initView();
        initMap();
    }

    private void displayUpdate() {
        mapView.setImageBitmap(map);
    }

    private void init() {
        // Both vote buttons open this same dialog; the direction they show does not change it.
        rateDialog = new RateTrapDialog(context, trap);
        deleteDialog = new DeleteTrapDialog(getContext(), trap);

        mapView = (ImageView) view.findViewById(R.id.imgMapImg);

        //Display the icon of the trap
        ImageView iconView = (ImageView) view.findViewById(R.id.imgMapIcon);
        Bitmap trapIcon = BitmapFactory.decodeResource(context.getResources(), TrapManager.getIconResourceId(trap));
        iconView.setImageBitmap(trapIcon);

        btnUp = (ImageButton) view.findViewById(R.id.btnVoteUp);
        btnUp.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                rateDialog.show();
            }
        });

        btnDown = (ImageButton) view.findViewById(R.id.btnVoteDown);
        btnDown.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                rateDialog.show();
            }
        });

        //Hide voting capability for demo-users
        if (SessionManager.getInstance().isDemo()) {
            // INVISIBLE keeps the buttons' space in the layout, so the rest of the popup does not
            // shift for demo users.
            btnUp.setVisibility(INVISIBLE);
            btnDown.setVisibility(INVISIBLE);
        }

        // If any call in the user chain below returns null, the exception is caught and logged,
        // and the icon simply gets no delete listener.
        try {
            //Determine if the current user added the trap
            if (SessionManager.getInstance().getUser().getUserName().equalsIgnoreCase(trap.getOriginalUser())) {
                // This is the same imgMapIcon view that shows the trap icon, so the icon itself
                // becomes the delete button for the trap's own reporter.
                imgTrap = (ImageView) view.findViewById(R.id.imgMapIcon);
                imgTrap.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        deleteDialog.show();
                    }
                });
            }
        } catch (Exception e) {
            Log.e(LOGNAME, "Null values in reportcallout:" + e.getMessage());
        }
    }

    private void initView() {
        distance = (TextView) view.findViewById(R.id.txtDistanceAway);
        updateDistance();

        TextView location = (TextView) view.findViewById(R.id.txtTrapLocation);
        DateFormat df = new SimpleDateFormat("EEEE, MMMM d, yyyy  hh:mm a");
        String date = df.format(trap.getLastVoteDate());

        // The label string, voter name, a space and the formatted date are joined directly, so any
        // separator must come from the label string.
        location.setText(context.getString(R.string.last_report_text) + trap.getLastVoter() + " " + date);

    }

    private void updateDistance() {
        // Stays null when GPS is not running, because that exception is swallowed; the distance
        // text then keeps whatever the layout holds.
        Location userLocation = null;
        try {
            userLocation = GPSManager.getInstance().getLastLocation();
        } catch (GPSNotRunningException e) {
        }

        if (userLocation != null) {
            // The distance is divided by 1000, so it is taken to be in metres; for example 2500
            // becomes 2.5 km and shows as "2.50 km".
            double km = GeographicUtils.geographicDistance(
                    userLocation.getLatitude(),
                    userLocation.getLongitude(),
                    trap.getLat(),
                    trap.getLng()) / 1000.0;

            DecimalFormat distFormat = new DecimalFormat("#0.00");

            SharedPreferences pref = context.getSharedPreferences("DranobexSettings", Context.MODE_PRIVATE);

            String dist = context.getString(R.string.approx_text) + " " + distFormat.format(km) + " km " + context.getString(R.string.away_text);

            // Show the distance in miles for imperial units
            if (pref.getInt("UNITS", 1) == 1) {
                dist = context.getString(R.string.approx_text) + " " + distFormat.format(0.62137 * km) + " mi " + context.getString(R.string.away_text);
            }

            distance.setText(dist.toUpperCase());
        }
    }

    private void initMap() {
        downloadImage(trap);
    }

    /**
     * Requests a 180x120 roadmap image centred on the trap's latitude and longitude.
     */
    private void downloadImage(Trap trap) {
        String url = "http://maps.google.com/maps/api/staticmap?center="
                + trap.getLat() + "," + trap.getLng()
                + "&zoom=" + INITIAL_ZOOM +
                "&size=180x120" +
                "&maptype=roadmap" +
                "&sensor=true" +
                "&key=" + MAPS_API_KEY;

        // The message carries the trap's id as a string alongside the URL.
        Message msg = new HttpGetImageMessage(
                1,
                url,
                String.valueOf(trap.getId()));

        try {
            // If no worker handles this message type, the error is only logged and the map view
            // keeps its layout image.
            ApplicationManager.getInstance().handleAsyncMessage(msg, this);
        } catch (UnknownWorkerException e) {
            Log.e(LOGNAME, "Unknown Worker Type Error. Check Configuration of WorkerFactory");
        }

        Log.i(LOGNAME, "Getting Image for Trap ");
    }

    public void onResponse(Message msg, Response res) {
        // Any response that is not an ImageResponse is ignored, leaving the map unchanged.
        if (res instanceof ImageResponse) {
            ImageResponse img = (ImageResponse) res;
            map = img.getImage();
            mHandler.post(mUpdateMap);
        }
    }
}
