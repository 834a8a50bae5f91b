/*
 * Shows a list of ImageButtonDetail entries as rows built from the item_imagebutton layout.
 * getView reuses a recycled row when one is passed in, and otherwise inflates a new one. It then
 * copies the entry's title, details and icon into the row's views. Finally it enables or disables
 * the whole row to match the entry.
 */
package com.dranobex.android.controller.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranobex.android.R;

import java.util.ArrayList;

public class ImageButtonAdapter extends ArrayAdapter<ImageButtonDetail>
{
	private ArrayList<ImageButtonDetail> bitems;

	private Context context;

	public ImageButtonAdapter(Context context, ArrayList<ImageButtonDetail> items)
	{
		super(context, R.layout.item_imagebutton, items);
		this.bitems = items;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;

		if (v == null)
		{
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With a null parent, the layout's root layout parameters are not taken from the list.
			v = vi.inflate(R.layout.item_imagebutton, null);
		}

		ImageButtonDetail b = bitems.get(position);
		// A null entry leaves the row untouched, so a recycled row keeps whatever the previous
		// entry put into it.
		if (b != null)
		{
			TextView title = (TextView) v.findViewById(R.id.textImageButtonTitle);
			title.setText(b.getTitle());

			TextView detail = (TextView) v.findViewById(R.id.textImageButtonDetail);
			detail.setText(b.getDetails());

			ImageView icon = (ImageView) v.findViewById(R.id.imageImageButtonIcon);
			icon.setImageResource(b.getIconResourceId());
			
			v.setEnabled(b.isEnabled());
		}
		return v;
	}
}
