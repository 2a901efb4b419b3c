/*
 * Provides a custom loading dialog with an optional message below the spinner. The static show
 * method builds it with a custom theme and layout, hides the message view when the text is empty,
 * sets how it can be cancelled, dims the screen behind it and displays it. setMessage can change
 * the text of a dialog that is already showing.
 */
package com.elretro.ap7;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class WidgetLoader extends Dialog {

	public WidgetLoader(Context context) {
		super(context);
	}

	public WidgetLoader(Context context, int theme) {
		super(context, theme);
	}

	
	public void setMessage(CharSequence message) {
		// Null or empty text is ignored, leaving the current message and its visibility as they
		// are.
		if (message != null && message.length() > 0) {
			// Makes the message visible again in case show hid it because it started with no text.
			findViewById(R.id.spinnerMessage).setVisibility(View.VISIBLE);
			TextView txt = (TextView) findViewById(R.id.spinnerMessage);
			txt.setText(message);
			txt.invalidate();
		}
	}

	
	public static WidgetLoader show(Context context, CharSequence message, boolean indeterminate, boolean cancelable) {
		WidgetLoader dialog = new WidgetLoader(context, R.style.themeCustomDialog);
		dialog.setTitle("");
		// Must come before the findViewById calls, which look up views in this layout.
		dialog.setContentView(R.layout.widget_custom_loader);
		if (message == null || message.length() == 0) {
			dialog.findViewById(R.id.spinnerMessage).setVisibility(View.GONE);
		} else {
			TextView txt = (TextView) dialog.findViewById(R.id.spinnerMessage);
			txt.setText(message);
		}
		dialog.setCancelable(cancelable);
		// A cancelable dialog also closes on a touch outside it; otherwise outside touches are
		// ignored.
		if(cancelable){
			dialog.setCanceledOnTouchOutside(true);
		}else{
			dialog.setCanceledOnTouchOutside(false);
		}
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// Darkens the activity behind the dialog to 70 percent.
		lp.dimAmount = 0.7f;
		dialog.getWindow().setAttributes(lp);
		
		dialog.show();
		return dialog;
	}
}
