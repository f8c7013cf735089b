/*
 * Shows a read-only summary of one shipment that the caller passes as a serializable map under
 * "shipMap": goods, route stations, shipper details and a remark. onCreate wires the back button,
 * reads the map and registers a one-shot global-layout listener on the goods container. Only when
 * that listener fires, with the container width and the goods row height known, are the goods,
 * route and shipper chips built, because those sizes drive row wrapping and icon heights. Goods
 * arrive as one comma-separated string and become white-text chips that flow left to right and
 * wrap to a new row when too little width is left. The submit button is hidden and the remark
 * field disabled, so the screen offers nothing but going back.
 */
package com.telrelor.handlogis.home;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.telrelor.handlogis.R;
import com.telrelor.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class ShipViewActivity extends Activity {

	private ImageButton top_back;
	private RelativeLayout good_layout, ship_goods, ship_user;
	/**
	 * Height of the goods row, read after layout; it is the icon height when a section is empty
	 * and sets the icon offset when the goods fit on one row.
	 */
	private int good_layout_h;
	private ImageView good_img, xianlu_img, user_img;
	private TextView good_desc, xianlu_desc, user_desc, ship_remark_msg;
	private View temp_view;
	private EditText ship_remark;
	private Button ship_submit;
	/**
	 * Shipment fields keyed by upper-case names; every value is turned into text with
	 * String.valueOf before it is checked or shown.
	 */
	private Map<String, Object> map;
	private LinearLayout ship_xianlus;

	// 文本边框
	private int ship_goods_w;
	/**
	 * Horizontal padding of each chip in pixels, taken from the text_bg_shape dimension.
	 */
	private int textBgPadding;
	/**
	 * Least width that must remain on a row for the next goods chip to stay on it: twice the
	 * padding plus 30, so a padding of 10 gives 50.
	 */
	private int exceedWidth;
	private int splitLen = 4;// 字符串间距

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ship);

		// 头部
		TextView main_title = (TextView) findViewById(R.id.main_title);
		main_title.setText("发货信息");

		top_back = (ImageButton) findViewById(R.id.top_back);
		top_back.setVisibility(View.VISIBLE);

		addListener();

		// 请求信息
		map = new HashMap<String, Object>();
		// The cast is unchecked, hence the annotation on onCreate; the caller must supply this
		// extra, since every later step reads from map.
		map = (Map<String, Object>) getIntent().getSerializableExtra("shipMap");

		addFunLayout();

		addRemarkLayout();

		ship_submit = (Button) findViewById(R.id.ship_submit);
		// With submit hidden and the remark field disabled, back is the only action on this
		// screen.
		ship_submit.setVisibility(View.GONE);

	}

	private void addFunLayout() {

		// 图片布局
		textBgPadding = (int) this.getResources().getDimension(R.dimen.text_bg_shape);
		exceedWidth = textBgPadding * 2 + 30;
		temp_view = (View) findViewById(R.id.temp_view);
		good_layout = (RelativeLayout) findViewById(R.id.good_layout);
		good_img = (ImageView) findViewById(R.id.good_img);
		good_desc = (TextView) findViewById(R.id.good_text);

		ship_goods = (RelativeLayout) findViewById(R.id.ship_goods);
		// xianlu
		xianlu_img = (ImageView) findViewById(R.id.xianlu_img);
		xianlu_desc = (TextView) findViewById(R.id.xianlu_text);
		ship_xianlus = (LinearLayout) findViewById(R.id.ship_xianlus);

		// user
		user_img = (ImageView) findViewById(R.id.user_img);
		user_desc = (TextView) findViewById(R.id.user_desc);
		ship_user = (RelativeLayout) findViewById(R.id.ship_user);

		// View widths are still zero at this point, so the chips are built only after the first
		// layout pass has measured ship_goods and good_layout.
		ViewTreeObserver vto = ship_goods.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// The listener removes itself first, so the chips are built once and not again on
				// each layout pass that adding them causes.
				ship_goods.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				ship_goods_w = ship_goods.getWidth();

				good_layout_h = good_layout.getHeight();

				// 加载货物数据
				addGoods();

				// 加载线路数据
				addLines();

				// 加载用户数据
				addUsers();
			}
		});

	}

	private void addRemarkLayout() {
		ship_remark_msg = (TextView) findViewById(R.id.ship_remark_msg);
		ship_remark_msg.setVisibility(View.GONE);
		ship_remark = (EditText) findViewById(R.id.ship_remark);
		ship_remark.setHint("无备注信息");
		ship_remark.setEnabled(false);
		// A missing remark leaves the field empty, so the hint shows.
		if (Utils.isNotEmpty(String.valueOf(map.get("REMARK")))) {
			ship_remark.setText("" + map.get("REMARK"));
		}
	}

	private void addGoods() {
		// Cleared first so a rebuild never leaves old chips behind.
		ship_goods.removeAllViews();

		String goodDesc = String.valueOf(map.get("GOOD_DESC"));

		if (!Utils.isEmpty(goodDesc)) {
			ship_goods.setVisibility(View.VISIBLE);
			good_desc.setVisibility(View.GONE);

			float rowWidth = 0;
			int lineImg = 1;
			// Shows volume units as a superscript, e.g. "2m3" becomes "2m³".
			goodDesc = goodDesc.replaceAll("m3", "m³");
			String[] goodList = goodDesc.split(",");

			for (int i = 0; i < goodList.length; i++) {

				TextView tv = new TextView(this);
				LayoutParams tvp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

				String textName = String.valueOf(goodList[i]);

				// Ids run from 1 to n, so the chip before chip i has id i, which the BELOW,
				// RIGHT_OF and ALIGN_TOP rules below refer to.
				tv.setId(i + 1);
				tv.setBackgroundResource(R.drawable.text_bg_shape);
				tv.setText(textName);
				tv.setTextColor(Color.WHITE);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				tv.setEllipsize(TextUtils.TruncateAt.valueOf("MIDDLE"));
				tv.setSingleLine(true);
				tv.setPadding(textBgPadding, 8, textBgPadding, 8);
				tv.setGravity(Gravity.CENTER);
				tv.setTag(String.valueOf(textName));
				// 获取字符串长度，放不下时换行
				if (i > 0) {
					Paint paint = new Paint();
					paint.setTextSize(tv.getTextSize());
					// The width added is that of the previous chip: its measured text plus both
					// paddings plus 5. With a container width of 600, padding 10 and a first text
					// of 100 px, rowWidth becomes 125 and 475 px remain, which is at least 50, so
					// chip 2 goes right of chip 1 and rowWidth becomes 129.
					float textWidth = paint.measureText(goodList[i - 1]) + textBgPadding * 2 + 5;

					rowWidth = rowWidth + textWidth;

					int disLen = (int) Math.ceil(ship_goods_w - rowWidth);

					if (disLen < exceedWidth) {
						// The current chip starts a new row, so the count restarts at 0; its own
						// width is added when the next chip is placed.
						rowWidth = 0;
						tvp.topMargin = splitLen;
						// With no horizontal rule the chip sits at the container's left edge,
						// under the previous chip.
						tvp.addRule(RelativeLayout.BELOW, i);
						lineImg++;
					} else {
						rowWidth = rowWidth + splitLen;
						tvp.leftMargin = splitLen;
						tvp.addRule(RelativeLayout.RIGHT_OF, i);
						// Top alignment keeps chips of one row on one line even if their heights
						// differ.
						tvp.addRule(RelativeLayout.ALIGN_TOP, i);
					}
				}

				ship_goods.addView(tv, tvp);
			}

			// good_img is bottom-aligned to temp_view, so this margin sets the icon's height: 8 px
			// from the top when the goods take several rows, half the row height when they fit on
			// one.
			LayoutParams tempp = (LayoutParams) temp_view.getLayoutParams();
			if (lineImg > 1) {
				tempp.topMargin = 8;
			} else {
				tempp.topMargin = good_layout_h / 2;
			}
			LayoutParams tempp_img = (LayoutParams) good_img.getLayoutParams();
			tempp_img.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.temp_view);
		} else {
			ship_goods.setVisibility(View.GONE);
			good_desc.setVisibility(View.VISIBLE);
			// With no goods the icon takes the full row height next to the plain description.
			good_img.getLayoutParams().height = good_layout_h;
		}
	}

	private void addLines() {
		ship_xianlus.removeAllViews();

		String start = String.valueOf(map.get("START_STATION_DESC"));
		String end = String.valueOf(map.get("END_STATION_DESC"));
		// The route chips are replaced by the description only when both stations are empty;
		// either one alone still shows.
		if (Utils.isEmpty(start) && Utils.isEmpty(end)) {
			ship_xianlus.setVisibility(View.GONE);
			xianlu_desc.setVisibility(View.VISIBLE);
			xianlu_img.getLayoutParams().height = good_layout_h;
		} else {
			ship_xianlus.setVisibility(View.VISIBLE);
			xianlu_desc.setVisibility(View.GONE);

			if (Utils.isNotEmpty(start)) {
				addLine("出发地 — " + start, 0);
			}
			if (Utils.isNotEmpty(end)) {
				// Index 1 gives the destination chip a top gap, even when it is the only chip.
				addLine("目的地 — " + end, 1);
			}

		}

	}

	private void addLine(String textName, int i) {
		TextView tv = new TextView(this);
		LinearLayout.LayoutParams tvp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		tv.setBackgroundResource(R.drawable.text_bg_shape3);
		tv.setText(textName);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tv.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
		tv.setSingleLine(true);
		tv.setPadding(textBgPadding, 8, textBgPadding, 8);
		tv.setGravity(Gravity.CENTER);

		if (i > 0) {
			tvp.topMargin = splitLen;
		}

		ship_xianlus.addView(tv, tvp);
	}

	private void addUsers() {
		ship_user.removeAllViews();

		// Emptiness is judged on the whole map, not on the shipper fields.
		if (map.size() == 0) {
			ship_user.setVisibility(View.GONE);
			user_desc.setVisibility(View.VISIBLE);
			user_img.getLayoutParams().height = good_layout_h;
		} else {
			ship_user.setVisibility(View.VISIBLE);
			user_desc.setVisibility(View.GONE);
			String temp = String.valueOf(map.get("SHIPPER_NAME"));
			if (Utils.isNotEmpty(temp)) {
				addUser(temp, 0);
			}

			temp = String.valueOf(map.get("SHIPPER_PHONE"));
			if (Utils.isNotEmpty(temp)) {
				addUser(temp, 1);
			}

			temp = String.valueOf(map.get("SHIPPER_AREA_DESC"));
			if (Utils.isNotEmpty(temp)) {
				if (Utils.isNotEmpty(String.valueOf(map.get("SHIPPER_ADDRESS")))) {
					// Area and street address share one chip, joined by a full-width dash.
					temp = temp + "－" + map.get("SHIPPER_ADDRESS");
				}
				addUser(temp, 2);
			}
		}
	}

	private void addUser(String textName, int i) {
		TextView tv = new TextView(this);
		RelativeLayout.LayoutParams tvp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		tv.setBackgroundResource(R.drawable.text_bg_shape);
		tv.setText(textName);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tv.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
		tv.setSingleLine(true);
		tv.setPadding(textBgPadding, 8, textBgPadding, 8);
		tv.setGravity(Gravity.CENTER);

		// Name, phone and address get ids 1, 2 and 3: the phone is placed right of id 1 (the name)
		// and the address below id 2 (the phone).
		tv.setId(i + 1);
		if (i == 1) {
			tvp.leftMargin = splitLen;
			tvp.addRule(RelativeLayout.RIGHT_OF, i);
		} else if (i == 2) {
			tvp.topMargin = splitLen;
			tvp.addRule(RelativeLayout.BELOW, i);
		}

		ship_user.addView(tv, tvp);
	}

	private void addListener() {
		top_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});

	}

	private void back() {
		finish();
	}

	// 返回前退出
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Only the first back press finishes the screen; repeats from a held key go to the default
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
