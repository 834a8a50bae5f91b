/*
 * Shows one bitmap in a dialog that closes when the picture is tapped. The constructor sets the
 * title and layout. Either setImage overload keeps the bitmap in the image field and hands it to
 * showImage, which fills the ImageView from that layout.
 */
package com.dranobex.android.controller;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.dranobex.android.R;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ShowImageDialog extends Dialog
{
    private Bitmap image;

    public ShowImageDialog(Context context)
    {
        super(context);
        this.setTitle(context.getString(R.string.image_view_dialog));
        this.setContentView(R.layout.show_image);
    }

    /**
     * The BitmapDrawable(Bitmap) constructor is deprecated, hence the suppression. Tapping the
     * image dismisses the dialog.
     */
    @SuppressWarnings("deprecation")
    private void showImage(Bitmap pic)
    {
        ImageView icon = (ImageView)this.findViewById(R.id.imgTripPointImg);
        icon.setImageDrawable(new BitmapDrawable(pic));
        icon.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }

    public void setImage(Bitmap image)
    {
        this.image = image;
        showImage(image);
    }

    public void setImage(Context context, String url) throws FileNotFoundException, IOException
    {
        // The string is parsed as a Uri and read through the content resolver. A missing or
        // unreadable source throws before the image field or the view is changed.
        this.image = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(url));
        showImage(image);
    }
}
