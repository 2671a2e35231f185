/*
 * Builds a dialog from the customdialog layout, with a title, a body and one button.
 */
package jp.ne.obbelor.googleplay_nizikano2d;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

/**
 * タイトル・本文・ボタン1つのダイアログ（layout customdialog）
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
		// The content view is set here so that the setters and getButton can find their views.
		setContentView(R.layout.customdialog);
	}

	/**
	 * A String argument picks this overload, which writes the layout's title view and not the
	 * window title.
	 */
	public void setTitle(String title) {
		((TextView) findViewById(R.id.custom_title)).setText(title);
	}

	public void setText(String text) {
		((TextView) findViewById(R.id.custom_text)).setText(text);
	}

	public void setButton(String text) {
		getButton().setText(text);
	}

	public Button getButton() {
		return (Button) findViewById(R.id.custom_button);
	}
}
