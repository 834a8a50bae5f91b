/*
 * Shows a panel dialog stacking one ReportTrapCallout per trap in the list, sliding the stack in
 * when created and sliding it out when the user drags sideways. The callouts are built in
 * onCreate, so the list passed to the constructor must be non-null by the time the dialog is first
 * shown; an empty list gives an empty panel. Touches reach a GestureDetector that calls back into
 * this class, and a qualifying scroll posts mDismiss, which plays the exit animation and dismisses
 * when it ends.
 */
package com.dranobex.android.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dranobex.android.R;
import com.dranobex.android.app.Log;
import com.dranobex.android.model.Trap;

import java.util.List;

public class ReportTrapCalloutDialog extends Dialog implements GestureDetector.OnGestureListener {

    private static final String MAPS_API_KEY = "YOUR_MAPS_API_KEY";
    private static final int INITIAL_ZOOM = 15;
    private Bitmap map;
    private ImageView mapView;
    private LinearLayout mainLayout;
    private SharedPreferences settings;
    private GestureDetector gestureScanner;
    private Context context;
    private List<Trap> traps;
    private static final String LOGNAME = "ReportTrapCalloutDialog";
    private final Handler mHandler = new Handler();

    final Runnable mUpdateMap = new Runnable() {
        public void run() {
            displayUpdate();
        }
    };

    final Runnable mDismiss = new Runnable() {
        public void run() {
            displayCloseAnimation();
        }
    };


    /**
     * Only stores the list; no views exist until onCreate.
     */
    public ReportTrapCalloutDialog(Context context, List<Trap> traps) {
        super(context, android.R.style.Theme_Panel);
        this.context = context;
        this.traps = traps;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = context.getSharedPreferences("DranobexSettings", Context.MODE_PRIVATE);
        setContentView(R.layout.trap_popup_wrapper);
        mainLayout = (LinearLayout) findViewById(R.id.layoutMainDialog);

        for (Trap trap : traps) {
            mainLayout.addView(new ReportTrapCallout(context, trap));
        }

        // Must follow setContentView, because init animates mainLayout.
        init();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void displayUpdate() {
        mapView.setImageBitmap(map);
    }

    private void displayCloseAnimation() {
        final Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fadefromright);

        anim.setAnimationListener(new Animation.AnimationListener() {
            // Dismissing here keeps the dialog open until the exit animation has finished playing.
            public void onAnimationEnd(Animation animation) {
                dismiss();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        mainLayout.setAnimation(anim);
        // Requests a redraw so the newly set animation starts on the next frame.
        mainLayout.invalidate();
    }

    private void init() {
        final Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.dropfromleft);
        mainLayout.setAnimation(anim);

        gestureScanner = new GestureDetector(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Every touch on the dialog goes through the detector, and its result is returned as
        // whether the event was handled.
        return gestureScanner.onTouchEvent(me);

    }

    public boolean onDown(MotionEvent e) {
        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velX, float velY) {
        Log.i(LOGNAME, "Fling:" + velX);

        return false;
    }

    public void onLongPress(MotionEvent e) {
    }

    /**
     * The detector gives dx as the previous x minus the current x, so a positive value means the
     * finger is moving left.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        Log.i(LOGNAME, "Scroll:" + dx);
        if (dx > 0) {
            // Posted through the handler rather than run inline inside the gesture callback.
            mHandler.post(mDismiss);
        }
        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
}
