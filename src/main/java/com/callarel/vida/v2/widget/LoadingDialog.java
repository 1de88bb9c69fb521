/*
 * Modal loading indicator: a dialog with its own style whose layout shows an animated image and a
 * text message. The message is kept in a field until onCreate inflates the layout, and the frame
 * animation starts once the dialog's window is attached.
 */
package com.callarel.vida.v2.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.callarel.vida.R;

public class LoadingDialog extends Dialog {
	
	private String message;
	private ImageView anim;
	private TextView messageText;
	
	public LoadingDialog(Context context, String _message) {
		super(context, R.style.LoadingDialog);
		
		message = _message;
	}
	
	public LoadingDialog(Context context, String _message, boolean useBg) {
		this(context, _message);
		
		if (!useBg) {
			// Colour int 0 is fully transparent, so when useBg is false the window shows no
			// background behind the content.
			getWindow().setBackgroundDrawable(new ColorDrawable(0));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_loading_dialog);	
		anim = (ImageView) findViewById(R.id.v2_loading_dialog_anim);
		messageText = (TextView) findViewById(R.id.v2_loading_dialog_text);
		messageText.setText(message);
	}

	@Override
	public void onAttachedToWindow() {
		if (anim != null) {
			AnimationDrawable animation = (AnimationDrawable) anim.getDrawable();
			animation.start();
		}
	}
	
	public void setMessage(String _message) {
		message = _message;
		// Needs onCreate to have run first, because messageText is only assigned there.
		messageText.setText(message);
	}
}
