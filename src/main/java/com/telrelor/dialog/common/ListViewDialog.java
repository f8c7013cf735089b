/*
 * Presents a list of map rows and sends the chosen position back to the activity that opened it.
 * mData can be replaced through refresh either before or after onCreate builds the adapter. index
 * decides which activity type context is cast to when an item is picked, and the dialog then
 * closes.
 */
package com.telrelor.dialog.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import com.telrelor.adaptor.common.DialogAdapter;
import com.telrelor.handlogis.R;
import com.telrelor.handlogis.more.MoreActivity;
import com.telrelor.handlogis.more.MoreOpinionActivity;
import com.telrelor.handlogis.more.MoreProblemActivity;
import com.telrelor.handlogis.ship.ShipActivity;
import com.telrelor.handlogis.xianlu.CompanyActivity;
import com.telrelor.handlogis.xianlu.CompanyBranchActivity;
import com.telrelor.handlogis.xianlu.CompanyCollectActivity;

import java.util.List;
import java.util.Map;

public class ListViewDialog extends Dialog {

	private Context context;
	private ListView dialog_list;
	private List<Map<String, Object>> mData;
	private DialogAdapter adapter;
	private int index;

	public ListViewDialog(Context context, List<Map<String, Object>> mData,
			int index) {
		super(context, R.style.dialog);
		this.context = context;
		this.mData = mData;
		this.index = index;
		setDialog();
	}

	private void setDialog() {
	}

	/**
	 * Before onCreate no adapter exists yet, so the list is kept and later used when onCreate
	 * builds the adapter; after that it goes straight to the adapter.
	 */
	public void refresh(List<Map<String, Object>> mData) {
		if (adapter != null) {
			adapter.refresh(mData);
		} else {
			this.mData = mData;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_list_view);
		dialog_list = (ListView) findViewById(R.id.dialog_list);
		// The adapter receives this dialog itself along with the current mData.
		adapter = new DialogAdapter(getContext(), mData, this);
		dialog_list.setAdapter(adapter);
		setCanceledOnTouchOutside(true);
	}

	/**
	 * Each index from 1 to 7 expects context to be one specific activity; for example, index 4
	 * casts it to ShipActivity. Any other index forwards nothing but still dismisses.
	 */
	public void itemOnclick(int position) {
		if (index == 1)
			((MoreOpinionActivity) context).getDialogVal(position);
		else if (index == 2)
			((MoreProblemActivity) context).getDialogVal(position);
		else if (index == 3)
			((MoreActivity) context).getDialogVal(position);
		else if (index == 4)
			((ShipActivity) context).getDialogVal(position);
		else if (index == 5)
			((CompanyActivity) context).getDialogVal(position);
		else if (index == 6)
			((CompanyCollectActivity) context).getDialogVal(position);
		else if (index == 7)
			((CompanyBranchActivity) context).getDialogVal(position);
		dismiss();
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}
}
