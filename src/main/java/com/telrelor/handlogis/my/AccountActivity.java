/*
 * Lets the user edit the account's name or company, phone and address, each prefilled from the
 * "userInfo" SharedPreferences. Each row restyles itself on focus through updateUserLayout, and a
 * tap anywhere on the row focuses its field and opens the keyboard. Saving asks first through
 * ConfirmDialog, whose confirm button runs updateData; that sends the fields to the SOAP
 * "updateMember" call on a worker thread and posts the result list to MyHandler. The handler
 * writes the edited values back to SharedPreferences only when the first row's "res" is "success".
 * After the first layout pass, addTopImg fills the header strip with circle images fitted to its
 * width.
 */
package com.telrelor.handlogis.my;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrelor.dialog.common.ConfirmDialog;
import com.telrelor.dialog.common.Waiting;
import com.telrelor.handlogis.R;
import com.telrelor.utils.SoapObjectUtils;
import com.telrelor.utils.Utils;

import java.util.List;
import java.util.Map;

public class AccountActivity extends Activity {

	private RelativeLayout top;
	private ImageButton top_back;

	private LinearLayout account_top_layout;
	private ImageView top_circle;

	private ImageView member_name_img, member_phone_img, member_address_img;
	private RelativeLayout member_name_layout, member_phone_layout, member_address_layout;
	private TextView member_id_name, member_name_text, member_phone_text, member_address_text;
	private EditText member_name, member_phone, member_address;
	private Button account_submit;

	private SharedPreferences userInfo;

	/**
	 * Read once in addLayout. "1", which is also the default, makes the first field the member
	 * name; any other value makes it the company name, both for its label and for which request
	 * field is filled.
	 */
	private String memberType;
	
	private ConfirmDialog confirmDialog;

	// 加载水滴
	private Waiting waiting;

	private Handler mHandler = new MyHandler(this);

	private static class MyHandler extends Handler {
		private final AccountActivity mActivity;

		public MyHandler(AccountActivity activity) {
			mActivity = activity;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			AccountActivity activity = mActivity;
			if (activity != null) {
				// The dialog of a screen already destroyed is gone with it; dismissing it would throw.
				if (activity.waiting != null && activity.waiting.isShowing() && !activity.isDestroyed()) {
					activity.waiting.dismiss();
				}
				// A null obj means the request threw. An empty list, or any "res" other than
				// "success", also ends in the network-error toast.
				if (msg.obj != null) {
					List<Map<String, Object>> list = (List<Map<String, Object>>) msg.obj;
					if (list.size() > 0) {
						String returnMsg = list.get(0).get("res").toString();
						if ("success".equals(returnMsg)) {
							// 如果更新账户信息成功，修改SharedPreferences
							SharedPreferences userInfo = activity.getSharedPreferences("userInfo", MODE_PRIVATE);
							SharedPreferences.Editor edit = userInfo.edit();
							edit.putString("memberName", activity.member_name.getText().toString());
							edit.putString("memberPhone", activity.member_phone.getText().toString());
							edit.putString("memberAddress", activity.member_address.getText().toString());
							edit.commit();
							Utils.displayToast(mActivity, "帐号资料编辑成功！");
						} else {
							Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
						}
					} else {
						Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
					}
				} else {
					Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_account);
		((TextView) findViewById(R.id.main_title)).setText("账户资料");

		top = (RelativeLayout) findViewById(R.id.top);
		top_back = (ImageButton) findViewById(R.id.top_back);
		top_back.setVisibility(View.VISIBLE);
		top_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});

		// Must be loaded before addLayout, which reads every initial value from it.
		userInfo = getSharedPreferences("userInfo", MODE_PRIVATE);

		addLayout();

		// One listener serves every button of the dialog; only the confirm button goes on to
		// updateData.
		confirmDialog = new ConfirmDialog(this, clickListener, R.drawable.msg_warn_big2, "确定要保存当前信息？");

