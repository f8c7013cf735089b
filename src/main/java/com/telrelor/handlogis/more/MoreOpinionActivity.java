/*
 * Collects an opinion (limited to num characters) and an e-mail address and submits them to the
 * web service. A text watcher keeps a remaining-character label and the ifExceed flag up to date.
 * Tapping the label opens a list dialog whose options depend on ifExceed, and getDialogVal acts on
 * the chosen position. The submit button runs the checks in checkData and then a confirm dialog.
 * Its ensure button starts loadData, whose worker thread stores the reply in list and signals
 * MyHandler to report the result on the UI thread.
 */
package com.telrelor.handlogis.more;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrelor.dialog.common.ConfirmDialog;
import com.telrelor.dialog.common.ListViewDialog;
import com.telrelor.dialog.common.Waiting;
import com.telrelor.handlogis.R;
import com.telrelor.utils.SoapObjectUtils;
import com.telrelor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 更多-意见建议
 * 
 */
public class MoreOpinionActivity extends Activity {

	private Waiting waiting;
	private ListViewDialog dialog;
	private ConfirmDialog confirmDialog;

	private RelativeLayout top;
	private ImageButton top_back;

	private TextView more_opinion_msg;// 输入字数提示
	private EditText more_opinion;// 意见内容
	private EditText more_mail;// 邮箱
	private Button more_submit_btn;// 提交

	/**
	 * Holds the web-service reply. The worker thread replaces it, setting null on an exception,
	 * and the handler reads it on the UI thread.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

	// 限制字数
	private int num = 140;
	/**
	 * True while the text is longer than num. It flips only when the length crosses the limit, so
	 * the background change and toast happen once per crossing, not on every keystroke.
	 */
	private boolean ifExceed = false;// 是否超出限制标志
	// 对话框的文本
	private String[] noExceed = { "清空文字", "取消" };
	/**
	 * The truncate option comes first here, so position 0 means "truncate" only while ifExceed is
	 * true. getDialogVal relies on this order.
	 */
	private String[] yesExceed = { "清空超出限制文字", "清空文字", "取消" };

	// 对话框的list
	private List<Map<String, Object>> dialogList = new ArrayList<Map<String, Object>>();

