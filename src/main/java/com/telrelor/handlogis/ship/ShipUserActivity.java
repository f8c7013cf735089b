/*
 * Lets the user fill in or pick a shipper's name, phone, area and address, then returns them to
 * the caller as the "userMap" extra with RESULT_OK, or RESULT_CANCELED on back. onCreate starts a
 * background read of saved shipper entries from the local DBManager store. The top-right button
 * instead fetches them through the SOAP call getCollect and, on success, saves them locally. Both
 * loads write the shared list field on a worker thread, then post a message to MyHandler, which
 * rebuilds the pick buttons on the main thread. Picking a saved entry returns it directly, while
 * the submit button first checks all four fields and copies the typed text into userMap.
 */
package com.telrelor.handlogis.ship;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrelor.db.DBManager;
import com.telrelor.dialog.common.Waiting;
import com.telrelor.dialog.home.ShipXianluDialog;
import com.telrelor.handlogis.R;
import com.telrelor.utils.SoapObjectUtils;
import com.telrelor.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 发货人信息页面
 * 
 */
public class ShipUserActivity extends Activity {
	/**
	 * Its measured height is passed to each Waiting dialog that a refresh opens.
	 */
	private RelativeLayout top;
	private ImageButton top_back, top_right;
	private RelativeLayout shipper_name_layout, shipper_phone_layout, shipper_address_layout, collect_user_layout,
			collect_users;
	private TextView shipper_name_text, shipper_phone_text, shipper_address_text;
	private ImageView shipper_name_img, shipper_phone_img, shipper_address_img;
	private EditText shipper_name, shipper_phone, shipper_address;
	private Button shipper_area_text, ship_user_submit;
	private LinearLayout temp_layout;
	private ShipXianluDialog shipXianluDialog;
	/**
	 * Shipper entry being edited: it starts as the "userMap" extra, is updated by the area dialog
	 * and checkData, or is replaced by a picked saved entry, and is what back(true) returns.
	 */
	private Map<String, Object> userMap;
	/**
	 * Horizontal padding in pixels for each saved-entry button, read from the text_bg_shape
	 * dimension.
	 */
	private int textBgPadding;
	private DBManager dbMgr;
	/**
	 * Rows from the latest load, written by the worker thread in loadData and read on the main
	 * thread by MyHandler and addCollectUsers; set to null when a load throws.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Nothing here changes these, so every load passes 0 and 10, both to the server as
	 * StartNum/EndNum and to the local query.
	 */
	private int page = 0, pageNum = 10;
	/**
	 * The same value keys the server query, the local query and the local refresh, so both stores
	 * are read and written under one category.
	 */
	private String collectType = "4";
	private Waiting waiting;

	private Handler mHandler = new MyHandler(this);
	/**
	 * MyHandler shows the "no shipper" toast and saves to the store only for WHAT_DID_REFRESH,
	 * which follows a server fetch; WHAT_DID_LOAD_DATA follows a local read.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0, WHAT_DID_REFRESH = 1;

	/**
	 * A null list means the load threw, and the network message is shown even for a local failure.
	 * An empty list clears the rows shown and is reported only after a refresh. A non-empty
	 * refresh result is also written to the local store under collectType.
	 */
	private static class MyHandler extends Handler {
		private final ShipUserActivity mActivity;