		account_submit = (Button) findViewById(R.id.account_submit);
		account_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDialog.show();
			}
		});
	}

	/**
	 * 页面载入时，给图片平分上色块
	 */
	private void addLayout() {
		account_top_layout = (LinearLayout) findViewById(R.id.account_top_layout);
		top_circle = (ImageView) findViewById(R.id.top_circle);
		// 获取组件宽度
		ViewTreeObserver viewTreeObserver = top_circle.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				top_circle.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				addTopImg(account_top_layout.getWidth(), top_circle.getWidth());
			}
		});

		member_id_name = (TextView) findViewById(R.id.member_id_name);
		// Shows the stored memberId, or an empty label if none was saved.
		member_id_name.setText(userInfo.getString("memberId", ""));

		member_name_layout = (RelativeLayout) findViewById(R.id.member_name_layout);
		member_name_text = (TextView) findViewById(R.id.member_name_text);
		member_name_img = (ImageView) findViewById(R.id.member_name_img);
		member_name = (EditText) findViewById(R.id.member_name);
		memberType = userInfo.getString("memberType", "1");
		if ("1".equals(memberType)) {
			member_name_text.setText(R.string.member_name_text1);
		} else {
			member_name_text.setText(R.string.member_name_text2);
		}
		String memberName = userInfo.getString("memberName", "");
		// A stored value hides the row's placeholder image and fills the field; an empty one
		// leaves the image showing. The phone and address rows below follow the same rule.
		if (Utils.isNotEmpty(memberName)) {
			member_name_img.setVisibility(View.INVISIBLE);
			member_name.setText(memberName);
		}
		member_name_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editImgClick(member_name);
			}
		});
		member_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// false marks a row that is not the bottom one, so the white_def backgrounds are
				// used.
				updateUserLayout(member_name_img, member_name_layout, member_name_text, member_name, false, hasFocus);
			}
		});

		member_phone_layout = (RelativeLayout) findViewById(R.id.member_phone_layout);
		member_phone_text = (TextView) findViewById(R.id.member_phone_text);
		member_phone_img = (ImageView) findViewById(R.id.member_phone_img);
		member_phone = (EditText) findViewById(R.id.member_phone);
		String memberPhone = userInfo.getString("memberPhone", "");
		if (Utils.isNotEmpty(memberPhone)) {
			member_phone_img.setVisibility(View.INVISIBLE);
			member_phone.setText(memberPhone);
		}
		member_phone_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editImgClick(member_phone);
			}
		});
		member_phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateUserLayout(member_phone_img, member_phone_layout, member_phone_text, member_phone, false,
						hasFocus);
			}
		});

		member_address_layout = (RelativeLayout) findViewById(R.id.member_address_layout);
		member_address_text = (TextView) findViewById(R.id.member_address_text);
		member_address_img = (ImageView) findViewById(R.id.member_address_img);
		member_address = (EditText) findViewById(R.id.member_address);
		String memberAddress = userInfo.getString("memberAddress", "");
		if (Utils.isNotEmpty(memberAddress)) {
			member_address_img.setVisibility(View.INVISIBLE);
			member_address.setText(memberAddress);
		}
		member_address_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editImgClick(member_address);
			}
		});
		member_address.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// true marks the address as the last row, so it uses the bottom_shape_white
				// backgrounds instead.
				updateUserLayout(member_address_img, member_address_layout, member_address_text, member_address, true,
						hasFocus);
			}
		});
	}

	private void editImgClick(EditText et) {
		// 点击图片或者图片后面的空白区域，也将焦点放在EditText上，并打开软键盘
		et.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(et, 0);
	}

	/**
	 * 获取焦点时，改变edittext样式
	 * 
	 * @param v
	 *            当前改变图标
	 * @param rl
	 *            当前改变布局
	 * @param tv
	 *            当前改变字体
	 * @param et
	 *            当前改变编辑框
	 * @param ifLast
	 *            是否最后一个值
	 * @param hasFocus
	 *            正常获取焦点
	 */
	private void updateUserLayout(ImageView v, RelativeLayout rl, TextView tv, EditText et, boolean ifLast,
			boolean hasFocus) {
		// On gaining focus the row takes the variant background ending in 3, hides its icon and
		// turns both texts white. On losing focus the plain background returns and the label is
		// recoloured.
		if (hasFocus) {
			if (ifLast) {
				rl.setBackgroundResource(R.drawable.bottom_shape_white3);
			} else {
				rl.setBackgroundResource(R.drawable.white_def3);
			}
			v.setVisibility(View.INVISIBLE);
			et.setTextColor(0xFFFFFFFF);
			tv.setTextColor(0xFFFFFFFF);
		} else {
			if (ifLast) {
				rl.setBackgroundResource(R.drawable.bottom_shape_white);
			} else {
				rl.setBackgroundResource(R.drawable.white_def);
			}
			// An empty field shows its icon again. A filled field keeps the icon hidden and its
			// text gets order_color.
			if (Utils.isEmpty(et.getText().toString())) {
				v.setVisibility(View.VISIBLE);
			} else {
				et.setTextColor(getResources().getColor(R.color.order_color));
			}
			tv.setTextColor(getResources().getColor(R.color.order_color));
		}
	}

	private void addTopImg(float layoutWidth, int imgW) {
		ImageView iv;
		LinearLayout.LayoutParams ivp;

		int splitW = 20;

		// 判断整个布局能放下该图片多少个，最后一个不按图片算
		int stepNum = (int) Math.floor((layoutWidth - splitW) / (splitW + imgW)) - 1;

		for (int i = 0; i < stepNum; i++) {
			iv = new ImageView(this);
			ivp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			iv.setBackgroundResource(R.drawable.top_circle);

			// Each added circle starts splitW pixels after the previous view in the strip.
			ivp.leftMargin = splitW;

			account_top_layout.addView(iv, ivp);
		}
	}

	private void updateData() {
		// When offline, nothing is sent and no waiting overlay appears.
		if (Utils.isNetworkConnected(AccountActivity.this)) {
			waiting = new Waiting(AccountActivity.this, top.getHeight());
			waiting.show();
		} else {
			Utils.displayToast(this, Utils.netWorkNoMsg);
			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The message is obtained before the request, so the same object carries either
				// the result list or null back to the handler.
				Message msg = mHandler.obtainMessage(0);
				try {
					// Exactly one of these two is filled, chosen by memberType; the other is sent
					// as an empty string.
					String memberName = "", memberCompany = "";
					if ("1".equals(memberType)) {
						memberName = member_name.getText().toString();
					} else {
						memberCompany = member_name.getText().toString();
					}
					// Name and value pairs for the request. The member id comes from Utils, not
					// from the screen.
					String[][] reqArray = { { "MemberName", memberName },
							{ "MemberId", Utils.getMemberId(AccountActivity.this) },
							{ "MemberCompany", memberCompany }, { "MemberPhone", member_phone.getText().toString() },
							{ "MemberAddress", member_address.getText().toString() } };
					msg.obj = SoapObjectUtils.getSoapList("updateMember", reqArray);
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = null;
				}
				msg.sendToTarget();
			}
		}).start();
	}

	private void back() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a back press is handled, so a held key does not finish the
		// screen twice.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private android.view.View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The dialog closes for any button before the id is checked.
			confirmDialog.dismiss();
			switch(v.getId()){
			case R.id.confirm_ensure_btn:
				updateData();
				break;
			}
		}
	};
}
