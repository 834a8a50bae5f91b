/*
 * Edits one trip from MyTripManager, found by the id in the "trip" extra, and may take a picked
 * image from the content Uri in the "picdata" extra into the static tempPic. onStart fills the
 * widgets from trip and wires the buttons. Edits are written back in onPause unless cancel is set:
 * updateTripFromUI copies the fields and flags changes, then updateTrip stores and sends them.
 * Delete goes through a confirm dialog and an async HTTP message, and the reply comes back in
 * onResponse. Camera and gallery picks do not start those screens: they set a result intent with
 * NextScreen codes and finish.
 */
package com.dranobex.android.controller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dranobex.android.Defaults;
import com.dranobex.android.R;
import com.dranobex.android.app.ApplicationManager;
import com.dranobex.android.app.Callback;
import com.dranobex.android.app.InvalidServiceException;
import com.dranobex.android.app.Log;
import com.dranobex.android.app.MyTripManager;
import com.dranobex.android.app.UnknownWorkerException;
import com.dranobex.android.app.message.HttpMessage;
import com.dranobex.android.app.message.Message;
import com.dranobex.android.app.response.ErrorResponse;
import com.dranobex.android.app.response.Response;
import com.dranobex.android.model.MyTrip;
import com.dranobex.android.parser.SimpleMapResponseParser;
import com.dranobex.android.util.DranobexError;
import com.dranobex.android.util.XmlWriter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class MyTripDetailController extends Controller implements Callback {
	
	/**
	 * Message id given to the delete HttpMessage, so the reply can be matched to the request.
	 */
	private static final int DELETE_TRIP = 0;
	
	private static final int  MENU_CANCEL  =   0;
	
	/**
	 * Static, so a picked image outlives this activity instance. It is dropped when the screen is
	 * opened again without a picture. tempUrl holds the image's content Uri as a string.
	 */
	private static Bitmap tempPic;
	private static String tempUrl;
	
	private static final String LOGNAME = "MyTripDetailController";

	private MyTrip trip;
	
	private ButtonGroup grpStatus;
	private ButtonGroup grpVisibility;
	
	private ImageView icon;
	private EditText tripName;
	private EditText tripSummary;
	
	private Button btnShare;
	
	private ImageSelectDialog imageDialog;
	
	private Set<Defaults.TRIP_UPDATES> changes;
	
	private AlertDialog.Builder confirmDialog;
	private ProgressDialog progressDialog;
	
	/**
	 * Set by the back button, the cancel menu item and onResponse; while true, onPause saves
	 * nothing.
	 */
	private boolean cancel = false;
	
	@Override
	protected void onPause() {
		// updateTripFromUI adds status, visibility and image to the changes of the focus listeners.
		if(!cancel) {
			updateTripFromUI();
			// An empty set means no field was touched or changed, so nothing is stored or sent.
			if(changes.size() > 0) {
				updateTrip();
			}
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Dismisses a progress dialog that is still showing, so it does not outlive the activity's
		// window.
		hideDialog();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		
		// Runs on every start, so the widgets and their listeners are set again from trip each
		// time the screen becomes visible.
		populateControls();

		super.onStart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mytrip_detail);
		
		changes = new HashSet<Defaults.TRIP_UPDATES>();
		
		trip = null;
		
		Intent i = getIntent();

		// Assumes the extras bundle exists; "trip" holds the trip id, not the trip.
		String id = i.getExtras().getString("trip");
		
		trip = MyTripManager.getInstance().getTrip(id);
		
		// finish() does not return from onCreate, so the picture and dialog steps below still run.
		if(trip == null) {
			//Error!
			Toast.makeText(this, getString(R.string.trip_id_error), Toast.LENGTH_SHORT).show();
			finish();
		}
		
		if(i.getExtras().containsKey("picdata")) {
			try {
				tempUrl = i.getExtras().getString("picdata");
                // Frees the pixels of a picture from an earlier pick before a new one replaces it.
                if(tempPic != null)
                        tempPic.recycle();
                tempPic = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(tempUrl));
			} catch (FileNotFoundException e){
				Log.e(LOGNAME, "Unable to save image: file not found:" + i.getStringExtra("picdata"));
				
			} catch (IOException e) {
				Log.e(LOGNAME, "Unable to load image: io error:" + i.getStringExtra("picdata"));
			}
		} else {
			// A picture left by a screen that was cancelled belongs to no trip.
			tempUrl = null;
			tempPic = null;
		}
		
		// Routes the image dialog's two choices to the same navigation helpers used elsewhere.
		imageDialog = new ImageSelectDialog(this, new ImageSelectDialog.ImageSelectDialogListener() {

			public void showCamera() {
				showCameraPage();
			}

			public void showGallery() {
				showGalleryPage();
			}
			
		});
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * The menu is cleared and rebuilt each time before it is shown.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		populateMenu(menu);
		return true;
	} 
	
	/**
	 * applyMenuChoice returns true for every item, so the superclass handler is never reached.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		return applyMenuChoice(item) ||
			super.onOptionsItemSelected(item);
	}
	
	private void populateMenu(Menu menu) {
		menu.clear();

		menu.add(1, MENU_CANCEL, Menu.NONE, getString(R.string.menu_addtrip))
		.setIcon(android.R.drawable.ic_menu_close_clear_cancel);

	}
	
	private boolean applyMenuChoice(MenuItem item) {
		switch(item.getItemId()) {
		// cancel must be set before finish, because finish leads to onPause, which would otherwise
		// save the edits.
		case MENU_CANCEL:
			cancel = true;
			finish();
			break;
		}
		return true;
	}
	
	private void populateControls() {
		Button back = (Button)findViewById(R.id.btnCancel);
		back.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				cancel = true;
				finish();
				
			}
		});
		
		icon = (ImageView)findViewById(R.id.imgTripImg);
		// A picture picked on the way into this screen wins over the trip's stored image.
		if(tempPic != null) {
			icon.setImageBitmap(tempPic);
		} else if (trip.getImage() != null){
			icon.setImageDrawable(new BitmapDrawable(trip.getImage()));
		}
		icon.setOnClickListener(new View.OnClickListener() {
		
			public void onClick(View v) {
				// The camera flow runs only when Defaults.ENABLE_CAMERA is set; otherwise a toast
				// is shown.
				if(Defaults.ENABLE_CAMERA) {
					showCameraPage();
				} else {
					Toast.makeText(getBaseContext(), getString(R.string.nosd_error_text), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		tripName = (EditText)findViewById(R.id.txtTripName);
		tripName.setText(trip.getName());
		tripName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Any focus change, gained or lost, flags the name; the text itself is copied in
				// updateTripFromUI.
				changes.add(Defaults.TRIP_UPDATES.NAME);
			}
		});
		tripSummary = (EditText)findViewById(R.id.txtTripSummary);
		tripSummary.setText(trip.getSummary());
		tripSummary.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				changes.add(Defaults.TRIP_UPDATES.SUMMARY);
			}
		});
	
		grpStatus = new ButtonGroup();
		// The index given to each button is later used to index Defaults.BUTTON_STATUS_TEXT, so
		// the order must match: "I" is 0, "V" is 1 and "A" is 2. For example, status "v" selects
		// btnVisible at index 1.
		grpStatus.addButton((Button)findViewById(R.id.btnOff), trip.getStatus().equalsIgnoreCase("I"), 0);
		grpStatus.addButton((Button)findViewById(R.id.btnVisible), trip.getStatus().equalsIgnoreCase("V"), 1);
		grpStatus.addButton((Button)findViewById(R.id.btnRecord), trip.getStatus().equalsIgnoreCase("A"), 2);
		
		grpVisibility = new ButtonGroup();
		// Privacy uses a different order from status: "A" is 0, "I" is 1 and "V" is 2, and these
		// index Defaults.BUTTON_PRIVACY_TEXT.
		grpVisibility.addButton((Button)findViewById(R.id.btnAnyone), trip.getPrivacy().equalsIgnoreCase("A"), 0);
		grpVisibility.addButton((Button)findViewById(R.id.btnOnlyMe), trip.getPrivacy().equalsIgnoreCase("I"), 1);
		grpVisibility.addButton((Button)findViewById(R.id.btnWithUrl), trip.getPrivacy().equalsIgnoreCase("V"), 2);
		
		btnShare = (Button)findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				sendMail();	
			}
		});
		
		// Built on each start and shown by the delete button; only the yes button starts the
		// delete.
		confirmDialog = new AlertDialog.Builder(this)
		.setMessage( getString(R.string.delete_confirm))
		.setCancelable(true)
		.setPositiveButton(getString(R.string.yes_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteTrip();
			}
		})
		.setNegativeButton(getString(R.string.no_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		Button btnDeleteTrip = (Button)findViewById(R.id.btnDeleteTrip);
		btnDeleteTrip.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				confirmDialog.show();
			}
		});
		
	}
	
	
	/**
	 * Copies the UI into trip. Name and summary are always copied. Status and privacy are flagged
	 * only when the exact string differs; this is case-sensitive, unlike the matching in
	 * populateControls. The image is flagged whenever tempUrl is set, and then handed to trip.
	 */
	private void updateTripFromUI(){
		trip.setName(tripName.getText().toString());
		trip.setSummary(tripSummary.getText().toString());
		// The selected button index picks the code string; if it differs from the trip's value, it
		// is flagged and stored.
		if(!trip.getStatus().equals(Defaults.BUTTON_STATUS_TEXT[grpStatus.getSelectedIndex()])) {
			changes.add(Defaults.TRIP_UPDATES.STATUS);
			trip.setStatus(Defaults.BUTTON_STATUS_TEXT[grpStatus.getSelectedIndex()]);
		}
		if(!trip.getPrivacy().equals(Defaults.BUTTON_PRIVACY_TEXT[grpVisibility.getSelectedIndex()])) {
			changes.add(Defaults.TRIP_UPDATES.VISIBILITY);
			trip.setPrivacy(Defaults.BUTTON_PRIVACY_TEXT[grpVisibility.getSelectedIndex()]);
		}
		if(tempUrl != null) {
			trip.setImage(tempPic);
			trip.setImageUrl(tempUrl);
			changes.add(Defaults.TRIP_UPDATES.IMAGE);
			// The picture now belongs to this trip, so it is neither saved to another trip nor
			// recycled when the next one is picked.
			tempUrl = null;
			tempPic = null;
		}	
	}
	
	private void showProgressDialog() {
		// The spinner is indeterminate; cancelling it closes the screen without waiting for the
		// reply.
		progressDialog = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.deleting_trip_dialog), true);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {
				finish();
				
			}
		});
	}
	
	private void hideDialog() {
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	private void deleteTrip() {
		showProgressDialog();
		// The body comes from XmlWriter.deleteTrip, and the reply is read by
		// SimpleMapResponseParser.
		Message msg = new HttpMessage(
				DELETE_TRIP,
				new SimpleMapResponseParser(),
				"https://www.roadalerts.example/api/trip.php",
				XmlWriter.deleteTrip(trip)
				);

		try {
			// Asynchronous, so the result arrives later in onResponse. If no worker is found, the
			// error is only logged and the progress dialog stays up.
			ApplicationManager.getInstance().handleAsyncMessage(msg, this);
		} catch (UnknownWorkerException e) {
			Log.e(LOGNAME, "Unknown Worker Type Error. Check Configuration of WorkerFactory");
		}

		Log.i(LOGNAME, "Deleting Trip:" + trip.getTripId());
	}
	
	/**
	 * Order matters. With the UI pulled into trip, store it locally, send the changed fields, then
	 * recheck the active trip, since status may have changed.
	 */
	private void updateTrip() {
		MyTripManager.getInstance().updateTrip(trip);
		// Sends the whole set of flagged fields; the set is not cleared here.
		MyTripManager.getInstance().updateTripWithServer(changes, trip);
		MyTripManager.getInstance().recheckActiveTrip();
		Log.i(LOGNAME, "Updating Trip:" + trip.getTripId());
	}
	
	private void sendMail() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		// The mail body is the string resource followed directly by the trip id.
		sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_body) + trip.getTripId());
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
		// The rfc822 MIME type limits the chooser to apps that handle mail.
		sendIntent.setType("message/rfc822");

		startActivity(Intent.createChooser(sendIntent, "Send Email Using:"));
	}
	
	
	private void showCameraPage() {
	      
        // Asks the caller to show screen 11 next and to come back to screen 10 with this trip id.
        // finish leaves cancel false, so onPause saves the edits first.
        Intent mIntent = new Intent();
        mIntent.putExtra("NextScreen", 11);
        mIntent.putExtra("PreviousScreen", 10);
        mIntent.putExtra("referingscreen", 10);
        mIntent.putExtra("trip", trip.getTripId());
        setResult(RESULT_OK, mIntent);
        finish();
	}
	
	private void showGalleryPage() {
        // The same handoff as showCameraPage, but to screen 12.
        Intent mIntent = new Intent();
        mIntent.putExtra("NextScreen", 12);
        mIntent.putExtra("PreviousScreen", 10);
        mIntent.putExtra("referingscreen", 10);
        mIntent.putExtra("trip", trip.getTripId());
        setResult(RESULT_OK, mIntent);
        finish();
	}

	/**
	 * Only ErrorResponse is acted on; for any other response, the progress dialog is hidden and
	 * nothing more is done.
	 */
	public void onResponse(Message msg, Response res) {
		hideDialog();
		if(res instanceof ErrorResponse) {
			try {
				ErrorResponse error = (ErrorResponse)res;
				DranobexError te = error.getError();
				
				// Errors that have a response are posted to service 1 for display. An error of
				// type TYPE_NO_RESPONSE removes the trip locally instead.
				if(te.getType() != DranobexError.TYPE_NO_RESPONSE) {
					te.setDetails(te.getDetails());
					error.setError(te);
					ApplicationManager.getInstance().postToService(1, error);
				} else {

					// Sets cancel so that onPause, reached through finish, does not store or send
					// the removed trip again.
					MyTripManager.getInstance().removeTrip(trip.getTripId());
					cancel = true;
					finish();
					
				}
			} catch (InvalidServiceException e) {
				Log.e(LOGNAME,"Error Service not initialized");
			}
		}
	}
	

    
}
