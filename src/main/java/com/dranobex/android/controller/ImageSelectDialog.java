/*
 * Offers a choice between camera and gallery in a small dialog and forwards the choice to the
 * listener given at construction. Each button closes the dialog first and then calls one listener
 * method.
 */
package com.dranobex.android.controller;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.dranobex.android.R;

/**
 * Asks whether a picture comes from the camera or the gallery and tells the listener.
 */
public class ImageSelectDialog extends Dialog
{
	public ImageSelectDialog(Context context, final ImageSelectDialogListener listener)
	{
		super(context);
		setContentView(R.layout.image_select_dialog);
		findViewById(R.id.btnCamera).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Dismissing first means the dialog is already closing when the listener opens its
				// picker.
				dismiss();
				listener.showCamera();
			}
		});
		findViewById(R.id.btnGallery).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dismiss();
				listener.showGallery();
			}
		});
	}

	/**
	 * Implemented by the caller; exactly one of these methods is called per button press.
	 */
	public interface ImageSelectDialogListener
	{
		void showCamera();

		void showGallery();
	}
}
