/*
 * Shows a message dialog anchored to the bottom and stretched to full width, with an image, a text
 * and one button whose click handling belongs entirely to the caller. The four-argument
 * constructor stores the image resource, message and listener and places the window. onCreate
 * later inflates the layout and applies those stored values.
 */
package com.telrelor.dialog.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrelor.handlogis.R;

public class AlertDialog extends Dialog {
	private View.OnClickListener clickListener;
	private int resId;
	private String msg;
	private Button alert_btn;
	private ImageView alert_img;
	private TextView alert_msg;

	/**
	 * Leaves resId at 0 and msg and the listener null, and skips the bottom placement and
	 * animation that setDialog applies.
	 */
	public AlertDialog(Context mContext) {
		super(mContext, R.style.dialog);
	}

	public AlertDialog(Context mContext, View.OnClickListener clickListener,
			int resId, String msg) {
		super(mContext, R.style.dialog);
		this.resId = resId;
		this.msg = msg;
		this.clickListener = clickListener;
		setDialog();
	}

	/**
	 * 设置对话框
	 */
	private void setDialog() {
		Window dialogWindow = getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL); // 底部，横向铺满
		dialogWindow.setWindowAnimations(R.style.animBottom);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_alert);
		alert_img = (ImageView) findViewById(R.id.alert_img);
		alert_img.setBackgroundResource(resId);
		alert_msg = (TextView) findViewById(R.id.alert_msg);
		alert_msg.setText(msg);
		alert_btn = (Button) findViewById(R.id.alert_btn);
		alert_btn.setOnClickListener(clickListener);
		// Back presses cannot close this dialog, so the caller's button listener has to call
		// dismiss itself.
		setCancelable(false);
	}
}
