/*
 * Builds its layout in code: an explanation, an "ask again" checkbox and two buttons. Either
 * button stores the checkbox state and the chosen answer in the "DranobexSettings" preferences,
 * dismisses the dialog, and then calls the listener. The keep button leads to onConfirm and the
 * stop button to onCancel.
 */
package com.dranobex.android.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranobex.android.R;

/**
 * Asks whether Dranobex keeps running in the background when the map is left. The answer is kept
 * in BACKGROUND, and whether to ask again in SHOWDIALOG, of "DranobexSettings".
 */
public class BackgroundServiceDialog extends Dialog
{
	public interface BackgroundServiceDialogListener
	{
		void onCancel();

		void onConfirm();
	}

	private BackgroundServiceDialogListener listener;
	/**
	 * Read when a button is clicked, so its state at that moment is what gets stored.
	 */
	private final CheckBox askAgain;

	public BackgroundServiceDialog(Context context)
	{
		super(context);
		setTitle(R.string.background_title);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(context);
		text.setText(R.string.background_text);
		layout.addView(text);
		askAgain = new CheckBox(context);
		askAgain.setText(R.string.background_ask_again);
		// Starts checked, so asking again is the default unless the user clears it.
		askAgain.setChecked(true);
		layout.addView(askAgain);
		layout.addView(button(R.string.background_keep, true));
		layout.addView(button(R.string.background_stop, false));
		setContentView(layout);
	}

	private Button button(int text, final boolean keep)
	{
		Button button = new Button(getContext());
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Both values are committed synchronously before dismissing, so the answer is
				// stored before the listener runs.
				SharedPreferences.Editor editor = getContext().getSharedPreferences("DranobexSettings", Context.MODE_PRIVATE).edit();
				editor.putBoolean("SHOWDIALOG", askAgain.isChecked());
				editor.putBoolean("BACKGROUND", keep);
				editor.commit();
				dismiss();
				// The listener is called without a null check, so setListener has to be called
				// before any button can be pressed.
				if (keep)
					listener.onConfirm();
				else
					listener.onCancel();
			}
		});
		return button;
	}

	public void setListener(BackgroundServiceDialogListener listener)
	{
		this.listener = listener;
	}
}
