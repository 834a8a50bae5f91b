package com.dranobex.android.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dranobex.android.Defaults;
import com.dranobex.android.R;
import com.dranobex.android.app.Log;
import com.dranobex.android.app.MyTripManager;
import com.dranobex.android.model.MyTrip;
import com.dranobex.android.util.UUIDGenerator;

import java.io.IOException;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

/**
 * Screen for a new trip: name, summary, status, privacy and picture. Save adds the trip through
 * MyTripManager, whose updatetrip for a new id creates it on the server, and sends the caller to
 * the trips list (NextScreen 9). The picture comes from the caller's camera request (NextScreen
 * 11); the caller then opens this screen again with the "trip" id and the picture in "picdata".
 */
public class AddTripController extends Controller
{
	private static final String LOGNAME = "AddTripController";

	/** The trip being written, kept while the camera is in front. */
	private static MyTrip draft;

	private EditText tripName;
	private EditText tripSummary;
	private ButtonGroup grpStatus;
	private ButtonGroup grpVisibility;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_mytrip);

		Intent i = getIntent();
		if (draft == null || !draft.getTripId().equals(i.getStringExtra("trip")))
		{
			draft = new MyTrip();
			draft.setTripId(UUIDGenerator.generateUUID());
			draft.setName(Defaults.df.format(new Date()));
			draft.setStatus(Defaults.BUTTON_STATUS_TEXT[1]);
			draft.setPrivacy(Defaults.BUTTON_PRIVACY_TEXT[1]);
		}
		String picUrl = i.getStringExtra("picdata");
		if (picUrl != null)
		{
			try
			{
				draft.setImage(MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(picUrl)));
				draft.setImageUrl(picUrl);
			}
			catch (IOException e)
			{
				Log.e(LOGNAME, "Unable to load image:" + picUrl);
			}
		}

		ImageView icon = (ImageView) findViewById(R.id.imgTripImg);
		if (draft.getImage() != null)
			icon.setImageBitmap(draft.getImage());
		icon.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (Defaults.ENABLE_CAMERA)
					leave(11);
				else
					Toast.makeText(AddTripController.this, getString(R.string.nosd_error_text), Toast.LENGTH_LONG).show();
			}
		});
		tripName = (EditText) findViewById(R.id.txtTripName);
		tripName.setText(draft.getName());
		tripSummary = (EditText) findViewById(R.id.txtTripSummary);
		tripSummary.setText(draft.getSummary());
		grpStatus = group(new int[] { R.id.btnOff, R.id.btnVisible, R.id.btnRecord }, Defaults.BUTTON_STATUS_TEXT, draft.getStatus());
		grpVisibility = group(new int[] { R.id.btnAnyone, R.id.btnOnlyMe, R.id.btnWithUrl }, Defaults.BUTTON_PRIVACY_TEXT, draft.getPrivacy());

		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				leave(9);
			}
		});
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				draft = null;
				finish();
			}
		});
	}

	private ButtonGroup group(int[] ids, String[] codes, String code)
	{
		ButtonGroup group = new ButtonGroup();
		for (int j = 0; j < ids.length; j++)
			group.addButton((Button) findViewById(ids[j]), codes[j].equals(code), j);
		return group;
	}

	/**
	 * Takes the fields into the draft, saves it when going back to the list, and hands the next
	 * screen to the caller.
	 */
	private void leave(int nextScreen)
	{
		MyTrip trip = draft;
		trip.setName(tripName.getText().toString());
		trip.setSummary(tripSummary.getText().toString());
		trip.setStatus(Defaults.BUTTON_STATUS_TEXT[grpStatus.getSelectedIndex()]);
		trip.setPrivacy(Defaults.BUTTON_PRIVACY_TEXT[grpVisibility.getSelectedIndex()]);
		if (nextScreen == 9)
			save(trip);

		Intent mIntent = new Intent();
		mIntent.putExtra("NextScreen", nextScreen);
		mIntent.putExtra("PreviousScreen", 15);
		mIntent.putExtra("referingscreen", 15);
		mIntent.putExtra("trip", trip.getTripId());
		setResult(RESULT_OK, mIntent);
		finish();
	}

	/**
	 * A trip that is not off replaces the active one, which setActiveTrip turns off.
	 */
	private void save(MyTrip trip)
	{
		draft = null;
		trip.setCreated(new Date());
		trip.setStoredOnServer(true);
		trip.setPopulated(true);
		Set<Defaults.TRIP_UPDATES> changes = EnumSet.of(Defaults.TRIP_UPDATES.NAME, Defaults.TRIP_UPDATES.SUMMARY,
				Defaults.TRIP_UPDATES.STATUS, Defaults.TRIP_UPDATES.VISIBILITY);
		if (trip.getImage() != null)
			changes.add(Defaults.TRIP_UPDATES.IMAGE);

		MyTripManager manager = MyTripManager.getInstance();
		if (!trip.getStatus().equals(Defaults.BUTTON_STATUS_TEXT[0]))
			manager.setActiveTrip(trip);
		manager.addTrip(trip);
		manager.updateTripWithServer(changes, trip);
		manager.recheckActiveTrip();
		Log.i(LOGNAME, "Adding Trip:" + trip.getTripId());
	}
}
