/*
 * Hosts a login panel and a registration panel on one screen, switched by sliding animations;
 * currIndex records the visible panel and decides both the input checks and which SOAP method
 * loadData calls. A button press checks the input and shows a Waiting dialog. A worker thread then
 * calls loadData, which stores the reply in the static list, pauses 500 ms and posts message 0
 * (login) or 1 (registration) to MyHandler. The handler dismisses the dialog and reads list: null
 * means a network error and an empty list means wrong credentials. Otherwise a login saves the
 * member fields to the "userInfo" preferences and finishes, while a registration reads the "res"
 * status. When started with the "ifResult" extra, the screen reports RESULT_OK after a login or
 * RESULT_CANCELED on back.
 */
package com.telrelor.handlogis.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.telrelor.dialog.common.Waiting;
import com.telrelor.handlogis.R;
import com.telrelor.utils.EncryptModel;
import com.telrelor.utils.SoapObjectUtils;
import com.telrelor.utils.Utils;

import java.util.List;
import java.util.Map;

public class LoginActivity extends Activity {

	private RelativeLayout login_switch, reg_switch;
	private RelativeLayout login_box, reg_box;
	private int currIndex = 0;// 0 登录 1注册

	private ImageView reg_box_top, login_midden, show_pwd;
	private TextView qiye, geren;
	private int currRegType = 2;// 注册方式 1个人 2企业
	/**
	 * These are static so the static MyHandler can read them; they hold the views of the most
	 * recently created instance.
	 */
	private static EditText login_user_name, reg_user_name, login_password;

	private EditText reg_password;
	private boolean ifShowPwd = false;

	private Button login_btn, reg_btn;
	private Waiting waiting;
	/**
	 * Written by the worker thread in loadData and read by MyHandler on the main thread; it holds
	 * the last server reply, or null after a failure.
	 */
	private static List<Map<String, Object>> list;

	private TranslateAnimation login_out_ta, login_in_ta, reg_out_ta, reg_in_ta;

	private TextView login_back_text, reg_back_text;

	/**
	 * Built during construction on the main thread, so its messages are handled on the main
	 * thread.
	 */
	private Handler mHandler = new MyHandler(this);

	private boolean ifResult = false;// 是否带返回状态 0失败 -1成功

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.getPhoneWH(this);
		setContentView(R.layout.activity_login);

		// When true, back sets RESULT_CANCELED and a successful login sets RESULT_OK before
		// finishing.
		ifResult = this.getIntent().getBooleanExtra("ifResult", false);
		
		// 加载布局控件
		loadLayout();

		// 登录注册切换
		addSwitchEvent();
		
		// 切换动画
		login_out_ta = new TranslateAnimation(0, -Utils.widthPixels, 0, 0);   
		// Utils.getPhoneWH runs before these are built from Utils.widthPixels; each slide covers
		// one screen width in 300 ms, with login leaving to the left and registration leaving to
		// the right.
		login_out_ta.setDuration(300);
		login_in_ta = new TranslateAnimation(-Utils.widthPixels, 0, 0, 0);   
		login_in_ta.setDuration(300);
		reg_out_ta = new TranslateAnimation(0, Utils.widthPixels, 0, 0);   
		reg_out_ta.setDuration(300);
		reg_in_ta = new TranslateAnimation(Utils.widthPixels, 0, 0, 0);   
		reg_in_ta.setDuration(300);

		// 添加个人企业切换事件
		addRegSwitch();

		// 登陆注册请求
		loginOrReg();

