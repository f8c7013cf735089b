/*
 * Binds company records, each a map of fields such as NAME, PHONE and COMPANY_DIS, to list rows
 * for three screens chosen by index: 1 for the company locating screen, 2 for the collection
 * screen, and any other value for the branch screen. The index picks the row layout and which
 * controls show. It also decides which activity the context is cast to when a phone, collect or
 * branch tap is forwarded, so the context must be that activity. getView reuses holders through
 * the view tag and formats the distance in metres or kilometres with the number coloured. On
 * screens other than 1, a tap on a row's bottom area opens the company location in a map app.
 */
package com.telrelor.adaptor.xianlu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrelor.handlogis.R;
import com.telrelor.handlogis.xianlu.CompanyActivity;
import com.telrelor.handlogis.xianlu.CompanyBranchActivity;
import com.telrelor.handlogis.xianlu.CompanyCollectActivity;
import com.telrelor.utils.Utils;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

/**
 * 线路
 * 
 */
public class CompanyAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	private List<Map<String, Object>> mData = null;
	/**
	 * Screen selector, read at bind time and again inside click handlers; the casts in getView
	 * show which activity each value expects.
	 */
	private int index = 0; // 标志

	// 构造函数
	public CompanyAdapter(Context context, List<Map<String, Object>> data, int index) {
		this.context = context;
		this.mInflater = LayoutInflater.from(this.context);
		this.mData = data;
		this.index = index;
	}

	/**
	 * There is no per-row state to reset here, so only the list is swapped and the rows redrawn.
	 */
	public void refresh(List<Map<String, Object>> mData) {
		this.mData = mData;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CompanyView view; // 自定义视图
		if (convertView == null) {
			view = new CompanyView();
			// The layout is chosen once per inflated row; index is fixed for the adapter, so
			// recycled rows always match it.
			if (index == 1) {
				convertView = mInflater.inflate(R.layout.adaptor_company2, null);
			} else {
				convertView = mInflater.inflate(R.layout.adaptor_company, null);
			}
			view.company_layout = (RelativeLayout) convertView.findViewById(R.id.company_layout);
			view.company_collect = (Button) convertView.findViewById(R.id.company_collect);
			view.company_name = (TextView) convertView.findViewById(R.id.company_name);
			view.company_dis = (TextView) convertView.findViewById(R.id.company_dis);
			view.company_link_man = (TextView) convertView.findViewById(R.id.company_link_man);
			view.company_bottom_layout = (RelativeLayout) convertView.findViewById(R.id.company_bottom_layout);
			view.company_address = (TextView) convertView.findViewById(R.id.company_address);
			convertView.setTag(view);
		} else {
			view = (CompanyView) convertView.getTag();
		}

		final Map<String, Object> map = mData.get(position);

		view.company_name.setText(String.valueOf(map.get("NAME")));
		view.company_link_man.setText(String.valueOf(map.get("LINK_MAN")));
		// A row with a phone gets the phone icon and a click that asks the hosting activity to
		// call. Otherwise both are cleared so a recycled row does not keep the previous company's
		// handler.
		if (Utils.isNotEmpty(String.valueOf(map.get("PHONE")))) {
			view.company_link_man.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.company_phone, 0);
			view.company_link_man.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (index == 1) {// 公司定位线路
						((CompanyActivity) context).tel(String.valueOf(map.get("PHONE")));
					} else if (index == 2) {// 我的收藏
						((CompanyCollectActivity) context).tel(String.valueOf(map.get("PHONE")));
					} else {
						((CompanyBranchActivity) context).tel(String.valueOf(map.get("PHONE")));
					}
				}
			});
		} else {
			view.company_link_man.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			view.company_link_man.setOnClickListener(null);
		}
		String companyDis = String.valueOf(map.get("COMPANY_DIS"));

		String unit = "米";
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		if (Utils.isNotEmpty(companyDis)) {
			// COMPANY_DIS must parse as a whole number of metres. From 1000 up it is shown rounded
			// to kilometres; for example, 2600 becomes 2.6 and rounds to 3.
			if (Long.valueOf(companyDis) >= 1000) {
				companyDis = String.valueOf(Math.round(Float.valueOf(companyDis) / 1000));
				unit = "公里";
			}
			ssb.append("距离我" + companyDis + unit);
			// The colour starts at offset 3, just past the three-character prefix, and spans only
			// the number, so the unit stays uncoloured.
			ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.btn_def_color)), 3, companyDis.length() + 3,
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		} else {
			ssb.append("未提供位置信息");
		}
		view.company_dis.setText(ssb);

		if (index == 1) {// 公司定位
			view.company_collect.setVisibility(View.GONE);
			if (!"0".equals(String.valueOf(map.get("IF_SMS")))) {
				SpannableStringBuilder smsText = new SpannableStringBuilder(context.getResources().getString(R.string.sms_open));
				// Colours the first three characters of the SMS string. Any IF_SMS other than "0",
				// including a missing value, counts as enabled.
				smsText.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.btn_def_color)), 0, 3,
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				view.company_address.setText(smsText);
				view.company_address.setCompoundDrawablesWithIntrinsicBounds(R.drawable.line_sms, 0, 0, 0);
				view.company_address.setCompoundDrawablePadding(5);
			} else {
				view.company_address.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				view.company_address.setText(R.string.sms_open_no);
			}
			// BRANCH_NUM must parse as an int here, or binding the row throws.
			String branchText = "，" + String.format(context.getResources().getString(R.string.branchNum), Integer.parseInt(String.valueOf(map.get("BRANCH_NUM"))));
			ssb.append(branchText);
			// The distance text was set just above, so its length is where the appended text
			// starts. The colour begins two characters later, past the comma and one more
			// character of the format string, and covers the branch count's digits.
			ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.btn_def_color)), view.company_dis.getText().toString().length() + 2, view.company_dis
					.getText().toString().length() + 2 + String.valueOf(map.get("BRANCH_NUM")).length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			view.company_dis.setText(ssb);
			if (!"0".equals(String.valueOf(map.get("BRANCH_NUM")))) {
				view.company_dis.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.list_triangle, 0);
				view.company_dis.setCompoundDrawablePadding(10);
			} else {
				view.company_dis.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			// Only a nonzero branch count opens the branch screen; the triangle icon set above
			// marks those rows.
			view.company_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!"0".equals(String.valueOf(map.get("BRANCH_NUM")))) {
						((CompanyActivity) context).intentBranch(String.valueOf(map.get("COMPANY_ID")), String.valueOf(map.get("NAME")));
					} else {
						Utils.displayToast(context, "该物流企业没有营业网点！");
					}
				}
			});
		} else {// 收藏/网点
			view.company_collect.setVisibility(View.VISIBLE);
			if ("0".equals(String.valueOf(map.get("IF_COLLECT")))) {
				view.company_collect.setBackgroundResource(R.drawable.white_shape3);
				view.company_collect.setTextColor(Color.WHITE);
				view.company_collect.setText(R.string.collect3);
			} else {
				view.company_collect.setBackgroundResource(R.drawable.white_shape);
				view.company_collect.setTextColor(context.getResources().getColor(R.color.order_color));
				view.company_collect.setText(R.string.collect4);
			}
			view.company_collect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Forwards the position so the hosting screen changes the collect state
					// itself. The button look above only reflects IF_COLLECT, where "0" picks the
					// filled style and the collect3 text.
					if (index == 3) {// 网点
						((CompanyBranchActivity) context).updateCollect(position);
					} else {
						((CompanyCollectActivity) context).updateCollect(position);
					}
				}
			});

			view.company_address.setText(String.valueOf(map.get("ADDRESS")));
			// Whether GPS_X is present alone decides both the map icon and whether the tap below
			// opens a map.
			if (Utils.isNotEmpty(String.valueOf(map.get("GPS_X")))) {
				view.company_address.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.company_gis, 0);
				view.company_address.setCompoundDrawablePadding(5);
			} else {
				view.company_address.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			view.company_bottom_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Utils.isNotEmpty(String.valueOf(map.get("GPS_X")))) {
						// If the named map app is installed, an intent URI targets it directly,
						// with GPS_Y first and GPS_X second and the name and address encoded.
						// Otherwise a standard geo URI, latitude then longitude, lets any map app
						// answer.
						if (Utils.isApkAvailable(context, "com.baidu.BaiduMap")) {
							try {
								// 名称和地址需编码，避免破坏intent地址
								String url = "intent://map/marker?location=" + String.valueOf(map.get("GPS_Y")) + ","
										+ String.valueOf(map.get("GPS_X")) + "&title=" + Uri.encode(String.valueOf(map.get("NAME"))) + "&content="
										+ Uri.encode(String.valueOf(map.get("ADDRESS")))
										+ "&src=znc_handlogis#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
								if (Utils.isNotEmpty(url)) {
									// Intent.getIntent parses the intent: URI along with its
									// package and scheme; malformed input ends in the catch and
									// nothing opens.
									Intent intent = Intent.getIntent(url);
									context.startActivity(intent);
								}
							} catch (URISyntaxException e) {
								e.printStackTrace();
							}
						} else {
							// If no app can handle the geo URI, startActivity throws and the catch
							// shows the no-map toast.
							try {
								Uri uri = Uri.parse("geo:" + String.valueOf(map.get("GPS_Y")) + "," + String.valueOf(map.get("GPS_X")));
								Intent it = new Intent(Intent.ACTION_VIEW, uri);
								context.startActivity(it);
							} catch (Exception e) {
								e.printStackTrace();
								Utils.displayToast(context, "您还没有安装任何地图应用！");
							}
						}
					} else {
						Utils.displayToast(context, "无法获取该企业位置！");
					}
				}
			});
		}
		return convertView;
	}

	// 自定义控件集合
	public class CompanyView {
		RelativeLayout company_layout;
		Button company_collect;
		TextView company_name, company_dis, company_link_man, company_address;
		RelativeLayout company_bottom_layout;
	}
}
