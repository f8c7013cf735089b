/*
 * Update prompt that shows the new version number and offers to update now or skip. Choosing
 * update records a flag in preferences, starts the UpdateVersion service and closes the dialog;
 * choosing skip only closes it.
 */
package com.telrelor.dialog.common;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telrelor.handlogis.R;
import com.telrelor.widget.service.UpdateVersion;

public class VersionDialog extends Dialog {
	private float version;
	private Context context;
	private Button new_btn, old_btn;
	private TextView version_text;

	public VersionDialog(Context context, float version) {
		super(context, R.style.dialog);
		this.context = context;
		// Kept until onCreate, which is when both texts are built from it.
		this.version = version;
		setDialog();
	}

	private void setDialog() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_version);
		version_text = (TextView) findViewById(R.id.version_text);
		// The float is concatenated as is, so 2.1f shows as "2.1" and 3f shows as "3.0".
		version_text.setText("掌上指南车V" + version + "版已更新");
		new_btn = (Button) findViewById(R.id.new_btn);
		old_btn = (Button) findViewById(R.id.old_btn);
		new_btn.setText("前往更新" + version + "版");
		new_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mode 0 is private mode. commit writes synchronously, so the flag is stored
				// before the service is started below.
				SharedPreferences userInfo = context
						.getSharedPreferences("userInfo", 0);
				SharedPreferences.Editor edit = userInfo.edit();
				edit.putBoolean("isDownload", true);
				edit.commit();
				Intent updateIntent = new Intent(context, UpdateVersion.class);
				context.startService(updateIntent);
				dismiss();
			}
		});
		old_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

}
