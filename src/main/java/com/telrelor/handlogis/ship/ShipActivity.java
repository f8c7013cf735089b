/*
 * Screen for building a shipping order: the user picks goods, a xianlu (start and end station) and
 * a shipper in three child screens, types a remark of up to 140 characters, then saves or submits.
 * The goods list and the line and shipper maps are the shared state. Touching a row opens the
 * matching child screen with the current value, onActivityResult replaces that value, and
 * addGoods, addLines or addUsers redraws its tags. When started with a shipMap extra, the same
 * state is first rebuilt from a stored order and drawn in the first layout pass. Submitting runs a
 * SOAP call on a worker thread, and MyHandler, on the main thread, records the order and the
 * picked values through DBManager and shows the result.
 */
package com.telrelor.handlogis.ship;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telrelor.db.DBManager;
import com.telrelor.dialog.common.AlertDialog;
import com.telrelor.dialog.common.ConfirmDialog;
import com.telrelor.dialog.common.ListViewDialog;
import com.telrelor.dialog.common.Waiting;
import com.telrelor.handlogis.R;
import com.telrelor.utils.SoapObjectUtils;
import com.telrelor.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShipActivity extends Activity {

	/**
	 * Maximum remark length. The counter shows num minus the current length, and a remark longer
	 * than this blocks submission in checkData.
	 */
	private int num = 140;
	/**
	 * True while the remark is longer than num. afterTextChanged sets and clears it only when the
	 * limit is crossed, and dialogData, getDialogVal and checkData read it.
	 */
	private boolean ifExceed = false;
	private EditText ship_remark;
	/**
	 * Menu labels used while within the limit; in getDialogVal index 0 clears the remark and index
	 * 1 does nothing.
	 */
	private String[] noExceed = { "清空文字", "取消" };
	/**
	 * Menu labels used once the limit is exceeded; index 0 trims the remark to num characters,
	 * index 1 clears it and index 2 does nothing.
	 */
	private String[] yesExceed = { "清空超出限制文字", "清空文字", "取消" };
	/**
	 * Backing list for the ListViewDialog; dialogData replaces it with a new list whenever the
	 * option count changes.
	 */
	private List<Map<String, Object>> dialogList = new ArrayList<Map<String, Object>>();
	private ListViewDialog dialog;
	private RelativeLayout ship_goods;
	/**
	 * One map per goods item, with keys such as GoodName, GoodNum, GoodWeight, GoodTiji, GoodPack
	 * and GoodDesc. GoodDesc is both the tag text and the text joined into the stored order.
	 */
	private List<Map<String, String>> goodList = new ArrayList<Map<String, String>>();
	/**
	 * Container width and goods row height, captured in the first layout pass. Until then they are
	 * zero, which is why the sections are first drawn from that pass.
	 */
	private int ship_goods_w;
	private int good_layout_h;
	/**
	 * Gap in pixels between neighbouring tags, used as a margin and also added to the running row
	 * width in addGoods.
	 */
	private int splitLen = 4;
	/**
	 * Picked start and end stations. An empty map means none was chosen, and checkData rejects
	 * that.
	 */
	private Map<String, Object> lineMap = new HashMap<String, Object>();
	/**
	 * Picked shipper; an empty map means none was chosen.
	 */
	private Map<String, Object> userMap = new HashMap<String, Object>();
	/**
	 * Icon last highlighted on ACTION_DOWN, kept so the scroll view can reset it when it takes
	 * over the gesture.
	 */
	private ImageView currImg;
	private ImageView good_img;
	private ImageView xianlu_img;
	private ImageView user_img;
	private RelativeLayout good_layout;
	private RelativeLayout xianlu_layout;
	private RelativeLayout user_layout;
	private TextView good_desc;
	private TextView xianlu_desc;
	private TextView user_desc;
	private RelativeLayout top;
	private ScrollView ship_scroll;
	private LinearLayout ship_xianlus;
	private RelativeLayout ship_user;
	private ImageButton top_back;
	private Button ship_submit;
	private ConfirmDialog confirmDialog;
	private ConfirmDialog saveConfirmDialog;
	private AlertDialog alertDialog;
	private Waiting waiting;
	/**
	 * Request codes told apart in onActivityResult; each one belongs to one child screen and one
	 * piece of state.
	 */
	private static final int REQUEST_FAHUO = 0;
	private static final int REQUEST_XIANLU = 1;
	private static final int REQUEST_USER = 2;
	/**
	 * Horizontal padding of every tag, in pixels from a dimension resource.
	 */
	private int textBgPadding;
	/**
	 * Smallest space that must remain on the current row for addGoods to place the next tag beside
	 * the previous one: two paddings plus 30.
	 */
	private int exceedWidth;
	/**
	 * Anchor whose top margin addGoods sets; the goods icon is aligned to its bottom.
	 */
	private View temp_view;
	private DBManager dbMgr;
	private TextView ship_remark_msg;
	/**
	 * Non-empty when an existing order is being edited. Then back(true) exits without the save
	 * prompt, and alertListener returns the value to the caller.
	 */
	private String updatePostion = null;
	/**
	 * Code of the order being edited, sent as OrderCode; it stays empty for a new order.
	 */
	private String updateOrderCode = "";

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ship);

		// 获取屏幕信息
		Utils.getPhoneWH(this);

		// 设置主标题
		((TextView) findViewById(R.id.main_title)).setText("我要发货");

		// 设置返回键
		top_back = (ImageButton) findViewById(R.id.top_back);
		top_back.setVisibility(View.VISIBLE);
		top_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				back(true);
			}
		});

		top = (RelativeLayout) findViewById(R.id.top);

		// Built before addRemarkLayout because the counter's click listener shows this dialog. It
		// starts with the empty dialogList and is refilled from dialogData on each show.
		dialog = new ListViewDialog(this, dialogList, 4);

		// Must run before addFunLayout, which writes a restored remark into ship_remark.
		addRemarkLayout();

		dbMgr = new DBManager(this);

		addFunLayout();

		// 设置确认提交提示框
		confirmDialog = new ConfirmDialog(this, clickListener,
				R.drawable.msg_warn_big2, "您确定要提交订单？");

		// 设置确认保存提示框
		saveConfirmDialog = new ConfirmDialog(this, saveClickListener,
				R.drawable.msg_warn_big2, "是否保存当前订单？");

		// 提交按钮
		ship_submit = (Button) findViewById(R.id.ship_submit);
		ship_submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				checkData();
			}
		});
	}

	/**
	 * 添加货物、线路、发货人布局
	 */
	private void addFunLayout() {
		textBgPadding = (int) getResources().getDimension(R.dimen.text_bg_shape);
		// Example: with a padding of 20 pixels, a tag stays on the current row only if at least 70
		// pixels remain.
		exceedWidth = textBgPadding * 2 + 30;
		temp_view = findViewById(R.id.temp_view);
		good_layout = (RelativeLayout) findViewById(R.id.good_layout);
		good_img = (ImageView) findViewById(R.id.good_img);
		good_desc = (TextView) findViewById(R.id.good_text);
		ship_goods = (RelativeLayout) findViewById(R.id.ship_goods);
		ship_scroll = (ScrollView) findViewById(R.id.ship_scroll);
		ship_scroll.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// A drag that becomes a scroll takes the gesture from
				// the row, so the row never sees its UP. This restores the highlight. Returning
				// false lets the scroll proceed.
				case MotionEvent.ACTION_UP:
					if (currImg != null) {
						// 恢复背景色
						currImg.setBackgroundColor(getResources().getColor(
								R.color.btn_def_color));
					}
					break;
				}
				return false;
			}
		});

		// Each row highlights its icon on DOWN and resets it on UP. It opens its child screen only
		// if the UP lies inside the row, so dragging off the row cancels. Returning true keeps the
		// following events coming to this listener.
		good_layout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// 触摸动画
					currImg = good_img;
					currImg.setBackgroundColor(getResources().getColor(
							R.color.order_color2));
					break;
				case MotionEvent.ACTION_UP:
					good_img.setBackgroundColor(getResources().getColor(
							R.color.btn_def_color));
					// Inside means x and y are above zero and no greater than the row size. For a
					// 300 by 100 row, an UP at (150, 120) opens nothing.
					if (!(event.getY() > v.getHeight() || event.getY() <= 0
							|| event.getX() <= 0 || event.getX() > v.getWidth()))
						startActivityForResult(new Intent()
								.putExtra("goodList",
										(Serializable) goodList).setClass(
										ShipActivity.this, ShipGoodActivity.class),
								REQUEST_FAHUO);
					break;
				}
				return true;
			}
		});

		xianlu_layout = (RelativeLayout) findViewById(R.id.xianlu_layout);
		xianlu_img = (ImageView) findViewById(R.id.xianlu_img);
		xianlu_desc = (TextView) findViewById(R.id.xianlu_text);
		ship_xianlus = (LinearLayout) findViewById(R.id.ship_xianlus);
		// Same pattern as the goods row, sending lineMap and expecting it back under the same key.
		xianlu_layout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// 触摸动画
					currImg = xianlu_img;
					currImg.setBackgroundColor(getResources().getColor(
							R.color.order_color2));
					break;
				case MotionEvent.ACTION_UP:
					xianlu_img.setBackgroundColor(getResources().getColor(
							R.color.btn_def_color));
					if (!(event.getY() > v.getHeight() || event.getY() <= 0
							|| event.getX() <= 0 || event.getX() > v.getWidth()))
						startActivityForResult(new Intent().putExtra("lineMap",
								(Serializable) lineMap).setClass(
								ShipActivity.this, ShipXianluActivity.class),
								REQUEST_XIANLU);
					break;
				}
				return true;
			}
		});

		user_layout = (RelativeLayout) findViewById(R.id.user_layout);
		user_img = (ImageView) findViewById(R.id.user_img);
		user_desc = (TextView) findViewById(R.id.user_desc);
		ship_user = (RelativeLayout) findViewById(R.id.ship_user);
		// Same pattern again for the shipper, with userMap.
		user_layout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// 触摸动画
					currImg = user_img;
					currImg.setBackgroundColor(getResources().getColor(
							R.color.order_color2));
					break;
				case MotionEvent.ACTION_UP:
					user_img.setBackgroundColor(getResources().getColor(
							R.color.btn_def_color));
					if (!(event.getY() > v.getHeight() || event.getY() <= 0
							|| event.getX() <= 0 || event.getX() > v.getWidth()))
						startActivityForResult(new Intent().putExtra("userMap",
								(Serializable) userMap).setClass(
								ShipActivity.this, ShipUserActivity.class),
								REQUEST_USER);
					break;
				}
				return true;
			}
		});

		// When present, shipMap holds a stored order as flat keys. Goods, line, shipper, remark
		// and order code are rebuilt from it. An exception stops the rebuild where it is and keeps
		// whatever was already filled.
		@SuppressWarnings("unchecked")
		Map<String, Object> shipMap = (Map<String, Object>) getIntent()
				.getSerializableExtra("shipMap");
		updatePostion = getIntent().getStringExtra("updatePostion");
		if (shipMap != null) {
			try {
				if (shipMap.size() > 0) {
					updateOrderCode = String.valueOf(shipMap.get("ORDER_CODE"));
					ship_remark.setText(String.valueOf(shipMap.get("REMARK")));
					// GOOD_DESC is the goods labels joined by commas, the form MyHandler builds.
					// Each label is split on spaces, and each token is sorted by its suffix.
					String goodDesc = String.valueOf(shipMap.get("GOOD_DESC"));
					if (Utils.isNotEmpty(goodDesc)) {
						String[] goodDescs = goodDesc.split(",");
						for (String good : goodDescs) {
							Map<String, String> goodMap = new HashMap<String, String>();
							String[] s = good.split(" ");
							for (int i = 0; i < s.length; i++) {
								String temp = s[i];
								if (Utils.isNotEmpty(temp)) {
									// Example: "Pear（box） 3件 12kg 0.5m³" gives GoodName Pear,
									// GoodPack box, GoodNum 3, GoodWeight 12 and GoodTiji 0.5.
									if (temp.endsWith("件")) {
										goodMap.put("GoodNum",
												temp.replaceAll("件", ""));
									} else if (temp.endsWith("kg")) {
										goodMap.put("GoodWeight",
												temp.replaceAll("kg", ""));
									} else if (temp.endsWith("m³")) {
										goodMap.put("GoodTiji",
												temp.replaceAll("m³", ""));
									} else if (temp.endsWith("）")) {
										// The bracketed part counts as the pack only when the last
										// full-width opening bracket comes before the last closing
										// one. "A（）" gives pack "" and name "A", while "A）"
										// becomes the whole name.
										if ((temp.lastIndexOf("（") > -1)
												&& (temp.lastIndexOf("（") < temp
														.lastIndexOf("）"))) {
											goodMap.put(
													"GoodPack",
													temp.substring(temp
															.lastIndexOf("（"))
															.replaceAll("（", "")
															.replaceAll("）", ""));
											goodMap.put(
													"GoodName",
													temp.substring(0,
															temp.lastIndexOf("（")));
										} else {
											goodMap.put("GoodName", temp);
										}
									} else {
										// A token with no known suffix becomes the name, and a
										// later such token overwrites an earlier one.
										goodMap.put("GoodName", temp);
									}
								}
							}
							// The full label is kept unchanged, so the tag text and any later
							// saved text match the stored order.
							goodMap.put("GoodDesc", good);
							goodList.add(goodMap);
						}
					}
					// Line and shipper keys are copied into the two maps that the child screens
					// and submit read.
					lineMap.put("START_STATION",
							shipMap.get("START_STATION"));
					lineMap.put("START_STATION_DESC",
							shipMap.get("START_STATION_DESC"));
					lineMap.put("END_STATION",
							shipMap.get("END_STATION"));
					lineMap.put("END_STATION_DESC",
							shipMap.get("END_STATION_DESC"));

					userMap.put("SHIPPER_AREA",
							shipMap.get("SHIPPER_AREA"));
					userMap.put("SHIPPER_AREA_DESC",
							shipMap.get("SHIPPER_AREA_DESC"));
					userMap.put("SHIPPER_NAME",
							shipMap.get("SHIPPER_NAME"));
					userMap.put("SHIPPER_PHONE",
							shipMap.get("SHIPPER_PHONE"));
					userMap.put("SHIPPER_ADDRESS",
							shipMap.get("SHIPPER_ADDRESS"));
					// 草稿未选线路或发货人时保持为空，提交时按未选提示
					if (Utils.isEmpty(String.valueOf(lineMap.get("START_STATION_DESC")))
							&& Utils.isEmpty(String.valueOf(lineMap.get("END_STATION_DESC")))) {
						lineMap.clear();
					}
					if (Utils.isEmpty(String.valueOf(userMap.get("SHIPPER_NAME")))
							&& Utils.isEmpty(String.valueOf(userMap.get("SHIPPER_PHONE")))
							&& Utils.isEmpty(String.valueOf(userMap.get("SHIPPER_AREA_DESC")))
							&& Utils.isEmpty(String.valueOf(userMap.get("SHIPPER_ADDRESS")))) {
						userMap.clear();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		ViewTreeObserver vto = ship_goods.getViewTreeObserver();
		// The listener fires after layout, when the widths used by addGoods are known. Restored
		// state is therefore drawn here and not earlier in onCreate.
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed on the first call so later layouts do not rebuild every tag.
				ship_goods.getViewTreeObserver().removeGlobalOnLayoutListener(
						this);
				ship_goods_w = ship_goods.getWidth();
				good_layout_h = good_layout.getHeight();

				addGoods();
				addLines();
				addUsers();
			}
		});
	}

	/**
	 * 添加备注布局
	 */
	private void addRemarkLayout() {
		ship_remark_msg = (TextView) findViewById(R.id.ship_remark_msg);
		// Starts at num because the remark is empty at this point.
		ship_remark_msg.setText(String.valueOf(num));

		ship_remark = (EditText) findViewById(R.id.ship_remark);
		ship_remark.addTextChangedListener(new TextWatcher() {
			// Last text seen by onTextChanged; afterTextChanged reads its length as the current
			// remark length.
			private CharSequence temp;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				temp = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Example: 150 characters show "-10   ×". Any non-empty remark gets the mark, and
				// an empty one shows just "140", which the click listener below relies on.
				int number = num - s.length();
				String msg = String.valueOf(number);
				if (number < num)
					msg += "   ×";
				ship_remark_msg.setText(msg);
				// Background and toast change only when the limit is crossed. Typing further past
				// 140 therefore shows one toast, not one per key.
				if (temp.length() > num) {
					if (!ifExceed) {
						ship_remark_msg
								.setBackgroundResource(R.drawable.more_opinion_shape2);
						Utils.displayToast(ShipActivity.this, "已超出" + num + "字限制");
						ifExceed = true;
					}
				} else {
					if (ifExceed) {
						ship_remark_msg
								.setBackgroundResource(R.drawable.more_opinion_shape);
						ifExceed = false;
					}
				}
			}
		});
		ship_remark_msg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty remark shows exactly num, so a tap does nothing. Otherwise the menu
				// opens with options that match the current ifExceed.
				if (!ship_remark_msg.getText().toString()
						.equals(String.valueOf(num))) {
					dialog.refresh(dialogData());
					dialog.show();
				}
			}
		});
	}

	/**
	 * 为dialog填充数据
	 */
	private List<Map<String, Object>> dialogData() {
		String[] datas = noExceed;
		if (ifExceed)
			datas = yesExceed;

		// 避免动态刷新时重复创建dialogList
		if (dialogList.size() != datas.length) {
			// Sizes differ only when ifExceed has changed since the last build, two options
			// against three.
			dialogList = new ArrayList<Map<String, Object>>();
			for (String str : datas) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("text", str);
				map.put("icon", null);
				dialogList.add(map);
			}
		}
		return dialogList;
	}

	/**
	 * 处理dialog选中项
	 * 
	 * @param position
	 */
	public void getDialogVal(int position) {
		// Positions follow the label order in dialogData. The last position, cancel, matches no
		// branch and leaves the remark as it is.
		if (ifExceed) {
			if (position == 0) {
				String opinion = ship_remark.getText().toString();
				// Reached only while ifExceed is set, so the remark is longer than num and the cut
				// is in range. With 150 characters, the first 140 are kept and the cursor goes to
				// the end.
				opinion = opinion.substring(0, num);
				ship_remark.setText(opinion);
				ship_remark.setSelection(num);
			} else if (position == 1) {
				ship_remark.setText("");
			}
		} else {
			if (position == 0) {
				ship_remark.setText("");
			}
		}
	}

	/**
	 * 判断是否为有效数据
	 */
	private void checkData() {
		// Checks run in this order and stop at the first failure, each with its own toast. Only
		// when all of them pass does the confirm dialog appear.
		if (goodList.size() == 0) {
			Utils.displayToast(this, R.string.ship_good_no);
		} else if (lineMap.size() == 0) {
			Utils.displayToast(this, R.string.ship_xianlu_no);
		} else if (Utils.isEmpty(String.valueOf(lineMap.get("START_STATION_DESC")))) {
			Utils.displayToast(this, R.string.ship_xianlu_start_no);
		} else if (Utils.isEmpty(String.valueOf(lineMap.get("END_STATION_DESC")))) {
			Utils.displayToast(this, R.string.ship_xianlu_end_no);
		} else if (userMap.size() == 0) {
			Utils.displayToast(this, R.string.ship_user_no);
		} else if (ifExceed) {
			Utils.displayToast(this, R.string.ship_exceed);
		} else {
			confirmDialog.show();
		}
	}

	/**
	 * 判断是否要保存
	 */
	private void checkSave() {
		// With no goods there is nothing worth saving, so the screen exits at once.
		if (goodList.size() > 0) {
			saveConfirmDialog.show();
		} else {
			back(false);
		}
	}

	/**
	 * 退出处理 monitor为true且非修改订单时提示保存，否则直接退出
	 */
	private void back(boolean monitor) {
		// Editing an order, or a call with monitor false, skips the prompt.
		if (monitor && Utils.isEmpty(updatePostion)) {
			checkSave();
		} else {
			// The database is closed before finishing; onDestroy closes it again.
			dbMgr.closeDB();
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbMgr.closeDB();
	}

	/**
	 * 提交按钮事件监听
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The dialog closes for any button, and only the ensure button sends the order, with
			// IfSubmit 1.
			confirmDialog.dismiss();
			switch (v.getId()) {
			case R.id.confirm_ensure_btn:
				submit(1);
				break;
			}
		}
	};

	/**
	 * 保存提示框事件监听
	 */
	private View.OnClickListener saveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Cancel leaves without saving. Ensure sends the order with IfSubmit 0, and the
			// success alert later says it was saved.
			saveConfirmDialog.dismiss();
			switch (v.getId()) {
			case R.id.confirm_cancel_btn:
				back(false);
				break;
			case R.id.confirm_ensure_btn:
				submit(0);
				break;
			}
		}
	};

	/**
	 * 提交事件
	 */
	private void submit(final int ifSubmit) {
		boolean isInternet = Utils.isNetworkConnected(this);
		// Without a network the method only shows a toast: no waiting dialog and no request.
		if (isInternet) {
			// Shown on the main thread and dismissed by MyHandler when the reply arrives.
			waiting = new Waiting(this, top.getHeight());
			waiting.show();
			new Thread(new Runnable() {

				@Override
				public void run() {
					// The list's text form is re-marked. For example, [{GoodNum=3, GoodName=A}]
					// becomes "{GoodNum##3&& GoodName##A}" after the outer brackets are cut. Keys
					// follow each map's iteration order, and commas inside values also become &&.
					String goods = goodList.toString().replaceAll("=", "##")
							.replaceAll(",", "&&");
					String[][] reqArray = { { "Goods",
							goods.substring(1, goods.length() - 1) },
							{ "OrderCode", updateOrderCode },
							{ "StartStationDesc",
									String.valueOf(lineMap
											.get("START_STATION_DESC")) },
							{ "StartStation",
									String.valueOf(lineMap
											.get("START_STATION")) },
							{ "EndStationDesc",
									String.valueOf(lineMap
											.get("END_STATION_DESC")) },
							{ "EndStation",
									String.valueOf(lineMap.get("END_STATION")) },
							{ "ShipperName",
									String.valueOf(userMap.get("SHIPPER_NAME")) },
							{ "ShipperPhone",
									String.valueOf(userMap.get("SHIPPER_PHONE")) },
							{ "ShipperAddress",
									String.valueOf(userMap.get("SHIPPER_ADDRESS")) },
							{ "ShipperArea",
									String.valueOf(userMap.get("SHIPPER_AREA")) },
							{ "ShipperAreaDesc",
									String.valueOf(userMap.get("SHIPPER_AREA_DESC")) },
							{ "ShipRemark", String.valueOf(ship_remark.getText()) },
							{ "IfSubmit", String.valueOf(ifSubmit) },
							{ "OptMobile", "1" }, { "OptModel", "6" },
							{ "OptType", "C" },
							{ "DataSource", "1" },
							{ "OptUser", Utils.getMemberId(ShipActivity.this) },
							{ "AppImei", Utils.imeiNum },
							{ "AppWidth", String.valueOf(Utils.widthPixels) },
							{ "AppHeight", String.valueOf(Utils.heightPixels) } };

					// 调用WebService接口
					List<Map<String, Object>> list = SoapObjectUtils.getSoapList("saveOrder", reqArray);
					try {
						// The what field carries ifSubmit, so MyHandler can choose the saved or
						// the submitted message. A null or empty list reaches the handler as it
						// is.
						Message msg = mHandler.obtainMessage(ifSubmit);
						msg.obj = list;
						msg.sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} else {
			Utils.displayToast(this, Utils.netWorkNoMsg);
		}
	}

	/**
	 * Bound to the thread that creates mHandler, which is the main thread when the activity is
	 * constructed, so it may touch views and dialogs. It closes the waiting dialog first. On a
	 * non-empty reply whose res is not err, it stores the order with res first, updates local
	 * picks through saveDB and shows a success alert.
	 */
	private static class MyHandler extends Handler {
		private final ShipActivity mActivity;

		public MyHandler(ShipActivity activity) {
			mActivity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			if (mActivity != null) {
				if (mActivity.waiting != null) {
					if (mActivity.waiting.isShowing())
						mActivity.waiting.dismiss();
				}
				try {
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> list = (List<Map<String, Object>>) msg.obj;
					// An empty reply and an err reply give the same toast. The screen stays open
					// with its state, so the user can send again.
					if (list == null || list.size() == 0) {
						Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
					} else {
						String returnMsg = list.get(0).get("res").toString();
						if ("err".equals(returnMsg)) {
							Utils.displayToast(mActivity,
									Utils.netWorkExceptionMsg);
						} else {
							// Example: labels "A 3件" and "B 1kg" join to "A 3件,B 1kg", the form
							// the shipMap restore in addFunLayout splits again.
							String goodDesc = "";
							for (Map<String, String> map : mActivity.goodList) {
								goodDesc += map.get("GoodDesc") + ",";
							}
							if (Utils.isNotEmpty(goodDesc))
								goodDesc = goodDesc.substring(0,
										goodDesc.length() - 1);
							// Positional array. setCollect receives the values in this order, so
							// adding or moving an entry shifts every later slot.
							Object[] params = {
									returnMsg,
									mActivity.lineMap.get("START_STATION"),
									mActivity.lineMap.get("START_STATION_DESC"),
									mActivity.lineMap.get("END_STATION"),
									mActivity.lineMap.get("END_STATION_DESC"),
									mActivity.userMap.get("SHIPPER_NAME"),
									mActivity.userMap.get("SHIPPER_PHONE"),
									mActivity.userMap.get("SHIPPER_AREA"),
									mActivity.userMap.get("SHIPPER_AREA_DESC"),
									mActivity.userMap.get("SHIPPER_ADDRESS"),
									mActivity.ship_remark.getText(),
									Utils.getMemberId(mActivity),
									Utils.getCurrDate("yyyy-MM-dd HH:mm:ss"),
									msg.what, goodDesc, mActivity.goodList.size() };
							mActivity.dbMgr.setCollect(params, "5");
							mActivity.saveDB();
							String successMsg = "保存订单成功！";
							if (msg.what == 1) {
								successMsg = "提交订单成功！请保持电话畅通，物流公司会尽快与您取得联系！";
							}
							mActivity.alertDialog = new AlertDialog(
									mActivity, mActivity.alertListener,
									R.drawable.msg_correct_big,
									successMsg);
							mActivity.alertDialog.show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 保存到本地
	 */
	private void saveDB() {
		// 维护货物
		if (goodList.size() > 0) {
			// Each goods name goes to delCollect and then to setCollect with the member id, the
			// second call also carrying the current time.
			for (Map<String, String> map : goodList) {
				Object[] delParams = { map.get("GoodName"),
						Utils.getMemberId(this) };
				dbMgr.delCollect(delParams, "2");
				Object[] setParams = { map.get("GoodName"),
						Utils.getMemberId(this),
						Utils.getCurrDate("yyyy-MM-dd HH:mm:ss") };
				dbMgr.setCollect(setParams, "2");
			}
		}
		// 保存线路
		if (Utils.isNotEmpty(String.valueOf(lineMap.get("START_STATION")))
				&& Utils.isNotEmpty(String.valueOf(lineMap.get("END_STATION")))) {
			// Runs only when both station codes are present. The delete uses the two codes and the
			// member; the insert adds both descriptions and the time.
			Object[] delParams = { lineMap.get("START_STATION"),
					lineMap.get("END_STATION"), Utils.getMemberId(this) };
			dbMgr.delCollect(delParams, "3");
			Object[] setParams = { lineMap.get("START_STATION"),
					lineMap.get("START_STATION_DESC"),
					lineMap.get("END_STATION"),
					lineMap.get("END_STATION_DESC"),
					Utils.getMemberId(this),
					Utils.getCurrDate("yyyy-MM-dd HH:mm:ss") };
			dbMgr.setCollect(setParams, "3");
		}
		// 维护发货人
		if (Utils.isNotEmpty(String.valueOf(userMap.get("SHIPPER_NAME")))
				&& Utils.isNotEmpty(String.valueOf(userMap.get("SHIPPER_PHONE")))
				&& Utils.isNotEmpty(String.valueOf(userMap.get("SHIPPER_AREA_DESC")))
				&& Utils.isNotEmpty(String.valueOf(userMap.get("SHIPPER_ADDRESS")))) {
			// All four shipper fields must be non-empty. The delete and insert arrays list fields
			// in different orders, phone second against phone fifth, so each must follow its own
			// order.
			Object[] delParams = { userMap.get("SHIPPER_NAME"), userMap.get("SHIPPER_PHONE"),
					userMap.get("SHIPPER_AREA"), userMap.get("SHIPPER_ADDRESS"), Utils.getMemberId(this) };
			dbMgr.delCollect(delParams, "4");
			Object[] setParams = { userMap.get("SHIPPER_NAME"), userMap.get("SHIPPER_AREA"),
					userMap.get("SHIPPER_AREA_DESC"), userMap.get("SHIPPER_ADDRESS"), userMap.get("SHIPPER_PHONE"),
					Utils.getMemberId(this), Utils.getCurrDate("yyyy-MM-dd HH:mm:ss") };
			dbMgr.setCollect(setParams, "4");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled child screen leaves state untouched. RESULT_OK replaces the whole list or
		// map with the returned one and redraws only that section.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_FAHUO: // 货物
			if (resultCode == RESULT_OK) {
				goodList = (List<Map<String, String>>) data
						.getSerializableExtra("goodList");
				addGoods();
			}
			break;
		case REQUEST_XIANLU: // 线路
			if (resultCode == RESULT_OK) {
				lineMap = (Map<String, Object>) data
						.getSerializableExtra("lineMap");
				addLines();
			}
			break;
		case REQUEST_USER: // 发货人
			if (resultCode == RESULT_OK) {
				userMap = (Map<String, Object>) data
						.getSerializableExtra("userMap");
				addUsers();
			}
			break;
		}
	}

	/**
	 * 增加货物标签
	 */
	private void addGoods() {
		// Clearing first lets the method be called on every return from the goods screen and
		// rebuild all tags from goodList.
		ship_goods.removeAllViews();

		if (goodList.size() == 0) {
			ship_goods.setVisibility(View.GONE);
			good_desc.setVisibility(View.VISIBLE);
			// With no goods, the container is hidden, the hint text is shown and the icon returns
			// to the row height.
			good_img.getLayoutParams().height = good_layout_h;
			return;
		} else {
			ship_goods.setVisibility(View.VISIBLE);
			good_desc.setVisibility(View.GONE);
		}

		int lineImg = 1;
		float temp = 0;
		for (int i = 0; i < goodList.size(); i++) {
			// 生成控件
			TextView tv = new TextView(this);
			RelativeLayout.LayoutParams tvp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			String textName = String.valueOf(goodList.get(i).get("GoodDesc"));

			// Ids start at 1, so the tag before tag i has id i, which the RIGHT_OF, ALIGN_TOP and
			// BELOW rules below refer to.
			tv.setId(i + 1);
			tv.setBackgroundResource(R.drawable.text_bg_shape);
			tv.setText(textName);
			tv.setTextColor(Color.WHITE);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setEllipsize(TruncateAt.valueOf("MIDDLE"));
			tv.setSingleLine(true);
			tv.setPadding(textBgPadding, 8, textBgPadding, 8);
			tv.setGravity(Gravity.CENTER);
			tv.setTag(textName);

			// Tags flow left to right and wrap. temp holds the width used so far on the current
			// row, and the choice rests on the widths of tags already placed.
			if (i > 0) {
				Paint paint = new Paint();
				paint.setTextSize(tv.getTextSize());
				float prevTextWidth = paint
						.measureText(String.valueOf(goodList.get(i - 1).get(
								"GoodDesc")));
				// The previous tag's width is estimated as its measured text plus both paddings
				// plus 5.
				float textWidth = prevTextWidth + textBgPadding * 2 + 5;
				temp += textWidth;

				// Example: width 600 and padding 20. A 200-pixel first label gives temp 245 and
				// leaves 355, so the second tag goes beside it and temp becomes 249. A 300-pixel
				// second label raises temp to 594 and leaves 6, so the third tag wraps.
				int heng_w = (int) Math.ceil(ship_goods_w - temp);
				if (heng_w >= exceedWidth) {
					tvp.leftMargin = splitLen;
					tvp.addRule(RelativeLayout.RIGHT_OF, i);
					tvp.addRule(RelativeLayout.ALIGN_TOP, i);
					temp += splitLen;
				} else {
					// On a wrap the running width starts again at zero, and lineImg counts rows.
					temp = 0;
					tvp.topMargin = splitLen;
					tvp.addRule(RelativeLayout.BELOW, i);
					lineImg += 1;
				}
			}
			ship_goods.addView(tv, tvp);
		}

		RelativeLayout.LayoutParams tempp = (RelativeLayout.LayoutParams) temp_view
				.getLayoutParams();
		// Several rows pull the anchor near the top; a single row puts it at half the row height.
		if (lineImg > 1) {
			tempp.topMargin = 8;
		} else {
			tempp.topMargin = good_layout_h / 2;
		}
		RelativeLayout.LayoutParams imgp = (RelativeLayout.LayoutParams) good_img
				.getLayoutParams();
		imgp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.temp_view);
	}

	/**
	 * 增加线路标签
	 */
	private void addLines() {
		ship_xianlus.removeAllViews();

		// The section is hidden when the map is empty or both descriptions are empty, the same
		// rule the shipMap restore uses to clear lineMap.
		if (lineMap.size() == 0
				|| (Utils.isEmpty(String.valueOf(lineMap.get("START_STATION_DESC")))
						&& Utils.isEmpty(String.valueOf(lineMap.get("END_STATION_DESC"))))) {
			ship_xianlus.setVisibility(View.GONE);
			xianlu_desc.setVisibility(View.VISIBLE);
			xianlu_img.getLayoutParams().height = good_layout_h;
			return;
		} else {
			ship_xianlus.setVisibility(View.VISIBLE);
			xianlu_desc.setVisibility(View.GONE);
		}

		String temp = String.valueOf(lineMap.get("START_STATION_DESC"));
		if (Utils.isNotEmpty(temp)) {
			temp = "出发地 — " + temp;
			// Index 1 only adds a top margin, so the end tag is spaced even when no start tag was
			// drawn.
			addLine(temp, 0);
		}
		temp = String.valueOf(lineMap.get("END_STATION_DESC"));
		if (Utils.isNotEmpty(temp)) {
			temp = "目的地 — " + temp;
			addLine(temp, 1);
		}
	}

	/**
	 * Adds one tag to the vertical list; long text is cut with an ellipsis at the end on a single
	 * line.
	 */
	private void addLine(String textName, int i) {
		// 生成控件
		TextView tv = new TextView(this);
		LinearLayout.LayoutParams tvp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		tv.setBackgroundResource(R.drawable.text_bg_shape3);
		tv.setText(textName);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tv.setEllipsize(TruncateAt.valueOf("END"));
		tv.setSingleLine(true);
		tv.setPadding(textBgPadding, 8, textBgPadding, 8);
		tv.setGravity(Gravity.CENTER);
		if (i > 0) {
			tvp.topMargin = splitLen;
		}
		ship_xianlus.addView(tv, tvp);
	}

	/**
	 * 增加用户标签
	 */
	private void addUsers() {
		ship_user.removeAllViews();
		// Uses the same four-field emptiness rule as the shipMap restore and saveDB.
		if (userMap.size() == 0
				|| (Utils.isEmpty(String.valueOf(userMap.get("SHIPPER_NAME")))
						&& Utils.isEmpty(String.valueOf(userMap.get("SHIPPER_PHONE")))
						&& Utils.isEmpty(String.valueOf(userMap.get("SHIPPER_AREA_DESC")))
						&& Utils.isEmpty(String.valueOf(userMap.get("SHIPPER_ADDRESS"))))) {
			ship_user.setVisibility(View.GONE);
			user_desc.setVisibility(View.VISIBLE);
			user_img.getLayoutParams().height = good_layout_h;
			return;
		} else {
			ship_user.setVisibility(View.VISIBLE);
			user_desc.setVisibility(View.GONE);
		}

		String temp = String.valueOf(userMap.get("SHIPPER_NAME"));
		if (Utils.isNotEmpty(temp)) {
			addUser(temp, 0);
		}
		temp = String.valueOf(userMap.get("SHIPPER_PHONE"));
		if (Utils.isNotEmpty(temp)) {
			addUser(temp, 1);
		}
		temp = String.valueOf(userMap.get("SHIPPER_AREA_DESC"));
		// The address is shown only when an area description exists. Area "X" with address "Y"
		// reads "X－Y".
		if (Utils.isNotEmpty(temp)) {
			if (Utils.isNotEmpty(String.valueOf(userMap.get("SHIPPER_ADDRESS")))) {
				temp += "－" + String.valueOf(userMap.get("SHIPPER_ADDRESS"));
			}
			addUser(temp, 2);
		}
	}

	/**
	 * Adds one shipper tag whose id and position depend on its index: 0 for name, 1 for phone, 2
	 * for the area and address.
	 */
	private void addUser(String textName, int i) {
		// 生成控件
		TextView tv = new TextView(this);
		RelativeLayout.LayoutParams tvp = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		tv.setBackgroundResource(R.drawable.text_bg_shape);
		tv.setText(textName);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tv.setEllipsize(TruncateAt.valueOf("END"));
		tv.setSingleLine(true);
		tv.setPadding(textBgPadding, 8, textBgPadding, 8);
		tv.setGravity(Gravity.CENTER);
		tv.setId(i + 1);
		// Ids are i + 1. The phone (id 2) sits right of the name (id 1), and the address (id 3)
		// goes below the phone (id 2), or below the name (id 1) when there is no phone.
		if (i == 1) {
			tvp.addRule(RelativeLayout.RIGHT_OF, i);
			tvp.leftMargin = splitLen;
		} else if (i == 2) {
			tvp.addRule(RelativeLayout.BELOW, ship_user.findViewById(i) != null ? i : i - 1);
			tvp.topMargin = splitLen;
		}
		ship_user.addView(tv, tvp);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// 重写按返回键处理方法
		// 判断按返回键是否在重复中
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back(true);
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Created with the activity, so it is bound to the main thread's looper and submit can post to
	 * it from the worker thread.
	 */
	private Handler mHandler = new MyHandler(this);
	/**
	 * Runs after a successful save or submit. When editing, it sets RESULT_OK with updatePostion,
	 * then leaves without the save prompt.
	 */
	private OnClickListener alertListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			alertDialog.dismiss();
			if (Utils.isNotEmpty(updatePostion)) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("updatePostion", updatePostion);
				setResult(RESULT_OK, resultIntent);
			}
			back(false);
		}
	};

}
