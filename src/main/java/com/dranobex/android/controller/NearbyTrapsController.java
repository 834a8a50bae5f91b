/*
 * Lists the traps near a position passed in the launching intent, with one inflated row per trap
 * showing its icon, type name, distance and address. onCreate reads the coordinates, and onStart
 * rebuilds the list every time the screen becomes visible. Tapping a row does not open a new
 * screen; it ends this activity with a result that carries the trap id and screen numbers for the
 * caller to act on. The back button only finishes.
 */
package com.dranobex.android.controller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dranobex.android.Defaults;
import com.dranobex.android.R;
import com.dranobex.android.app.Log;
import com.dranobex.android.app.TrapManager;
import com.dranobex.android.app.UserLoginException;
import com.dranobex.android.model.Trap;
import com.dranobex.android.util.GeographicUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class NearbyTrapsController extends Controller {
	private static final String LOGNAME = "NearbyTrapsController";

	/**
	 * Reference position taken from the intent; every row's distance is measured from here.
	 */
	private double lat, lon;

	@Override
	protected void onStart() {
		Button back = (Button) findViewById(R.id.btnBack);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The list is rebuilt here rather than in onCreate, so it is refreshed whenever the user
		// returns to this screen.
		initList();
		super.onStart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearby_traps_page);
		Intent i = getIntent();
		// An absent "lat" or "lon" becomes 0.0.
		lat = i.getDoubleExtra("lat", 0.0);
		lon = i.getDoubleExtra("lon", 0.0);
	}

	private void initList() {
		LinearLayout wrapper = (LinearLayout) findViewById(R.id.layoutWrapper);
		// onStart runs again when the user comes back, so the old entries go first.
		wrapper.removeAllViews();
		ArrayList<Trap> closest;
		try {
			// If the session is not ready, getNearbyTraps throws before the loop, so the wrapper
			// stays empty after the clear above and the error is only logged.
			closest = TrapManager.getInstance().getNearbyTraps(8, lat, lon);
			for (final Trap t : closest) {
				wrapper.addView(createEntry(t), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));			}
		} catch (UserLoginException e) {
			Log.e(LOGNAME, "User not logged in or session not initialized");
		}
	}

	private View createEntry(final Trap t) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		// The row is inflated without a parent, so the full-width, wrap-content params passed to
		// addView in initList decide its size.
		View singleEntry = inflater.inflate(R.layout.nearby_traps, null);

		ImageView icon = (ImageView) singleEntry.findViewById(R.id.imgTrapIcon);
		icon.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), TrapManager.getIconResourceId(t)));

		TextView iconTypeName = (TextView) singleEntry.findViewById(R.id.txtTrapType);
		// The trap's type is used directly as an index into OBJECT_NAMES, so a type outside that
		// array's range throws here.
		iconTypeName.setText(Defaults.OBJECT_NAMES[t.getType()]);

		TextView distance = (TextView) singleEntry.findViewById(R.id.txtDistanceAway);
		// The quotient is labelled km below, so the value from geographicDistance is treated as
		// metres.
		double km = GeographicUtils.geographicDistance(lat, lon, t.getLat(), t.getLng()) / 1000.0;
		DecimalFormat distFormat = new DecimalFormat("#0.00");

		SharedPreferences pref = getSharedPreferences("DranobexSettings", MODE_PRIVATE);
		String dist = getString(R.string.approx_text) + " " + distFormat.format(km) + " km " + getString(R.string.away_text); 
		// UNITS defaults to 1, so miles are shown unless the setting holds another value; for
		// example 5.00 km becomes 5 × 0.62137 = 3.10685, printed as 3.11 mi by the #0.00 pattern.
		if (pref.getInt("UNITS", 1) == 1) { 
			dist = getString(R.string.approx_text) + " " + distFormat.format(km * 0.62137) + " mi " + getString(R.string.away_text); 
		} 

		distance.setText(dist);

		TextView description = (TextView) singleEntry.findViewById(R.id.txtDestinationAddress);
		description.setText(t.getAddress());
			
		TableLayout button = (TableLayout) singleEntry.findViewById(R.id.layoutTrapDetail);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTrapDetail(t);
			}
		});
		return singleEntry;
	}
	
	private void showTrapDetail(Trap trap) {
		Intent mIntent = new Intent(); 
		// NextScreen 6, PreviousScreen 2 and the trap id go back to the caller with RESULT_OK, and
		// the caller decides where to navigate.
		mIntent.putExtra("NextScreen", 6); 
		mIntent.putExtra("PreviousScreen", 2); 
		mIntent.putExtra("trap", trap.getId()); 
		setResult(RESULT_OK, mIntent); 
		finish(); 
		
	}
}