		public MyHandler(ShipUserActivity activity) {
			mActivity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			if (mActivity != null) {
				// Only a refresh creates waiting, so after the startup load it is still null.
				if (mActivity.waiting != null && mActivity.waiting.isShowing()) {
					mActivity.waiting.dismiss();
				}
				if (null == mActivity.list) {
					Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
				} else if (mActivity.list.size() == 0) {
					mActivity.addCollectUsers();
					if (msg.what == WHAT_DID_REFRESH) {
						Utils.displayToast(mActivity, R.string.no_shipper_msg);
					}
				} else {
					mActivity.addCollectUsers();
					if (msg.what == WHAT_DID_REFRESH) {
						mActivity.dbMgr.refresh(mActivity.list, mActivity.collectType, true);
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ship_user);

		((TextView) findViewById(R.id.main_title)).setText("发货人信息");
		top = (RelativeLayout) findViewById(R.id.top);
		top_back = (ImageButton) findViewById(R.id.top_back);
		top_back.setVisibility(View.VISIBLE);
		top_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Leaves with RESULT_CANCELED, discarding any edits.
				back(false);
			}
		});
		top_right = (ImageButton) findViewById(R.id.top_right);
		top_right.setVisibility(View.VISIBLE);
		top_right.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Fetches from the server; the rows from the local read are replaced when the
				// reply is handled.
				loadData(true);
			}
		});

		collect_user_layout = (RelativeLayout) findViewById(R.id.collect_user_layout);
		collect_users = (RelativeLayout) findViewById(R.id.collect_users);
		textBgPadding = (int) getResources().getDimension(R.dimen.text_bg_shape);
		dbMgr = new DBManager(this);
		// The local read runs on a worker thread, so its rows appear only once MyHandler handles
		// the message, while the form below is built in the meantime.
		loadData(false);
		addUserLayout();

		// clickListener copies the city chosen in the dialog into userMap, so the dialog must
		// exist before any tap on the area button.
		shipXianluDialog = new ShipXianluDialog(this, clickListener);
		// Fills the views bound by addUserLayout, so it must come after it.
		addUserData();

		ship_user_submit = (Button) findViewById(R.id.ship_user_submit);
		ship_user_submit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				checkData();
			}
		});
	}

	/**
	 * With ifRefresh false, reads the local store. With true, it first checks connectivity and, if
	 * offline, returns with a toast without touching list; otherwise it shows a Waiting dialog
	 * that MyHandler later dismisses. In both cases the worker thread assigns list, null on any
	 * exception, and then sends the matching message.
	 */
	private void loadData(final boolean ifRefresh) {
		if (ifRefresh) {
			if (!Utils.isNetworkConnected(this)) {
				Utils.displayToast(this, Utils.netWorkNoMsg);
				return;
			}
			waiting = new Waiting(this, top.getHeight());
			waiting.show();
		}
		new Thread(new Runnable() {
			public void run() {
				if (ifRefresh) {
					try {
						// Name/value pairs for getCollect; with page 0 and pageNum 10 this sends
						// StartNum "0" and EndNum "10".
						String[][] reqArray = {
								{ "MemberId", Utils.getMemberId(ShipUserActivity.this) },
								{ "CollectType", collectType }, { "StartNum", String.valueOf(page) },
								{ "EndNum", String.valueOf(pageNum) } };
						list = SoapObjectUtils.getSoapList("getCollect", reqArray);
					} catch (Exception e) {
						e.printStackTrace();
						list = null;
					}
					mHandler.sendEmptyMessage(WHAT_DID_REFRESH);
				} else {
					try {
						list = dbMgr.getCollect(new String[] { Utils.getMemberId(ShipUserActivity.this) }, collectType,
								page, pageNum);
					} catch (Exception e) {
						e.printStackTrace();
						list = null;
					}
					mHandler.sendEmptyMessage(WHAT_DID_LOAD_DATA);
				}
			}
		}).start();
	}

	/**
	 * Rebuilds the saved-entry buttons from list and hides the whole section when it is empty. Its
	 * only caller, MyHandler, has already ruled out a null list. Buttons are stacked in a
	 * RelativeLayout: button i gets id i+1 and, for i > 0, sits BELOW id i with a 4 px top margin,
	 * so three rows get ids 1, 2 and 3 stacked in list order.
	 */
	private void addCollectUsers() {
		collect_users.removeAllViews();
		if (list.size() == 0) {
			collect_user_layout.setVisibility(View.GONE);
		} else {
			collect_user_layout.setVisibility(View.VISIBLE);
			int splitLen = 4;
			// The rows read back from the list they were drawn from; a later load may replace list.
			final List<Map<String, Object>> shown = list;
			for (int i = 0; i < list.size(); i++) {
				Button tv = new Button(this);
				RelativeLayout.LayoutParams tvp = createLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				Map<String, Object> map = list.get(i);
				// The area description and address are joined with no space between them, and a
				// missing key shows as "null".
				String textName = map.get("SHIPPER_NAME") + " " + map.get("SHIPPER_PHONE") + " "
						+ map.get("SHIPPER_AREA_DESC") + map.get("SHIPPER_ADDRESS");
				// Ids start at 1 because an anchor of 0 in a RelativeLayout rule means no anchor.
				tv.setId(i + 1);
				tv.setBackgroundResource(R.drawable.text_bg_share_select);
				tv.setText(textName);
				tv.setTextColor(Color.WHITE);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				tv.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
				tv.setSingleLine(true);
				tv.setPadding(textBgPadding, 8, textBgPadding, 8);
				tv.setGravity(Gravity.CENTER);
				// The tag holds the list index, which the click handler parses back to pick the
				// row from shown.
				tv.setTag(i);
				if (i > 0) {
					tvp.topMargin = splitLen;
					tvp.addRule(RelativeLayout.BELOW, i);
				}
				collect_users.addView(tv, tvp);
				tv.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						userMap = shown.get(Integer.parseInt(String.valueOf(v.getTag())));
						back(true);
					}
				});
			}
		}
	}

	/**
	 * Binds the three text rows: tapping a row focuses its field and opens the keyboard, and focus
	 * changes restyle the row. The area button first moves focus to temp_layout, so the field
	 * being edited blurs and is restyled before the city dialog opens.
	 */
	private void addUserLayout() {
		shipper_name_layout = (RelativeLayout) findViewById(R.id.shipper_name_layout);
		shipper_name_text = (TextView) findViewById(R.id.shipper_name_text);
		shipper_name_img = (ImageView) findViewById(R.id.shipper_name_img);
		shipper_name = (EditText) findViewById(R.id.shipper_name);
		shipper_name_layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				editImgClick(shipper_name);
			}
		});
		shipper_name.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				updateUserLayout(shipper_name_img, shipper_name_layout, shipper_name_text, shipper_name, false,
						hasFocus);
			}
		});
		shipper_phone_layout = (RelativeLayout) findViewById(R.id.shipper_phone_layout);
		shipper_phone_text = (TextView) findViewById(R.id.shipper_phone_text);
		shipper_phone_img = (ImageView) findViewById(R.id.shipper_phone_img);
		shipper_phone = (EditText) findViewById(R.id.shipper_phone);
		shipper_phone_layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				editImgClick(shipper_phone);
			}
		});
		shipper_phone.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				updateUserLayout(shipper_phone_img, shipper_phone_layout, shipper_phone_text, shipper_phone, false,
						hasFocus);
			}
		});
		shipper_address_layout = (RelativeLayout) findViewById(R.id.shipper_address_layout);
		shipper_address_text = (TextView) findViewById(R.id.shipper_address_text);
		shipper_address_img = (ImageView) findViewById(R.id.shipper_address_img);
		shipper_address = (EditText) findViewById(R.id.shipper_address);
		shipper_address_layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				editImgClick(shipper_address);
			}
		});
		shipper_address.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				updateUserLayout(shipper_address_img, shipper_address_layout, shipper_address_text, shipper_address,
						true, hasFocus);
			}
		});
		temp_layout = (LinearLayout) findViewById(R.id.temp_layout);
		shipper_area_text = (Button) findViewById(R.id.shipper_area_text);
		shipper_area_text.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				temp_layout.requestFocus();
				temp_layout.setFocusableInTouchMode(true);
				selectArea();
			}
		});
	}

	private void editImgClick(EditText et) {
		// Focus comes first so that showSoftInput targets the field that now holds it.
		et.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(et, 0);
	}

	/**
	 * On focus: highlighted background, hidden hint image and white text. On blur: plain
	 * background, and an empty field shows its image again while a filled one turns to
	 * order_color. The label always returns to order_color on blur.
	 */
	private void updateUserLayout(ImageView v, RelativeLayout rl, TextView tv, EditText et, boolean ifLast,
			boolean hasFocus) {
		if (hasFocus) {
			if (ifLast) {
				rl.setBackgroundResource(R.drawable.bottom_shape_white3);
			} else {
				rl.setBackgroundResource(R.drawable.white_def3);
			}
			v.setVisibility(View.INVISIBLE);
			et.setTextColor(Color.WHITE);
			tv.setTextColor(Color.WHITE);
		} else {
			if (ifLast) {
				rl.setBackgroundResource(R.drawable.bottom_shape_white);
			} else {
				rl.setBackgroundResource(R.drawable.white_def);
			}
			if (Utils.isEmpty(et.getText().toString())) {
				v.setVisibility(View.VISIBLE);
			} else {
				et.setTextColor(getResources().getColor(R.color.order_color));
			}
			tv.setTextColor(getResources().getColor(R.color.order_color));
		}
	}

	private void addUserData() {
		// addUser and later steps read userMap without a null check, so the caller must supply
		// this extra.
		userMap = (Map<String, Object>) getIntent().getSerializableExtra("userMap");
		addUser();
	}

	private void addUser() {
		// String.valueOf turns a missing key into the text "null" before the emptiness check.
		String temp = String.valueOf(userMap.get("SHIPPER_NAME"));
		if (Utils.isNotEmpty(temp)) {
			shipper_name_img.setVisibility(View.INVISIBLE);
			shipper_name.setVisibility(View.VISIBLE);
			shipper_name.setText(temp);
		}
		temp = String.valueOf(userMap.get("SHIPPER_PHONE"));
		if (Utils.isNotEmpty(temp)) {
			shipper_phone_img.setVisibility(View.INVISIBLE);
			shipper_phone.setVisibility(View.VISIBLE);
			shipper_phone.setText(temp);
		}
		temp = String.valueOf(userMap.get("SHIPPER_AREA_DESC"));
		if (Utils.isNotEmpty(temp)) {
			// Only the description is shown, while the area id stays in userMap as SHIPPER_AREA.
			shipper_area_text.setText(temp);
		}
		temp = String.valueOf(userMap.get("SHIPPER_ADDRESS"));
		if (Utils.isNotEmpty(temp)) {
			shipper_address_img.setVisibility(View.INVISIBLE);
			shipper_address.setVisibility(View.VISIBLE);
			shipper_address.setText(temp);
		}
	}

	private RelativeLayout.LayoutParams createLayoutParams(int width, int height) {
		return new RelativeLayout.LayoutParams(width, height);
	}

	private void selectArea() {
		// Passes the current area id as text, "null" if none is set, before showing the dialog.
		shipXianluDialog.refresh(String.valueOf(userMap.get("SHIPPER_AREA")));
		shipXianluDialog.show();
	}

	/**
	 * Given to ShipXianluDialog. It reads the chosen city through getData and stores its id as
	 * SHIPPER_AREA and its name as SHIPPER_AREA_DESC, so checkData can see the area and the button
	 * shows the name.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		public void onClick(View v) {
			Map<String, String> returnMap = shipXianluDialog.getData();
			userMap.put("SHIPPER_AREA", returnMap.get("cityId"));
			userMap.put("SHIPPER_AREA_DESC", returnMap.get("cityName"));
			shipper_area_text.setText(returnMap.get("cityName"));
			shipXianluDialog.dismiss();
		};
	};

	/**
	 * Checks name, phone, area and address in that order and toasts only the first one missing.
	 * The area is checked in userMap, not on the button, so it passes only when a value was set by
	 * the caller or the dialog. The three typed fields are copied into userMap only when every
	 * check passes; the area keys are already there.
	 */
	private void checkData() {
		if (Utils.isEmpty(shipper_name.getText().toString())) {
			Utils.displayToast(this, R.string.shipper_name_no);
		} else if (Utils.isEmpty(shipper_phone.getText().toString())) {
			Utils.displayToast(this, R.string.shipper_phone_no);
		} else if (Utils.isEmpty(String.valueOf(userMap.get("SHIPPER_AREA")))) {
			Utils.displayToast(this, R.string.shipper_area_no);
		} else if (Utils.isEmpty(shipper_address.getText().toString())) {
			Utils.displayToast(this, R.string.shipper_address_no);
		} else {
			userMap.put("SHIPPER_NAME", shipper_name.getText().toString());
			userMap.put("SHIPPER_PHONE", shipper_phone.getText().toString());
			userMap.put("SHIPPER_ADDRESS", shipper_address.getText().toString());
			back(true);
		}
	}

	private void back(boolean ifSubmit) {
		if (ifSubmit) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("userMap", (Serializable) userMap);
			setResult(Activity.RESULT_OK, resultIntent);
		} else {
			setResult(Activity.RESULT_CANCELED);
		}
		// The database is closed here before finishing, and onDestroy closes it again afterwards.
		dbMgr.closeDB();
		this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbMgr.closeDB();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, with a repeat count of 0, is handled here and cancels the
		// screen; held-key repeats and other keys get the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			back(false);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
