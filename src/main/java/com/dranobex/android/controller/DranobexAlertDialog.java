/*
 * Shows a one-button message dialog on a translucent, title-less theme. The static show method
 * creates the instance and stores the message and a default button label, but it does not display
 * the dialog. setButton can replace the label and attach a callback. Both take effect when
 * onCreate lays out the view and fades it in. Tapping the button dismisses the dialog before the
 * callback runs.
 */
package com.dranobex.android.controller;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranobex.android.R;

public class DranobexAlertDialog extends Dialog implements View.OnClickListener
{
    private String label;
    private String message;
    private AlertListener listener;

    private DranobexAlertDialog(Context context)
    {
        super(context);
    }

    private DranobexAlertDialog(Context context, int theme)
    {
        super(context, theme);
    }

    /**
     * Only creates and configures the dialog. The caller still has to call the Dialog's own
     * no-argument show() to display it.
     */
    public static DranobexAlertDialog show(Context _context, String _message)
    {
        DranobexAlertDialog instance = new DranobexAlertDialog(_context, android.R.style.Theme_Translucent_NoTitleBar);
        instance.message = _message;
        instance.label = _context.getString(R.string.ok_button);
        return instance;
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * The message and label are read only here, when the dialog is first created. setButton must
     * therefore be called before that to change the button text.
     */
    private void init()
    {
        this.setContentView(R.layout.alert_dialog);
        TextView alert = (TextView) findViewById(R.id.txtAlert);
        alert.setText(this.message);
        Button ok = (Button) findViewById(R.id.btnAlertOk);
        ok.setOnClickListener(this);
        ok.setText(label);
        LinearLayout r = (LinearLayout) findViewById(R.id.dlgConf);
        Animation anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.fadein);
        r.setAnimation(anim);
    }

    /**
     * A null listener is accepted; the button then only dismisses the dialog.
     */
    public void setButton(String _label, AlertListener _listener)
    {
        this.label = _label;
        this.listener = _listener;

    }

    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.btnAlertOk:
            // Dismisses first, so the listener runs with the dialog already closing.
            this.dismiss();
            if (listener != null)
            {
                this.listener.onClick();
            }
            break;
        }
    }
}