	private Handler mHandler = new MyHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_opinion);

		((TextView) findViewById(R.id.main_title)).setText("意见建议");

		top = (RelativeLayout) findViewById(R.id.top);
		top_back = (ImageButton) findViewById(R.id.top_back);
		top_back.setVisibility(View.VISIBLE);
		top_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});

		// 实例化对话框
		dialog = new ListViewDialog(this, dialogList, 1);

		more_opinion_msg = (TextView) findViewById(R.id.more_opinion_msg);
		more_opinion_msg.setText(String.valueOf(num));

		more_opinion = (EditText) findViewById(R.id.more_opinion);
		more_opinion.addTextChangedListener(new TextWatcher() {

			private CharSequence temp;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// afterTextChanged reads temp. onTextChanged runs before afterTextChanged for each
				// edit, so temp is set by then.
				temp = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Example: 150 characters gives number -10 and the label "-10   ×". An empty field
				// gives exactly "140" with no mark, which the label click listener reads as
				// "nothing to clear".
				int number = num - s.length();
				String msg = String.valueOf(number);
				if (number < num) {
					msg += "   ×";
				}
				more_opinion_msg.setText(msg);
				// 如果余数小于0，表示超过限制字数
				if (temp.length() > num) {
					// 改变显示
					if (!ifExceed) {
						more_opinion_msg
								.setBackgroundResource(R.drawable.more_opinion_shape2);
						Utils.displayToast(MoreOpinionActivity.this, "已超出"
								+ num + "字限制");
						ifExceed = true;
					}
				} else {
					// 改变显示
					if (ifExceed) {
						more_opinion_msg
								.setBackgroundResource(R.drawable.more_opinion_shape);
						ifExceed = false;
					}
				}
			}
		});
		more_opinion_msg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 余数标签不为初始字数的时候才弹出对话框
				if (!more_opinion_msg.getText().toString()
						.equals(String.valueOf(num))) {
					// 刷新数据
					dialog.refresh(dialogData());
					// 显示对话框
					dialog.show();
				}
			}
		});
		more_mail = (EditText) findViewById(R.id.more_mail);
		more_mail.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (!Utils.isEmail(more_mail.getText().toString())) {
						Utils.displayToast(MoreOpinionActivity.this,
								R.string.emailErr);

					} else {
						InputMethodManager imm = (InputMethodManager) v
								.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
						if (imm.isActive()) {
							imm.hideSoftInputFromWindow(
									v.getApplicationWindowToken(), 0);
						}
					}
					// Enter is consumed whether or not the address is valid, so the key is not
					// passed on to the field.
					result = true;
				}
				return result;
			}
		});

		more_submit_btn = (Button) findViewById(R.id.more_submit_btn);
		more_submit_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				checkData();
			}
		});

		// clickListener is an instance field set during construction, before onCreate runs, so it
		// is already non-null here.
		confirmDialog = new ConfirmDialog(this, clickListener,
				R.drawable.msg_warn_big2, "您确定要提交意见？");
	}

	/**
	 * 对话框数据
	 */
	private List<Map<String, Object>> dialogData() {
		String[] datas = noExceed;
		if (ifExceed) {
			datas = yesExceed;
		}

		// The two option arrays differ in length (2 vs 3), so the cached list's size shows which
		// set it holds. The list is rebuilt only when ifExceed has switched.
		if (dialogList.size() != datas.length) {
			// 每次清空
			dialogList = new ArrayList<Map<String, Object>>();
			Map<String, Object> map;
			for (String str : datas) {
				map = new HashMap<String, Object>();
				map.put("text", str);
				map.put("icon", null);

				dialogList.add(map);
			}
		}

		return dialogList;
	}

	/**
	 * 根据list（也就是根据ifExceed）来获取对话框选项
	 * 
	 * @param position
	 *            0：第一个，1：第二个
	 */
	public void getDialogVal(int position) {
		// 是否超出限制字数
		if (ifExceed) {
			if (position == 0) {// 清空超出限制文字
				// 从0到规定限制的字
				String opinion = more_opinion.getText().toString();
				// Reached only while ifExceed is true, so the text is longer than num and
				// substring stays in bounds. Example: 150 characters keeps the first 140 and
				// places the cursor at 140, the end. Setting the text re-runs the watcher, which
				// clears ifExceed.
				opinion = opinion.substring(0, num);
				more_opinion.setText(opinion);
				// 把光标定位到EditText的最后，不定位会跑到最前面
				more_opinion.setSelection(num);
			} else if (position == 1) {// 清空文字
				more_opinion.setText("");
			}
		} else {
			if (position == 0) {// 清空文字
				more_opinion.setText("");
			}
		}
	}

	/**
	 * 检查用户点击提交按钮后输入的数据
	 */
	private void checkData() {
		// 检查是否有输入内容
		String opinion = more_opinion.getText().toString();
		String mail = more_mail.getText().toString();
		// The checks run in order: empty opinion, over the limit, empty mail, bad mail format. The
		// first failure shows its toast, and the confirm dialog appears only when all of them
		// pass.
		if (Utils.isEmpty(opinion)) {
			Utils.displayToast(this, R.string.opinion_empty);
		} else if (ifExceed) {// 判断输入内容是否超过限制
			Utils.displayToast(this, R.string.opinion_exceed);
		} else if (Utils.isEmpty(mail)) {
			Utils.displayToast(this, R.string.mail_hint);
		} else if (!Utils.isEmail(mail)) {
			Utils.displayToast(this, R.string.emailErr);
		} else {
			confirmDialog.show();
		}
	}

	/**
	 * 提交意见
	 */
	private void loadData() {
		// 判断网络是否可用
		if (Utils.isNetworkConnected(this)) {
			// 显示等待框
			waiting = new Waiting(this, top.getHeight());
			waiting.show();

			new Thread(new Runnable() {

				@Override
				public void run() {
					// 访问WebService
					try {
						// Each row pairs a web-service parameter name with its value, and the text
						// is read from the fields at the moment of sending.
						String[][] reqArray = {
								{
										"OpinionDesc",
										more_opinion.getText().toString() },
								{ "MemberId",
										Utils.getMemberId(MoreOpinionActivity.this) },
								{ "Email", more_mail.getText().toString() } };

						list = SoapObjectUtils
								.getSoapList("insertOpinion", reqArray);
					} catch (Exception e) {
						e.printStackTrace();
						list = null;
					}
					// 发送消息
					mHandler.sendEmptyMessage(0);
				}
			}).start();
		} else {
			Utils.displayToast(this, Utils.netWorkNoMsg);
		}
	}

	/**
	 * Handler:跟UI交互
	 * 
	 */
	private static class MyHandler extends Handler {
		private final MoreOpinionActivity mActivity;

		public MyHandler(MoreOpinionActivity activity) {
			mActivity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			if (mActivity != null) {
				// 关闭等待框
				if (mActivity.waiting != null && mActivity.waiting.isShowing()) {
					mActivity.waiting.dismiss();
				}
				// 给出提示，服务器连接异常
				if (mActivity.list == null || mActivity.list.size() == 0) {
					Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
					return;
				}
				// 判断是否提交成功
				String returnMsg = mActivity.list.get(0).get("res").toString();
				if ("success".equals(returnMsg)) {
					// 清空文字
					mActivity.more_opinion.setText("");
					Utils.displayToast(mActivity, R.string.opinion_success);
				} else {
					Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
				}
			}
		}
	}

	/**
	 * Dialog按钮监听
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Dismissing before the switch closes the dialog for every button; only the ensure
			// button submits.
			confirmDialog.dismiss();
			switch (v.getId()) {
			// 确定提交意见
			case R.id.confirm_ensure_btn:
				loadData();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 返回
	 */
	private void back() {
		this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Only the first back-key press leaves the screen; repeats from a held key go to the
			// default handling.
			if (event.getRepeatCount() == 0) {
				back();
				result = true;
			} else {
				result = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}
}
