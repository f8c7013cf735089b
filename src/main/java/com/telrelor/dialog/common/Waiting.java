/*
 * Loading banner anchored to the top, showing a message followed by a cycling dot suffix. A
 * background thread picks the suffix every 500 ms and signals mHandler, which writes the text on
 * the handler's thread. dismiss sets the flag that ends the loop.
 */
package com.telrelor.dialog.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.telrelor.handlogis.R;
import com.telrelor.utils.Utils;

public class Waiting extends Dialog {
	/**
	 * This field is static, so every Waiting instance reads and writes the same suffix, and it
	 * keeps its last value after a dialog closes.
	 */
	private static String dots = "";
	private TextView wait_text;

	private String wait_msg = "正在加载 请稍后";

	/** Set by dismiss(), so the dots thread started in onCreate ends. */
	private volatile boolean dismissed = false;

	/**
	 * Created during construction, so it binds to the Looper of the constructing thread; build the
	 * dialog on the UI thread so the text updates run there.
	 */
	private Handler mHandler = new MyHandler(this);

	private static class MyHandler extends Handler {
		private final Waiting mWaiting;

		public MyHandler(Waiting waiting) {
			mWaiting = waiting;
		}

		@Override
		public void handleMessage(Message msg) {
			if (mWaiting != null) {
				mWaiting.wait_text.setText(mWaiting.wait_msg + dots);
			}
		}
	}

	public Waiting(Context context, int y) {
		super(context, R.style.dialog);
		setWaiting(y);
	}

	public Waiting(Context context, String wait_msg, int y) {
		super(context, R.style.dialog);
		this.wait_msg = wait_msg;
		setWaiting(y);
	}

	/**
	 * With TOP gravity, lp.y is the offset in pixels down from the top edge of the window.
	 */
	private void setWaiting(int y) {
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL); // 顶部，横向铺满
		lp.y = y; // 不同界面高度会不同
		dialogWindow.setAttributes(lp);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_waiting);
		wait_text = (TextView) findViewById(R.id.wait_text);
		wait_text.setText(wait_msg);

		// Every 500 ms this thread picks the next suffix and posts it. It reads the current text
		// to step " ." to " . ." to " . . ." and back to " .", until the dialog is dismissed.
		new Thread() {
			@Override
			public void run() {
				try {
					while (!dismissed) {
						if (Utils.isEmpty(dots)) {
							dots = " .";
						} else if (wait_text.getText().toString()
								.equals(wait_msg + " .")) {
							dots = " . .";
						} else if (wait_text.getText().toString()
								.equals(wait_msg + " . .")) {
							dots = " . . .";
						} else if (wait_text.getText().toString()
								.equals(wait_msg + " . . .")) {
							dots = " .";
						}
						// The flag is checked only before this sleep, so one more message can
						// still be posted after dismiss.
						sleep(500);
						mHandler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	@Override
	public void dismiss() {
		dismissed = true;
		super.dismiss();
	}
}
