/*
 * Lets the user pick departure and destination cities through one shared ShipXianluDialog, then
 * opens CompanyActivity with both city IDs and the device's last known position. currArea records
 * which field opened the dialog, so the dialog's confirm listener writes the chosen cityId and
 * cityName into the right pair of field and label. search refuses to continue until both IDs are
 * set.
 */
package com.telrelor.handlogis.xianlu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.telrelor.dialog.home.ShipXianluDialog;
import com.telrelor.handlogis.R;
import com.telrelor.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 线路：选择出发地和目的地，查询经营该线路的物流企业
 */
public class XianluActivity extends Activity {

	private TextView start_station, end_station;
	private ShipXianluDialog dialog;
	/** 1 出发地，2 目的地：选择框确定后写入哪一个 */
	private int currArea = 1;
	/**
	 * City IDs of the current choices; they stay empty until chosen and are handed to
	 * dialog.refresh when the dialog is reopened.
	 */
	private String startStation = "", endStation = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xianlu);

		TextView main_title = (TextView) findViewById(R.id.main_title);
		main_title.setText("线路查询");

		// The listener reads start_station and end_station only when clicked, by which time
		// onCreate has assigned them below.
		dialog = new ShipXianluDialog(this, new OnClickListener() {
			public void onClick(View v) {
				Map<String, String> map = dialog.getData();
				if (currArea == 1) {
					startStation = map.get("cityId");
					start_station.setText(map.get("cityName"));
				} else {
					endStation = map.get("cityId");
					end_station.setText(map.get("cityName"));
				}
				dialog.dismiss();
			}
		});
		start_station = (TextView) findViewById(R.id.start_station);
		start_station.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectArea(1, startStation);
			}
		});
		end_station = (TextView) findViewById(R.id.end_station);
		end_station.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectArea(2, endStation);
			}
		});
		findViewById(R.id.search).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				search();
			}
		});
	}

	private void selectArea(int area, String cityId) {
		// Must be set before the dialog is shown, since the confirm listener reads it to decide
		// which field to fill.
		currArea = area;
		dialog.refresh(cityId);
		dialog.show();
	}

	/**
	 * 带着线路和当前位置进入物流企业列表
	 */
	private void search() {
		// Utils.isEmpty also treats the text "null" as not chosen.
		if (Utils.isEmpty(startStation)) {
			Utils.displayToast(this, R.string.ship_xianlu_start_no);
		} else if (Utils.isEmpty(endStation)) {
			Utils.displayToast(this, R.string.ship_xianlu_end_no);
		} else {
			HashMap<String, String> localMap = new HashMap<String, String>();
			localMap.put("startStation", startStation);
			localMap.put("endStation", endStation);
			Location location = lastLocation();
			// With no fix, both coordinates are sent as empty strings rather than left out.
			localMap.put("latitude", location == null ? "" : String.valueOf(location.getLatitude()));
			localMap.put("lontitude", location == null ? "" : String.valueOf(location.getLongitude()));
			Intent intent = new Intent(this, CompanyActivity.class);
			intent.putExtra("localMap", localMap);
			startActivity(intent);
		}
	}

	/**
	 * 设备最后一次已知的位置，没有（或没有定位权限）时为null
	 */
	private Location lastLocation() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// Only enabled providers are listed; the first one with a non-null last fix wins, in
			// provider order, not by age or accuracy.
			for (String provider : lm.getProviders(true)) {
				Location location = lm.getLastKnownLocation(provider);
				if (location != null) {
					return location;
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return null;
	}
}
