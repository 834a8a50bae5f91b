/*
 * Shows one trap on a map, together with its address, who reported it, when it was last reported
 * and how far away the user is. The trap is looked up by the integer "trap" extra of the launching
 * intent. onCreate loads the trap and subscribes to service 1. onStart centres the map, registers
 * for GPS fixes, fills in the text and dialogs, and adds the trap overlay; onStop removes the
 * service subscription and the GPS registration. GPS callbacks keep userLocation current and
 * refresh the distance line. Service error responses reach a toast through a Handler. Rating and
 * deleting use two dialogs, and dismissing either one closes the screen; demo sessions get
 * neither.
 */
package com.dranobex.android.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.dranobex.android.R;
import com.dranobex.android.app.ApplicationManager;
import com.dranobex.android.app.GPSListener;
import com.dranobex.android.app.GPSManager;
import com.dranobex.android.app.InvalidServiceException;
import com.dranobex.android.app.Log;
import com.dranobex.android.app.SessionManager;
import com.dranobex.android.app.TrapManager;
import com.dranobex.android.app.UserLoginException;
import com.dranobex.android.app.overlay.StaticTrapOverlay;
import com.dranobex.android.app.overlay.TrapListener;
import com.dranobex.android.app.response.ErrorResponse;
import com.dranobex.android.app.response.Response;
import com.dranobex.android.app.service.ServiceListener;
import com.dranobex.android.model.Trap;
import com.dranobex.android.util.GeographicUtils;
import com.dranobex.android.util.DranobexError;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class TrapMapDetailController extends MapViewController implements GPSListener, TrapListener, ServiceListener
{
    private static final String LOGNAME = "TrapMapDetailController";
    private static final int INITIAL_ZOOM = 15;

    private MapView mapView;
    private MapController mapController;

    private View zoomView;
    private MyLocationOverlay locationOverlay;
    
    private TextView distance;
    private ImageButton btnUp;
    private ImageButton btnDown;

    private Trap trap;
    private SharedPreferences settings;

    private RateTrapDialog rateDialog;
    private DeleteTrapDialog deleteDialog;

    /**
     * Null until the first GPS fix arrives; until then updateDistance leaves the distance text
     * unchanged.
     */
    private Location userLocation = null;
    /**
     * Written by onServiceResponse, then read and cleared by showError on the handler's thread.
     */
    private String errorMessage = null;
    
    private static final int MENU_RATE = 0;
    private static final int MENU_DELETE = 1;

    /**
     * Created with the activity, so runnables posted to it run on the main thread.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.map_trap_detail);

        settings = getSharedPreferences("DranobexSettings", MODE_PRIVATE);
        this.trap = null;

        Intent i = getIntent();
        // getInt yields 0 when the extras hold no "trap" key, and 0 is then passed to the lookup
        // as the id.
        int id = i.getExtras().getInt("trap");

        try
        {
            this.trap = TrapManager.getInstance().getTrap(id);
        }
        catch (UserLoginException e)
        {
            Log.e(LOGNAME, "User not logged in or session initialized");
        }

        // A lookup failure and a login failure both end here, before the subscription below:
        // onStop, which removes it, does not run for a screen finished in onCreate.
        if (this.trap == null)
        {
            Toast.makeText(this, this.getString(R.string.trap_id_error), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        try
        {
            // Subscription id 1 delivers responses to onServiceResponse; onStop removes it using
            // the same id.
            ApplicationManager.getInstance().subscribeToService(1, this);
        }
        catch (InvalidServiceException e)
        {
            Log.e(LOGNAME, "Error Service not initialized");
        }
    }


    @Override
    protected void onStart()
    {
        // Runs on every start, including after a restart, so the dialogs and listeners are rebuilt
        // each time. displayUpdate must come after initMap, which assigns mapView.
        initMap();    
        initLocation();
        initView();
        displayUpdate();
        
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        // Undoes the registrations made in onCreate and onStart.
        super.onStop();

        try
        {
            ApplicationManager.getInstance().removeSubscription(1, this);
        }
        catch (InvalidServiceException e)
        {
            Log.e(LOGNAME, "Error Service not initialized");
        }

        GPSManager.getInstance().removeListener(this);
        if (this.locationOverlay != null) {
        	this.locationOverlay.disableMyLocation(); 
        }
    }

    @Override   
    protected void onRestart()
    {
        super.onRestart();  
    }
    
    @Override
    protected void onPause() 
    {
    	super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu is about to show, so the demo check is repeated every time.
        // Returning true lets the menu open even when it is empty.
        super.onPrepareOptionsMenu(menu);
        populateMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return applyMenuChoice(item) || super.onOptionsItemSelected(item);
    }

    /* Creates the menu items */
    private void populateMenu(Menu menu)
    {
        // Clearing first keeps items from being added twice, since this runs on every prepare.
        menu.clear();
        // Demo sessions cannot rate or delete, so they get no items.
        if (!SessionManager.getInstance().isDemo())
        {
            menu.add(1, MENU_RATE, 0, getString(R.string.menu_rate)).setIcon(android.R.drawable.ic_menu_myplaces);
            menu.add(1, MENU_DELETE, 1, getString(R.string.menu_delete)).setIcon(android.R.drawable.ic_menu_delete);
        }
    }

    /* Handles item selections */
    private boolean applyMenuChoice(MenuItem item)
    {
        switch (item.getItemId())
        {
        case MENU_RATE:
            rateDialog.show();
            return true;
        case MENU_DELETE:
            deleteDialog.show();
            return true;
        }

        // Unknown ids are also reported as handled, so onOptionsItemSelected never falls through
        // to the superclass.
        return true;
    }

    private void initView()
    {
        // Both dialogs close the whole screen when they are dismissed, whatever was chosen inside
        // them.
        rateDialog = new RateTrapDialog(this, trap);
        rateDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog)
            {
                finish();
            }
        });

        deleteDialog = new DeleteTrapDialog(this, trap);
        deleteDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog)
            {
                finish();
            }
        });

        distance = (TextView) findViewById(R.id.txtDistanceAway);
        // Leaves the text as laid out until a location fix has arrived.
        updateDistance();

        TextView location = (TextView) findViewById(R.id.txtTrapLocation);
        location.setText(this.getString(R.string.location_text) + this.trap.getAddress());

        TextView oreport = (TextView) findViewById(R.id.txtTrapReportedOriginal);
        oreport.setText(this.getString(R.string.original_report_text) + this.trap.getOriginalUser());

        TextView lreport = (TextView) findViewById(R.id.txtTrapReportedLast);
        lreport.setText(this.getString(R.string.last_report_text) + this.trap.getLastVoter());

        TextView reportdate = (TextView) findViewById(R.id.txtTrapReportedDate);
        // Formats in the default locale, with the full weekday and month names and a 12-hour clock
        // with an AM/PM marker.
        DateFormat df = new SimpleDateFormat("EEEE, MMMM d, yyyy  hh:mm a");
        reportdate.setText(this.getString(R.string.reported_on_text) + df.format(this.trap.getLastVoteDate()));

        Button button = (Button) findViewById(R.id.btnRate);
        // Demo sessions cannot rate. INVISIBLE keeps the button's space in the layout. onTap and
        // the menu likewise skip rating and deleting in demo.
        if (SessionManager.getInstance().isDemo())
        {
            button.setVisibility(View.INVISIBLE);
        }
        else
        {
            button.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    rateDialog.show();
                }
            });
        }

        button = (Button) findViewById(R.id.btnBack);
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    private void updateDistance()
    {
        if (this.userLocation != null)
        {
            // The result is divided by 1000 and then labelled km, so geographicDistance is treated
            // as returning metres.
            double km = GeographicUtils.geographicDistance(
                this.userLocation.getLatitude(),
                this.userLocation.getLongitude(),
                this.trap.getLat(), this.trap.getLng()) / 1000;

            DecimalFormat distFormat = new DecimalFormat("#0.00");

            SharedPreferences pref = this.getSharedPreferences("DranobexSettings", MODE_PRIVATE);

            // The kilometre text is built first and replaced when the units setting asks for
            // miles.
            String dist = this.getString(R.string.approx_text) + " " + distFormat.format(km) + " km " + this.getString(R.string.away_text);

            // Units setting 1 shows the distance in miles
            if (pref.getInt("UNITS", 1) == 1)
            {
                // With the default of 1, miles are shown unless another unit was saved. For
                // example, 10 km × 0.62137 formats as "6.21 mi".
                dist = this.getString(R.string.approx_text) + " " + distFormat.format(km * 0.62137) + " mi " + this.getString(R.string.away_text);
            }

            distance.setText(dist.toUpperCase());
        }
    }

    private void initMap()
    {
        mapView = (MapView)findViewById(R.id.map);
        mapController = mapView.getController();
        mapController.setZoom(INITIAL_ZOOM);
        // GeoPoint takes microdegrees. A latitude of 45.5 becomes 45500000, and the cast truncates
        // any remainder toward zero.
        mapController.setCenter(new GeoPoint((int) (this.trap.getLat() * 1E6), (int) (this.trap.getLng() * 1E6)));

        // 1 = normal, 2 = satellite, 3 = traffic
        int mapType = settings.getInt("MAPDISPLAY", 3);
        // The default of 3 shows traffic unless another style was saved; unrecognised values fall
        // back to a plain map.
        switch (mapType)
        {
        case 1:
            mapView.setSatellite(false);
            mapView.setTraffic(false);
            break;
        case 2:
            mapView.setSatellite(true);
            mapView.setTraffic(false);
            break;
        case 3:
            mapView.setSatellite(false);
            mapView.setTraffic(true);
            break;
        default:
            mapView.setSatellite(false);
            mapView.setTraffic(false);
            break;
        }
    }

    /**
     * Tells the map framework that this screen draws no route.
     */
    protected boolean isRouteDisplayed()
    {
        return false;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Keeps only the latest fix and recomputes the distance from it.
        this.userLocation = location;
        updateDistance();
    }
    
    private void initLocation()
    {
        GPSManager.getInstance().addListener(this);
    }
    
    private void displayUpdate()
    {
        Log.i(LOGNAME, "Redrawing Icon Overlays");
        
        ArrayList<Trap> list = new ArrayList<Trap>(1);
        list.add(this.trap);
        List<Overlay> overlays = mapView.getOverlays();
        
        // Passing this as the TrapListener routes taps on the trap to onTap.
        StaticTrapOverlay trapOverlay = new StaticTrapOverlay(getResources(), this.trap, this, false);
        overlays.add(trapOverlay);

        
        mapView.invalidate();

    } 

    public void onTap(List<Trap> traps)
    {
        // Tapping the trap offers deletion, except in demo sessions.
        if (!SessionManager.getInstance().isDemo())
        {
           deleteDialog.show();
        }
    }
    
    
    public void onServiceResponse(Response response)
    {
        // Responses that are not an ErrorResponse are ignored.
        if (response instanceof ErrorResponse)
        {
           DranobexError error = ((ErrorResponse)response).getError();
           this.errorMessage = error.getDetails();
           // Posting makes showError run on the main thread, where toasts can be shown.
           mHandler.post(mShowError);
        }
    }
    
    private void showError()
    {
        // A null detail falls back to the generic communication error text.
        if (this.errorMessage == null)
        {
            Toast.makeText(this, this.getString(R.string.communication_error), Toast.LENGTH_SHORT).show();    
        }
        else
        {
            Toast.makeText(this, this.errorMessage, Toast.LENGTH_SHORT).show();
        }

        // Cleared so that a later error without details does not reuse this text.
        this.errorMessage = null;
    }

    /**
     * Lets the handler run showError.
     */
    final Runnable mShowError = new Runnable()
    {
        public void run()
        {
            showError();
        }
    };

}
