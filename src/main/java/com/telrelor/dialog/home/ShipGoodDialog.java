/*
 * Bottom-sheet form for a shipment's goods. Name and count are always shown; weight, volume and
 * packing sit on a second row that can expand. The caller supplies a map to prefill the fields,
 * which refresh can replace later, and one listener for the hide and submit controls. checkData
 * and getData read the fields back once the views exist. ifExpan tracks whether the extra row is
 * shown, and only expanListener and closeListener change it, moving the submit button and split
 * line to match.
 */
package com.telrelor.dialog.home;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telrelor.handlogis.R;
import com.telrelor.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class ShipGoodDialog extends Dialog {
	private EditText good_name, good_num, good_weight, good_tiji, good_pack;
	private Button expan_more_img, submit_btn;
	private ImageView hide_img;
	private RelativeLayout good_name_layout, good_num_layout, good_weight_layout,
			good_tiji_layout, good_pack_layout;
	/**
	 * True while the weight, volume and packing row is visible.
	 */
	private boolean ifExpan = false;
	private RelativeLayout.LayoutParams submitParams;
	private View ship_split_line;

	private View.OnClickListener clickListener;
	private Context mContext;

	private Map<String, String> map;

	/**
	 * Also skips setDialog, so the window keeps the style's default placement.
	 */
	public ShipGoodDialog(Context mContext) {
		super(mContext, R.style.dialog);
		// This constructor leaves map and clickListener null; loadData in onCreate then catches
		// the null map and only collapses the extra rows.
		this.mContext = mContext;
	}

	public ShipGoodDialog(Context mContext, View.OnClickListener clickListener,
			Map<String, String> map) {
		super(mContext, R.style.dialog);
		this.map = map;
		this.clickListener = clickListener;
		this.mContext = mContext;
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

	/**
	 * Before onCreate the views are null, so only the map is stored and onCreate's loadData uses
	 * it; after onCreate the fields reload at once.
	 */
	public void refresh(Map<String, String> map) {
		this.map = map;
		if (good_name != null) {
			loadData();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_good);

		// Called before Utils.widthPixels is read a few lines below.
		Utils.getPhoneWH(mContext);
		hide_img = (ImageView) findViewById(R.id.hide_img);
		hide_img.setOnClickListener(clickListener);

		good_name_layout = (RelativeLayout) findViewById(R.id.good_name_layout);
		good_name = (EditText) findViewById(R.id.good_name);
		good_name.setFocusableInTouchMode(true);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		int ship_good_split = (int) getContext().getResources().getDimension(
				R.dimen.ship_good_split);
		// Three equal columns with four gaps: at a width of 1080 px and a 30 px split, (1080 -
		// 120) / 3 = 320 px each, used for submit and the four small fields.
		int w = (Utils.widthPixels - ship_good_split * 4) / 3;

		submit_btn = (Button) findViewById(R.id.submit_btn);
		submitParams = (RelativeLayout.LayoutParams) submit_btn.getLayoutParams();
		submitParams.width = w;
		submit_btn.setOnClickListener(clickListener);

		good_num_layout = (RelativeLayout) findViewById(R.id.good_num_layout);
		good_num_layout.getLayoutParams().width = w;
		good_num = (EditText) findViewById(R.id.good_num);

		good_weight_layout = (RelativeLayout) findViewById(R.id.good_weight_layout);
		good_weight_layout.getLayoutParams().width = w;
		good_weight = (EditText) findViewById(R.id.good_weight);

		good_tiji_layout = (RelativeLayout) findViewById(R.id.good_tiji_layout);
		good_tiji_layout.getLayoutParams().width = w;
		good_tiji = (EditText) findViewById(R.id.good_tiji);

		good_pack_layout = (RelativeLayout) findViewById(R.id.good_pack_layout);
		good_pack_layout.getLayoutParams().width = w;
		good_pack = (EditText) findViewById(R.id.good_pack);

		expan_more_img = (Button) findViewById(R.id.expan_more_img);
		ship_split_line = findViewById(R.id.ship_split_line);
		expan_more_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expanListener();
			}
		});

		focusListener();

		// Runs after focusListener, so the focus set by prefilling already updates row
		// backgrounds, and after all views are found, since expanding and collapsing touch them.
		loadData();

		setCanceledOnTouchOutside(true);
	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		// A null map throws on the first get; the exception is caught and the form is left
		// collapsed.
		try {
			boolean currExpan = false;

			good_name.setText(map.get("GoodName"));
			good_num.setText(map.get("GoodNum"));
			// Focus goes to the name when it is empty, otherwise to the count with the cursor at
			// the end of its text.
			if (Utils.isEmpty(map.get("GoodName"))) {
				good_name.setFocusableInTouchMode(true);
				good_name.requestFocus();
			} else {
				good_num.setFocusableInTouchMode(true);
				good_num.requestFocus();
				if (map.get("GoodNum") != null) {
					good_num.setSelection(map.get("GoodNum").length());
				}
			}

			String temp = map.get("GoodWeight");
			if (Utils.isNotEmpty(temp)) {
				currExpan = true;
			}
			good_weight.setText(temp);

			temp = map.get("GoodTiji");
			if (Utils.isNotEmpty(temp)) {
				currExpan = true;
			}
			good_tiji.setText(temp);

			temp = map.get("GoodPack");
			if (Utils.isNotEmpty(temp)) {
				currExpan = true;
			}
			good_pack.setText(temp);

			// Any non-empty weight, volume or packing value opens the extra row, and all three
			// empty closes it. The ifExpan check skips the change when the state already matches.
			if (currExpan) {
				if (!ifExpan) {
					expanListener();
				}
			} else {
				if (ifExpan) {
					closeListener();
				}
			}
		} catch (Exception e) {
			closeListener();
		}
	}

	/**
	 * 展开监听
	 */
	private void expanListener() {
		good_weight_layout.setVisibility(View.VISIBLE);
		good_tiji_layout.setVisibility(View.VISIBLE);
		good_pack_layout.setVisibility(View.VISIBLE);
		// addRule replaces any earlier rule of the same verb, so the submit button now lines up
		// with the packing field instead of the count field.
		submitParams.addRule(RelativeLayout.ALIGN_TOP,
				R.id.good_pack_layout);
		submitParams.addRule(RelativeLayout.ALIGN_BOTTOM,
				R.id.good_pack_layout);

		RelativeLayout.LayoutParams splitParams = (RelativeLayout.LayoutParams) ship_split_line
				.getLayoutParams();
		splitParams.addRule(RelativeLayout.BELOW,
				R.id.good_pack_layout);
		// Zero width hides the split line while the row is expanded; closeListener restores
		// MATCH_PARENT.
		splitParams.width = 0;
		// Only closeListener shows this button again, and only loadData calls closeListener.
		expan_more_img.setVisibility(View.GONE);

		ifExpan = true;
	}

	/**
	 * 关闭监听
	 */
	private void closeListener() {
		good_weight_layout.setVisibility(View.GONE);
		good_tiji_layout.setVisibility(View.GONE);
		good_pack_layout.setVisibility(View.GONE);
		submitParams.addRule(RelativeLayout.ALIGN_TOP,
				R.id.good_num_layout);
		submitParams.addRule(RelativeLayout.ALIGN_BOTTOM,
				R.id.good_num_layout);

		RelativeLayout.LayoutParams splitParams = (RelativeLayout.LayoutParams) ship_split_line
				.getLayoutParams();
		splitParams.addRule(RelativeLayout.BELOW,
				R.id.good_num_layout);
		splitParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		expan_more_img.setVisibility(View.VISIBLE);

		ifExpan = false;
	}

	/**
	 * 设置聚焦监听
	 */
	private void focusListener() {
		// Each row layout passes clicks to its field, so a tap on the padding focuses the field.
		// Each field's focus change swaps the background of its row.
		good_name_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				good_name.setFocusableInTouchMode(true);
				good_name.requestFocus();
			}
		});

		good_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateEditBg(good_name_layout, hasFocus);
			}
		});

		good_num_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				good_num.setFocusableInTouchMode(true);
				good_num.requestFocus();
			}
		});

		good_num.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateEditBg(good_num_layout, hasFocus);
			}
		});

		good_weight_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				good_weight.setFocusableInTouchMode(true);
				good_weight.requestFocus();
			}
		});

		good_weight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateEditBg(good_weight_layout, hasFocus);
			}
		});

		good_tiji_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				good_tiji.setFocusableInTouchMode(true);
				good_tiji.requestFocus();
			}
		});
		good_tiji.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateEditBg(good_tiji_layout, hasFocus);
			}
		});

		good_pack_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				good_pack.setFocusableInTouchMode(true);
				good_pack.requestFocus();
			}
		});

		good_pack.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateEditBg(good_pack_layout, hasFocus);
			}
		});
	}

	/**
	 * 更新bg
	 */
	private void updateEditBg(RelativeLayout rLayout, boolean hasFocus) {
		if (hasFocus) {
			rLayout.setBackgroundResource(R.drawable.white_shape);
		} else {
			rLayout.setBackgroundResource(R.drawable.ship_shape);
		}
	}

	/**
	 * 数据检测
	 *
	 */
	public boolean checkData() {
		// Only the name is required; the count and the optional fields may be left empty.
		if (Utils.isEmpty(good_name.getText().toString().trim())) {
			Utils.displayToast(getContext(), "货物名称不能为空哦！");
			return false;
		}
		return true;
	}

	/**
	 * @return the data
	 */
	public Map<String, String> getData() {
		// Empty optional fields are stored as null rather than as an empty string. Name and
		// packing are trimmed first; count, weight and volume are read as typed.
		Map<String, String> returnMap = new HashMap<String, String>();

		String temp = good_name.getText().toString().trim();
		returnMap.put("GoodName", temp);
		// GoodDesc joins the parts in the order name, packing, count, weight, volume. For example,
		// name "Steel", packing "box", count "3", weight "50" and an empty volume give "Steel（box）
		// 3件 50kg".
		String goodDesc = temp;

		temp = good_pack.getText().toString().trim();
		if (Utils.isNotEmpty(temp)) {
			goodDesc = goodDesc + "（" + temp + "）";
		} else {
			temp = null;
		}
		returnMap.put("GoodPack", temp);

		temp = good_num.getText().toString();
		if (Utils.isNotEmpty(temp)) {
			goodDesc = goodDesc + " " + temp + "件";
		} else {
			temp = null;
		}
		returnMap.put("GoodNum", temp);

		temp = good_weight.getText().toString();
		if (Utils.isNotEmpty(temp)) {
			goodDesc = goodDesc + " " + temp + "kg";
		} else {
			temp = null;
		}
		returnMap.put("GoodWeight", temp);

		temp = good_tiji.getText().toString();
		if (Utils.isNotEmpty(temp)) {
			goodDesc = goodDesc + " " + temp + "m³";
		} else {
			temp = null;
		}
		returnMap.put("GoodTiji", temp);

		// The name goes in unchanged even when it is empty, since checkData is the only place that
		// rejects it.
		returnMap.put("GoodDesc", goodDesc);
		return returnMap;
	}
}
