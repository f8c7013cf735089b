/*
 * Shows a static about screen with a bold title, a version line, a fixed description and a service
 * phone line, and closes it on the top back button or the first back-key press.
 */
package com.telrelor.handlogis.more;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telrelor.handlogis.R;
import com.telrelor.utils.Utils;

/**
 * 更多界面中的关于 Content
 */
public class MoreAboutActivity extends Activity {
	private ImageButton top_back;
	private TextView about_title;
	private TextView about_version;
	private TextView about_content;
	private TextView about_phone;
	private String aboutContent="掌上指南车，不仅是移动物流应用，更是物流新形象。公众版是掌上指南车产品面向物流货主的公众版本，只为方便广大物流货主而设计，帮助物流公司为货主提供物流跟踪、在线发货、线路查询等物流移动在线服务。";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_about);
		((TextView)findViewById(R.id.main_title)).setText("关于");
		top_back=(ImageButton)findViewById(R.id.top_back);
		top_back.setVisibility(View.VISIBLE);
		top_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		about_title = (TextView)findViewById(R.id.about_title);
		// setFakeBoldText makes the paint draw the title bold, with no bold typeface.
		about_title.getPaint().setFakeBoldText(true);
		about_version = (TextView)findViewById(R.id.about_version);
		// A versionCode of 1 triggers Utils.getVersionCode before Utils.versionName is read on the
		// next line.
		if(Utils.versionCode==1)
			Utils.getVersionCode(this);//获取版本号
		about_version.setText("V"+Utils.versionName+" for Android");
		about_content = (TextView)findViewById(R.id.about_content);
		about_content.setText(aboutContent);
		about_phone = (TextView)findViewById(R.id.about_phone);
		about_phone.setText("客服热线："+"000-00000000");
	}
	
	/**
	 * 返回
	 */
	private void back() {
		finish();
	}
	
	/**
	 * 设置回退按钮
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event (repeat count 0) closes the screen, and returning true stops
		// the default back handling from also running; repeats of a held key and all other keys go
		// to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
