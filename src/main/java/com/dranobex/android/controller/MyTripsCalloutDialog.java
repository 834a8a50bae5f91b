/*
 * Shows one trip's image, name and summary in a panel-themed popup with four buttons: new, share,
 * edit and locate. Each button calls the matching listener method, if a listener is set, and then
 * dismisses the dialog. A drop-in animation is attached at creation and a fade-out at stop. The
 * listener comes from the constructor and can be replaced through setListener.
 */
package com.dranobex.android.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranobex.android.R;
import com.dranobex.android.model.MyTrip;

public class MyTripsCalloutDialog extends Dialog {

	private ImageView icon;
	private TextView tripName;
	private TextView tripSummary;
	private ImageButton btnNew;
	private ImageButton btnShare;
	private ImageButton btnEdit;
	private ImageButton btnLocate;
	private MyTripsCalloutListener listener;
	private Context context;
	private MyTrip trip;

	public MyTripsCalloutDialog(Context context, MyTripsCalloutListener l,
			MyTrip trip) {
		// Theme_Panel gives a bare panel window with no dialog frame or title.
		super(context, android.R.style.Theme_Panel);
		this.context = context;
		listener = l;
		this.trip = trip;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		init();

		// With a null trip, the layout shows its default contents and only the buttons are wired.
		if (trip != null) {
			populateControls();
		}
	}

	@Override
	protected void onStop() {
		// Attaches the fade-out animation to the same layout that got the drop-in animation in
		// init.
		RelativeLayout r = (RelativeLayout) findViewById(R.id.layoutMyTripsDialog);
		Animation anim = AnimationUtils.loadAnimation(getContext(),
				R.anim.fadefromright);
		r.setAnimation(anim);
		super.onStop();
	}

	private void populateControls() {
		icon = (ImageView) findViewById(R.id.imgTripImg);
		if (trip.getImage() != null) {
			icon.setImageDrawable(new BitmapDrawable(trip.getImage()));
		}
		tripName = (TextView) findViewById(R.id.txtMyTripName);
		// A null name keeps the layout's text; the summary below is set without this check.
		if (trip.getName() != null) {
			tripName.setText(trip.getName());
		}
		tripSummary = (TextView) findViewById(R.id.txtMyTripSummary);
		tripSummary.setText(trip.getSummary());

	}

	private void init() {
		setContentView(R.layout.mytrips_popup);

		RelativeLayout r = (RelativeLayout) findViewById(R.id.layoutMyTripsDialog);
		Animation anim = AnimationUtils.loadAnimation(getContext(),
				R.anim.dropfromright);
		r.setAnimation(anim);

		this.setCancelable(true);
		// A cancel by back or outside touch also ends in dismiss.
		this.setOnCancelListener(new OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				MyTripsCalloutDialog.this.dismiss();

			}
		});

		btnNew = (ImageButton) findViewById(R.id.btnNewTrip);
		btnNew.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// With no listener, each button still closes the dialog.
				if (listener != null) {
					listener.onNewMyTrip();
				}
				MyTripsCalloutDialog.this.dismiss();
			}
		});

		btnShare = (ImageButton) findViewById(R.id.btnShareTrip);
		btnShare.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (listener != null) {
					listener.onShareMyTrip();
				}
				MyTripsCalloutDialog.this.dismiss();
			}
		});

		btnEdit = (ImageButton) findViewById(R.id.btnEditTrip);
		btnEdit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (listener != null) {
					listener.onEditMyTrip();

				}
				MyTripsCalloutDialog.this.dismiss();
			}
		});

		btnLocate = (ImageButton) findViewById(R.id.btnLocateTrip);
		btnLocate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (listener != null) {
					listener.onLocateMyTrip();
				}
				MyTripsCalloutDialog.this.dismiss();
			}
		});
	}

	public void setListener(MyTripsCalloutListener l) {
		listener = l;
	}

	/**
	 * Package-private, so only classes in this package can implement the callbacks.
	 */
	interface MyTripsCalloutListener {
		public void onNewMyTrip();

		public void onEditMyTrip();

		public void onShareMyTrip();

		public void onLocateMyTrip();
	}
}