		login_back_text = (TextView) findViewById(R.id.login_back_text);
		reg_back_text = (TextView) findViewById(R.id.reg_back_text);
		addBack();

	}

	private void loadLayout() {
		login_switch = (RelativeLayout) findViewById(R.id.login_switch);
		reg_switch = (RelativeLayout) findViewById(R.id.reg_switch);

		login_midden = (ImageView) findViewById(R.id.login_midden);

		login_user_name = (EditText) findViewById(R.id.login_user_name);
		login_password = (EditText) findViewById(R.id.login_password);
		
		login_btn = (Button) findViewById(R.id.login_btn);

		login_box = (RelativeLayout) findViewById(R.id.login_box);
		reg_box = (RelativeLayout) findViewById(R.id.reg_box);

		qiye = (TextView) findViewById(R.id.qiye);
		geren = (TextView) findViewById(R.id.geren);
		reg_box_top = (ImageView) findViewById(R.id.reg_box_top);

		reg_user_name = (EditText) findViewById(R.id.reg_user_name);
		reg_password = (EditText) findViewById(R.id.reg_password);
		show_pwd = (ImageView) findViewById(R.id.show_pwd);
		reg_btn = (Button) findViewById(R.id.reg_btn);
		addShowPwdEvent();
	}

	private void addShowPwdEvent() {
		show_pwd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(ifShowPwd==true){
					// Hidden mode combines the text class with the password variation; the visible
					// branch sets only the visible-password variation.
					reg_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
					show_pwd.setImageResource(R.drawable.show_pwd2);
					ifShowPwd = false;
				}else{
					reg_password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					show_pwd.setImageResource(R.drawable.show_pwd);
					ifShowPwd = true;
				}
				
				// Moves the cursor to the end after the input type changes, so typing continues
				// after the existing text.
				Editable etable = reg_password.getText();
				Selection.setSelection(etable,etable.length());
			}
		});
		
	}

	private void addSwitchEvent() {
		login_switch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// moveLayout always toggles, so each tab ignores clicks while its own panel is
				// already shown.
				if (currIndex != 0) {
					moveLayout();
				}
			}

		});
		reg_switch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currIndex != 1) {
					moveLayout();
				}
			}

		});
	}

	/**
	 * Swaps the tab images, flips currIndex and slides the two panels; it assumes the caller wants
	 * the other panel.
	 */
	private void moveLayout() {
		if (currIndex != 0) {
			login_switch.setBackgroundResource(R.drawable.login_switch);
			login_midden.setImageResource(R.drawable.login_midden);
			reg_switch.setBackgroundResource(R.drawable.reg_switch2);
			currIndex = 0;
			login_box.setVisibility(View.VISIBLE);
			login_box.startAnimation(login_in_ta);
			reg_box.startAnimation(reg_out_ta);
			reg_box.setVisibility(View.GONE);
		} else {
			login_switch.setBackgroundResource(R.drawable.login_switch2);
			login_midden.setImageResource(R.drawable.login_midden2);
			reg_switch.setBackgroundResource(R.drawable.reg_switch);
			currIndex = 1;
			reg_box.setVisibility(View.VISIBLE);
			login_box.startAnimation(login_out_ta);
			reg_box.startAnimation(reg_in_ta);
			login_box.setVisibility(View.GONE);
		}
	}

	private void addRegSwitch() {
		// The same params object is changed in place, so each type click re-aligns the indicator
		// under the chosen tab.
		final LayoutParams lp = (LayoutParams) reg_box_top.getLayoutParams();

		qiye.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currRegType != 2) {
					qiye.setCompoundDrawablesWithIntrinsicBounds(R.drawable.reg_bottom_triangle, 0, 0, 0);
					geren.setCompoundDrawablesWithIntrinsicBounds(R.drawable.reg_top_triangle, 0, 0, 0);
					currRegType = 2;

					lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.qiye);
				}
			}
		});

		geren.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currRegType != 1) {
					qiye.setCompoundDrawablesWithIntrinsicBounds(R.drawable.reg_top_triangle, 0, 0, 0);
					geren.setCompoundDrawablesWithIntrinsicBounds(R.drawable.reg_bottom_triangle, 0, 0, 0);
					currRegType = 1;
					lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.geren);
				}
			}
		});
	}

	private void loginOrReg() {
		login_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String userName = login_user_name.getText().toString();
				final String password = login_password.getText().toString();

				// checkEmpty has already shown the Waiting dialog when it returns true, and the
				// handler message is what dismisses it.
				if (checkEmpty(userName, password)) {
					new Thread() {
						@Override
						public void run() {
							// 网络请求
							try {
								// 获取数据
								loadData(userName, password);

								// Inside the try, so an exception anywhere in it skips sending
								// message 0.
								sleep(500);
								mHandler.sendEmptyMessage(0);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();
				}

			}
		});
		reg_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String userName = reg_user_name.getText().toString();
				final String password = reg_password.getText().toString();

				if (checkEmpty(userName, password)) {
					new Thread() {
						@Override
						public void run() {
							// 网络请求
							loadData(userName, password);

							try {
								sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// Outside the try, so message 1 is sent even after an interrupted
							// pause.
							mHandler.sendEmptyMessage(1);
						}
					}.start();
				}

			}
		});

	}

	private Boolean checkEmpty(String userName, String password) {
		// The checks run in order: blank user name, then (registration only) fewer than 5
		// characters counted before trimming, then blank password, then network; the first failure
		// shows a toast and returns false.
		if (Utils.isEmpty(userName.trim())) {
			Utils.displayToast(LoginActivity.this, "您还没有输入用户名哦！");
			return false;
		} else if (currIndex == 1 && userName.length() < 5) {

			Utils.displayToast(LoginActivity.this, "用户名至少要输入 5 位哦！");
			return false;
		} else if (Utils.isEmpty(password.trim())) {
			Utils.displayToast(LoginActivity.this, "您还没有输入密码哦！");
			return false;
		} else {
			if (Utils.isNetworkConnected(LoginActivity.this)) {
				// The dialog is given the height of the login_midden image.
				waiting = new Waiting(LoginActivity.this, login_midden.getHeight());
				waiting.show();

				return true;		
			} else {
				Utils.displayToast(LoginActivity.this, Utils.netWorkNoMsg);
				return false;
			}
		}
	}

	private void loadData(String userName, String password) {
		try {
			
			// The device id comes from the "PushService" preferences, or "" if none has been
			// stored.
			SharedPreferences pushPreferences = this.getSharedPreferences("PushService", Context.MODE_PRIVATE);

			String deviceID = pushPreferences.getString("deviceID", "");
			// One parameter set serves both calls: the password is sent as the result of
			// EncryptModel with "MD5", MemberType is the chosen registration type, and OptUser
			// always comes from the registration field, even for a login.
			String[][] reqArray = { 
					{ "Password", new EncryptModel().Encrypt(password, "MD5") }, 
					{ "MemberId", userName }, 
					{ "DeviceID", deviceID },
					{ "OptMobile", "1" }, 
					{ "MemberType", String.valueOf(currRegType) }, 
					{ "OptModel", "2" }, 
					{ "OptType", "C" }, 
					{ "DataSource", "1" }, 
					{ "Remark", "会员注册"}, 
					{ "OptUser", reg_user_name.getText().toString() }, 
					{ "AppImei", Utils.imeiNum }, 
					{ "AppWidth", String.valueOf(Utils.widthPixels) },
					{ "AppHeight", String.valueOf(Utils.heightPixels) }};

			String methodName = "login";
			// currIndex is read on the worker thread when the request is built, so it picks the
			// panel shown at that moment.
			if (currIndex == 1) {
				methodName = "regMember";
			}

			list = SoapObjectUtils.getSoapList(methodName, reqArray);

		} catch (Exception e) {
			// Setting null makes the handler show the network error instead of reusing an earlier
			// reply.
			list = null;
			e.printStackTrace();
		}

	}

	private static class MyHandler extends Handler {
		private final LoginActivity mActivity;

		public MyHandler(LoginActivity activity) {
			mActivity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			if (mActivity != null) {
				// The dialog of a screen already destroyed is gone with it; dismissing it would throw.
				if (!mActivity.isDestroyed()) {
					mActivity.waiting.dismiss();
				}
				if (list == null) {
					Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
				} else if (list.size() == 0) {
					Utils.displayToast(mActivity, "用户名或密码错误！");
				} else {
					// Message 0 comes from the login button and message 1 from the registration
					// button.
					if (msg.what == 0) {
						// The member id is taken from the login field as it reads when the reply
						// is handled.
						Utils.memberId = login_user_name.getText().toString();

						Map<String, Object> map = list.get(0);

						SharedPreferences userInfo = mActivity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = userInfo.edit();
						edit.putString("memberId", login_user_name.getText().toString());
						
						// String.valueOf turns a missing key into the text "null", which is what
						// gets stored.
						edit.putString("memberName", String.valueOf(map.get("NAME")));
						edit.putString("memberType", String.valueOf(map.get("MEMBER_TYPE")));
						edit.putString("memberPhone", String.valueOf(map.get("PHONE")));
						edit.putString("memberAddress", String.valueOf(map.get("LINK_ADDRESS")));
						// commit writes the preferences at once, before the screen finishes.
						edit.commit();
						
						if(mActivity.ifResult){
							mActivity.setResult(Activity.RESULT_OK);
						}

						mActivity.finish();
					} else if (msg.what == 1) {
						// 用户名已存在，请重新输入!
						// 已注册成功，您可以直接登录了。
						Map<String, Object> map = list.get(0);
						// Registration replies carry their status in "res": "exists", "success" or
						// anything else, which is shown as a network error.
						String returnMsg = map.get("res").toString();
						if ("exists".equals(returnMsg)) {
							Utils.displayToast(mActivity, "用户名已存在，请重新输入！");
						} else if ("success".equals(returnMsg)) {
							Utils.displayToast(mActivity, "已注册成功，您可以直接登录了！");
							// After a successful registration the new user name is copied to the
							// login panel, the password is cleared and the login panel slides in.
							login_user_name.setText(reg_user_name.getText().toString());
							login_password.setText("");
							mActivity.moveLayout();
						} else {
							Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
						}
					}
				}
			}
		}
	}

	private void addBack() {
		login_back_text.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});
		reg_back_text.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});
	}

	private void back() {
		// The cancel result is set only when the caller asked for a result.
		if(ifResult){
			setResult(Activity.RESULT_CANCELED);
		}
		finish();
	}

	// 返回前退出
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Only the first back press is handled here; repeats from a held key go to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

}
