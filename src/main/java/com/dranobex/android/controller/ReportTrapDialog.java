/*
 * Shows a dialog listing trap types as tappable rows, each with its icon and name. Tapping a row
 * passes its type number to the listener, when one was given, and then dismisses; the Cancel
 * button cancels without telling the listener. All views are built in the constructor, so the
 * dialog is ready as soon as it is created.
 */
package com.dranobex.android.controller;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranobex.android.Defaults;
import com.dranobex.android.R;
import com.dranobex.android.app.TrapManager;

public class ReportTrapDialog extends Dialog {

    private Context context;
    private ReportTrapListener listener;

    public ReportTrapDialog(Context _context, ReportTrapListener _listener) {
        super(_context, android.R.style.Theme_Dialog);

        context = _context;
        listener = _listener;

        // Content is set in the constructor so findViewById below finds the wrapper and button
        // immediately.
        setContentView(R.layout.report_trap_dialog);
        setTitle(R.string.report_trap_button);


        LinearLayout wrapper = (LinearLayout) findViewById(R.id.layoutReportTrap);

        // Rows appear in the order these calls run, not in numeric order; each number indexes
        // Defaults.OBJECT_NAMES and picks the icon.
        wrapper.addView(createEntry(0));
        wrapper.addView(createEntry(5));
        wrapper.addView(createEntry(6));

        wrapper.addView(createEntry(2));
        wrapper.addView(createEntry(1));
        wrapper.addView(createEntry(4));
        wrapper.addView(createEntry(3));

        Button button = (Button) findViewById(R.id.btnCancel);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Cancelling closes the dialog without any call to the listener.
                cancel();
            }
        });

    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        int action = event.getAction();

        switch (action) {
            case (MotionEvent.ACTION_DOWN):
                break;
            case (MotionEvent.ACTION_UP):
                break;
        }

        return super.onTrackballEvent(event);
    }

    private View createEntry(final int trapType) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View singleEntry = vi.inflate(R.layout.report_trap, null);

        //Display the icon of the trap
        ImageView icon = (ImageView) singleEntry.findViewById(R.id.imgTrapIcon);
        icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), TrapManager.getIconResourceId(trapType, 1)));

        TextView iconTypeName = (TextView) singleEntry.findViewById(R.id.txtTrapName);
        // The trap type must be a valid index into OBJECT_NAMES, or this line throws.
        iconTypeName.setText(Defaults.OBJECT_NAMES[trapType]);

        LinearLayout button = (LinearLayout) singleEntry.findViewById(R.id.layoutRateTrap);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With a null listener a tap only closes the dialog.
                if (listener != null) {
                    listener.onReportTrapSelection(trapType);
                }
                dismiss();
            }
        });

        return singleEntry;
    }
}
