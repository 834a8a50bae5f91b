/*
 * Lists the user's trips from MyTripManager, with the active trip first and marked, then each
 * other trip stored on the server. The list is rebuilt on every start. Choosing a trip or adding
 * one does not open a screen directly: it sets a result intent with NextScreen and PreviousScreen
 * codes and finishes, and the caller opens the next screen.
 */
package com.dranobex.android.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranobex.android.R;
import com.dranobex.android.app.MyTripManager;
import com.dranobex.android.model.MyTrip;

import java.util.ArrayList;

public class MyTripsController extends Controller {
	
	private static final String LOGNAME = "MyTripsController";
	
	private static final int MENU_TRIP_ADD = 0;
	
	private DranobexAlertDialog alertDialog;
	
	@Override
	protected void onStart() {

		// Back finishes without setting a result.
		Button back = (Button) findViewById(R.id.btnBack);
		back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		
		Button add = (Button) findViewById(R.id.btnAdd);
		add.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showAddTrip();
			}
		});
		// Rebuilds the list on each start, so trips changed on other screens show up on return.
		initList();

		super.onStart();
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mytrips_page);
		ArrayList<MyTrip> trips = MyTripManager.getInstance().getTrips();
		// The empty-list notice shows here when there are no trips, and in initList when none is
		// listed.
		if (trips.size() == 0) {
			TextView t = (TextView) findViewById(R.id.txtNoTrips);
			t.setVisibility(View.VISIBLE);
		}

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		populateMenu(menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// applyMenuChoice always returns true, so the superclass handler is never reached.
		return applyMenuChoice(item) || super.onOptionsItemSelected(item);
	}

	private void populateMenu(Menu menu) {
		menu.clear();

		menu.add(1, MENU_TRIP_ADD, Menu.NONE,
				getString(R.string.menu_addtrip)).setIcon(
				android.R.drawable.ic_menu_add);
	}

	private boolean applyMenuChoice(MenuItem item) {
		switch (item.getItemId()) {
		// The only case, so the missing break has no effect.
		case MENU_TRIP_ADD:
			showAddTrip();
		}
		return true;
	}

	private void initList() {
		LinearLayout wrapper = (LinearLayout) findViewById(R.id.layoutWrapper);
		// Built again on each start, so the entries of the last start go first.
		wrapper.removeAllViews();
		
		ArrayList<MyTrip> trips = MyTripManager.getInstance().getTrips();
		//Put Active Trip on Top
		MyTrip active = MyTripManager.getInstance().getActiveTrip();
		// The active trip is listed even if it is not stored on the server.
		if(active != null) {
			View single = createEntry(active, true);
			wrapper.addView(single, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		
		for (final MyTrip t : trips) {
			//Only Show Trips stored on the server
			if(t.isStoredOnServer() && (active == null || !t.getTripId().equals(active.getTripId()))) {
				View single = createEntry(t, false);
				wrapper.addView(single, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}
		// The count includes the active entry, so the notice appears only when nothing at all is
		// listed.
		if (wrapper.getChildCount() == 0) {
			findViewById(R.id.txtNoTrips).setVisibility(View.VISIBLE);
		}
	}

	private View createEntry(final MyTrip trip, boolean active) {
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated with no parent, so the layout params are given in addView instead.
		View singleEntry = vi.inflate(R.layout.mytrip, null);
		RelativeLayout singleEntryImage = (RelativeLayout) singleEntry.findViewById(R.id.layoutTripImgDetail);

	
		ImageView icon = (ImageView) singleEntryImage.findViewById(R.id.imgTripImg);

		if (trip.getImage() != null) {
			icon.setImageDrawable(new BitmapDrawable(trip.getImage()));
		}
		
		ImageView activeIcon = (ImageView) singleEntryImage.findViewById(R.id.imgTripActive);
		if(active) {
			activeIcon.setVisibility(View.VISIBLE);
		} else {
			activeIcon.setVisibility(View.INVISIBLE);
		}


		TextView t = (TextView) singleEntry.findViewById(R.id.txtTripName);
		t.setText(trip.getName());

		t = (TextView) singleEntry.findViewById(R.id.txtSummary);

		if (trip.getSummary() != null) {
			String text = trip.getSummary();
			// For example, a 45-character summary becomes its first 30 characters plus "..", 32 in
			// all. Newlines and tabs are removed after the cut, so they count toward the 30.
			if (text.length() > 30) {
				text = text.substring(0, 30) + "..";
			}
			// Remove newlines and tabs
			text = text.replaceAll("\n", "");
			text = text.replaceAll("\t", "");
			t.setText(text);
		}

		LinearLayout button = (LinearLayout) singleEntry
				.findViewById(R.id.layoutTripDetail);
		// Only the detail area opens the trip; the image area has no handler.
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTripDetail(trip);
			}
		});

		return singleEntry;
	}

	private void showTripDetail(final MyTrip trip) {
		Intent mIntent = new Intent();
		// Asks the caller to show screen 10, the detail screen, for this trip id, with 9 as the
		// screen to return to.
		mIntent.putExtra("NextScreen", 10);
		mIntent.putExtra("PreviousScreen", 9);
		mIntent.putExtra("trip", trip.getTripId());
		setResult(RESULT_OK, mIntent);
		finish();
	}

	private void showAddTrip() {
		// Unlike the detail handoff, this result intent names AddTripController directly, along
		// with screen code 15.
		Intent mIntent = new Intent(this, AddTripController.class);
		mIntent.putExtra("NextScreen", 15);
		mIntent.putExtra("PreviousScreen", 9);
		setResult(RESULT_OK, mIntent);
		finish();
	}

}
