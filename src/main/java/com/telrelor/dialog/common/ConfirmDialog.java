/*
 * Shows a confirm dialog anchored to the bottom, with an image, a message, and cancel and confirm
 * buttons. The four-argument constructor stores the values and sets the window gravity and
 * animation, and onCreate inflates the layout and applies them. Both buttons share one listener
 * supplied by the caller.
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

public class ConfirmDialog extends Dialog {
	private View.OnClickListener clickListener;
	private int resId;
	private String msg;
	private Button cancel_btn, ensure_btn;
	private ImageView confirm_img;
	private TextView confirm_msg;

	/**
	 * Only the context is set here: the fields keep their defaults and no bottom placement is
	 * applied.
	 */
	public ConfirmDialog(Context mContext) {
		super(mContext, R.style.dialog);
	}

	public ConfirmDialog(Context mContext, View.OnClickListener clickListener,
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
		setContentView(R.layout.dialog_confirm);
		confirm_img = (ImageView) findViewById(R.id.confirm_img);
		confirm_img.setBackgroundResource(resId);
		confirm_msg = (TextView) findViewById(R.id.confirm_msg);
		confirm_msg.setText(msg);
		cancel_btn = (Button) findViewById(R.id.confirm_cancel_btn);
		ensure_btn = (Button) findViewById(R.id.confirm_ensure_btn);
		// Both buttons get the same listener, so it must tell them apart by the clicked view's id.
		// Neither click dismisses the dialog from this class.
		cancel_btn.setOnClickListener(clickListener);
		ensure_btn.setOnClickListener(clickListener);
		// Unlike AlertDialog, a tap outside the window closes this one.
		setCanceledOnTouchOutside(true);
	}

}
