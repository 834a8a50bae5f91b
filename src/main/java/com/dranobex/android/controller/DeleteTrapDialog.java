/*
 * Confirms and sends the removal of a trap, reusing the parent dialog's layout and the `Trap` it
 * was built with. The constructor swaps the title and wires the No and Yes buttons. Yes shows a
 * toast and hands an `HttpMessage` to `ApplicationManager` for asynchronous sending, with this
 * dialog passed as the receiver of the reply. The dialog then closes whether or not the message
 * could be queued.
 */
package com.dranobex.android.controller;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.dranobex.android.PHPDefaults;
import com.dranobex.android.R;
import com.dranobex.android.app.ApplicationManager;
import com.dranobex.android.app.Log;
import com.dranobex.android.app.UnknownWorkerException;
import com.dranobex.android.app.message.HttpMessage;
import com.dranobex.android.model.Trap;
import com.dranobex.android.parser.SimpleMapResponseParser;
import com.dranobex.android.util.XmlWriter;

/**
 * Asks whether to delete the user's own trap and sends the removal asynchronously. The reply is
 * handled as RateTrapDialog handles a vote's.
 */
public class DeleteTrapDialog extends RateTrapDialog {
	private static final String LOGNAME = "DeleteTrapDialog";

	public DeleteTrapDialog(final Context context, final Trap trap) {
		super(context, trap);
		setTitle(R.string.delete_trap_title);

		// `setOnClickListener` replaces any listener the parent constructor put on these buttons,
		// so No only cancels.
		findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(context, context.getString(R.string.deleting_trap_text),
						Toast.LENGTH_SHORT).show();
				try {
					// The request body is built by `XmlWriter` from the trap and goes to the
					// remove-trap API, and `SimpleMapResponseParser` reads the reply.
					ApplicationManager.getInstance().handleAsyncMessage(new HttpMessage(-1,
							new SimpleMapResponseParser(), PHPDefaults.PHP_API_REMOVE_TRAP,
							XmlWriter.removeTrapMessage(trap)), DeleteTrapDialog.this);
				} catch (UnknownWorkerException e) {
					// When no worker can take the message, the failure is only logged: the toast
					// has already shown and the dialog still closes.
					Log.e(LOGNAME, "Unknown Worker Type Error. Check Configuration of WorkerFactory");
				}
				// This runs after both the success and the failure branch.
				dismiss();
			}
		});
	}
}
