/*
 * Shows a dialog that lets the user vote Y or N on one trap and sends the vote to a web service.
 * Either vote button shows a toast, builds the vote XML with XmlWriter, sends it asynchronously,
 * and dismisses the dialog at once, so the reply reaches onResponse after the dialog is gone.
 * Errors in that reply, other than a missing response, are posted to service 1 through
 * ApplicationManager. Cancel closes the dialog without sending anything.
 */
package com.dranobex.android.controller;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dranobex.android.R;
import com.dranobex.android.app.ApplicationManager;
import com.dranobex.android.app.Callback;
import com.dranobex.android.app.InvalidServiceException;
import com.dranobex.android.app.Log;
import com.dranobex.android.app.UnknownWorkerException;
import com.dranobex.android.app.message.HttpMessage;
import com.dranobex.android.app.message.Message;
import com.dranobex.android.app.response.ErrorResponse;
import com.dranobex.android.app.response.Response;
import com.dranobex.android.model.Trap;
import com.dranobex.android.parser.SimpleMapResponseParser;
import com.dranobex.android.util.DranobexError;
import com.dranobex.android.util.XmlWriter;

public class RateTrapDialog extends Dialog implements Callback {
	private static final String LOGNAME = "RateTrapDialog";
	/**
	 * Kept so the button listeners can show toasts and read strings.
	 */
	private Context	context;
	private Trap	trap;

	public RateTrapDialog(Context context, final Trap _trap) {
		super(context, android.R.style.Theme_Dialog);
		this.context = context;
		this.trap = _trap;
		setContentView(R.layout.rate_trap_dialog);
		setTitle(R.string.rate_this_trap_title);

		Button cancel = (Button) this.findViewById(R.id.btnCancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel, unlike the dismiss used by the vote buttons, also runs any
				// OnCancelListener the caller has set.
				RateTrapDialog.this.cancel();
			}

		});

		Button yes = (Button) this.findViewById(R.id.btnYes);
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(RateTrapDialog.this.context,
						RateTrapDialog.this.context.getString(R.string.rating_trap_text),
						Toast.LENGTH_SHORT).show();
				rateTrap("Y");
				RateTrapDialog.this.dismiss();
			}
		});

		Button no = (Button) this.findViewById(R.id.btnNo);
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(RateTrapDialog.this.context,
						RateTrapDialog.this.context.getString(R.string.rating_trap_text),
						Toast.LENGTH_SHORT).show();
				rateTrap("N");
				RateTrapDialog.this.dismiss();
			}
		});
	}

	private void rateTrap(String rating) {
		// The vote is sent as XML built from the trap and the one-letter rating. This dialog is
		// the callback, so the reply still reaches onResponse after dismiss.
		Message msg = new HttpMessage(-1,
				new SimpleMapResponseParser(), "https://www.speedmap.example/api/vote.php",
				XmlWriter.rateTrapMessage(trap,
						rating));
		try {
			ApplicationManager.getInstance().handleAsyncMessage(msg, this);
		} catch (UnknownWorkerException e) {
			Log.e(LOGNAME,
					"Unknown Worker Type Error. Check Configuration of WorkerFactory");
		}
		// This line runs even when the send above failed with UnknownWorkerException, so the log
		// shows a rating that was never sent.
		Log.i(LOGNAME, "Rating Trap:" + trap.getId());
	}

	@Override
	public void onResponse(Message msg, Response res) {
		if (res instanceof ErrorResponse) {
			try {
				ErrorResponse error = (ErrorResponse) res;
				DranobexError te = error.getError();
				Log.e(LOGNAME,"Unable to rate trap:" + te.getDetails());
				// A TYPE_NO_RESPONSE error is only logged. Any other error is posted to service 1,
				// which lets the subscribers of that service report it to the user.
				if (te.getType() != DranobexError.TYPE_NO_RESPONSE) {
					ApplicationManager.getInstance().postToService(1, error);
				}
			} catch (InvalidServiceException e) {
				Log.e(LOGNAME,"Error Service not initialized");
			}
		}
		
	}

}
