/*
 * Bottom sheet dialog for editing one goods name. The field is filled from the GOODS_NAME entry of
 * the caller's map, and the keyboard is requested when the dialog opens. The caller's click
 * listener receives taps on both the close image and the submit button. checkData rejects a blank
 * name with a toast, and getData returns the trimmed name under the same key.
 */
package com.telrelor.dialog.my;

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

import com.telrelor.handlogis.R;
import com.telrelor.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * 货物提交底部弹出对话框
 *
 */

public class GoodDialog extends Dialog{

	private ImageView hide_img;
	private Button submit_btn;
	private EditText good_name;
	
	/**货物数据*/
	private Map<String,Object> map;
	private View.OnClickListener clickListener;

	
	public GoodDialog(Context mContext) {
		super(mContext,R.style.dialog);
	}
	
	public GoodDialog(Context mContext,View.OnClickListener clickListener,Map<String,Object> map) {
		super(mContext,R.style.dialog);
		this.map = map;
		this.clickListener = clickListener;
		setDialog();
	}

	/**
	 * 设置窗口显示
	 */
	private void setDialog() {
		Window dialogWindow = getWindow();  
		dialogWindow.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);//可以设置显示的位置
		dialogWindow.setWindowAnimations(R.style.animBottom);//添加动画
	}
	
	/**
	 * 对话框刷新
	 * map 货物数据
	 */
	public void refresh(Map<String,Object> map){
		this.map = map;
		// good_name is only set in onCreate, so before that the new map is just stored and
		// onCreate loads it.
		if(good_name != null){
			good_name.setFocusableInTouchMode(true);
			good_name.requestFocus();
			loadData();
		}
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_my_good);

		hide_img = (ImageView) findViewById(R.id.hide_img);
		// Close and submit share one listener, so it must tell them apart by the view passed in.
		hide_img.setOnClickListener(clickListener);
		good_name = (EditText) findViewById(R.id.good_name);
		good_name.setFocusableInTouchMode(true);  
		// Asks for the soft keyboard to show when the window gets focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		submit_btn = (Button) findViewById(R.id.submit_btn);
		submit_btn.setOnClickListener(clickListener);
		
		loadData();
		setCanceledOnTouchOutside(true);
	}
	
	/**
	 * 加载展示数据
	 */
	private void loadData(){
		good_name.setText(String.valueOf(map.get("GOODS_NAME")));
		// Puts the cursor after the loaded text.
		good_name.setSelection(good_name.getText().length());
	}
	
	/**
	 * 数据校验
	 */
	public boolean checkData(){
		boolean flag = true;
		// A name of spaces alone counts as empty.
		if(Utils.isEmpty(good_name.getText().toString().trim())){
			Utils.displayToast(getContext(), "货物名称不能为空哦！");
			flag = false;
		}
		
		return flag;
	}
	
	public Map<String,Object> getData(){
		Map<String,Object> returnMap = new HashMap<String,Object>();
		String temp = good_name.getText().toString().trim();
		returnMap.put("GOODS_NAME",temp);
		
		return returnMap;
	}
	
}
