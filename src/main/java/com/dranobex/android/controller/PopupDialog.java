/*
 * Shows a translucent full-screen dialog with a title and an HTML body in a WebView, plus two
 * controls that both dismiss it. The constructor does all the work: it inflates the layout,
 * optionally wraps the text in a bare html/body shell, loads it, and then attaches a slide-in
 * animation to the wrapper layout through init.
 */
package com.dranobex.android.controller;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranobex.android.R;

public class PopupDialog extends Dialog {

	private WebView wv;
	private Context context;
	private RelativeLayout layout;

	public PopupDialog(Context context, String title, String s,
			boolean wrapHTMLTemplate) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.context = context;
		setContentView(R.layout.popup_html);

		// Display Title
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText(title);

		// Display Content
		String content = "";
		if (wrapHTMLTemplate) {
			// Pass wrapHTMLTemplate as false when s is already a complete document; otherwise the
			// fragment is wrapped.
			content = "<html><body>" + s + "</body></html>";
		} else {
			content = s;
		}

		wv = (WebView) findViewById(R.id.webPopup);
		// With a null base URL, relative links and images in the content have no page address to
		// resolve against.
		wv.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
		// Colour 0 is fully transparent, so the translucent theme shows through behind the text.
		wv.setBackgroundColor(0);

		layout = (RelativeLayout) findViewById(R.id.layoutPopupWrapper);

		//Close Button
		ImageButton closeButton = (ImageButton) findViewById(R.id.btnClosePopup);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupDialog.this.dismiss();
			}
		});

		TextView closeText = (TextView) findViewById(R.id.txtClose);
		closeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupDialog.this.dismiss();
			}
		});
		init();
	}

	private void init() {
		Animation anim = AnimationUtils.loadAnimation(context,
				R.anim.dropfromleft);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				return;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				return;
			}

			@Override
			public void onAnimationStart(Animation animation) {
				return;
			}
		});
		// setAnimation only attaches the animation, which then plays when the layout is first
		// drawn as the dialog appears. The listener above does nothing.
		layout.setAnimation(anim);
	}
}
