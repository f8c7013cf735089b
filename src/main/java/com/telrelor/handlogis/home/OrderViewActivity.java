/*
 * Shows one shipment's detail screen. The header comes from the launching Intent, the tracking
 * history is fetched over SOAP on a worker thread and drawn as a vertical timeline, and a button
 * toggles the shipment's collected state on the server and in the local database. onCreate fills
 * the header first, so orderCode and ifCollect are set before the history thread and the collect
 * button use them. Worker threads leave their results in the static list and collectList fields,
 * then post to MyHandler or CollectHandler, which update the views. back() hands hisIndex and the
 * final ifCollect to the caller only when the screen was opened with a flag.
 */
package com.telrelor.handlogis.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrelor.db.DBManager;
import com.telrelor.dialog.common.Waiting;
import com.telrelor.handlogis.R;
import com.telrelor.handlogis.login.LoginActivity;
import com.telrelor.utils.SoapObjectUtils;
import com.telrelor.utils.Utils;

import java.util.List;
import java.util.Map;

/**
 * 详细信息页面
 */
public class OrderViewActivity extends Activity {

	private TextView company_name, company_line, order_code, huowu1, huowu2,
			huowu3, curr_status, curr_status_time;
	private RelativeLayout huowu2_layout, huowu3_layout, order_main_layout,
			top;
	private ImageButton top_back;
	private ProgressBar progressBar1;
	private List<Map<String, Object>> orderGoods;
	/**
	 * One display line per good, joined with the separator "abc". It is sent to the server and
	 * saved locally when collecting, and split on the same separator when the screen is opened
	 * with a flag.
	 */
	private String companyGoods = "";
	/**
	 * These are static, so every instance of this screen shares them. Worker threads write them
	 * and the handlers read them afterwards.
	 */
	private static List<Map<String, Object>> list, collectList;
	private DBManager dbMgr;// 数据库管理对象
	private String orderCode, orderStatus, statusTime;
	private Button order_collect;
	/**
	 * True while the shipment is collected. It decides which server call updateCollect makes and
	 * which style the button shows.
	 */
	private boolean ifCollect = false;
	private Waiting waiting;
	private String flag = "";
	/**
	 * Position of this shipment in the caller's list, read from the Intent in flag mode and
	 * returned by back().
	 */
	private int hisIndex = 0;

	/**
	 * Created during construction on the main thread, so its messages are handled there and may
	 * touch views.
	 */
	private Handler mHandler = new MyHandler(this);

	private Handler mCollectHandler = new CollectHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_view);
		((TextView) findViewById(R.id.main_title)).setText("运单详情");
		// Must run before the history thread starts, because loadData reads the orderCode that
		// updateOrder sets here.
		updateOrderGoods();
		top_back = (ImageButton) findViewById(R.id.top_back);
		top_back.setVisibility(View.VISIBLE);
		top_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});
		order_main_layout = (RelativeLayout) findViewById(R.id.order_main_layout);
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		//若网络正常，加载节点信息
		if (Utils.isNetworkConnected(this)) {
			// The SOAP call runs off the main thread. If it throws, no message is sent and the
			// progress bar stays visible.
			new Thread() {
				public void run() {
					try {
						loadData();
						mHandler.sendEmptyMessage(0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			}.start();
		} else {
			// Without a network nothing is fetched, so no timeline rows are ever added.
			progressBar1.setVisibility(View.GONE);
		}
		top = (RelativeLayout) findViewById(R.id.top);
		dbMgr = new DBManager(this);
		order_collect = (Button) findViewById(R.id.order_collect);
		// Runs after updateOrderGoods, so the button starts in the collected style when IF_COLLECT
		// marked it.
		setCollectEvent();
	}

	private void updateOrderGoods() {
		Intent intent = getIntent();
		company_name = (TextView) findViewById(R.id.company_name);
		company_line = (TextView) findViewById(R.id.company_line);
		order_code = (TextView) findViewById(R.id.order_code);
		huowu1 = (TextView) findViewById(R.id.huowu1);
		huowu2_layout = (RelativeLayout) findViewById(R.id.huowu2_layout);
		huowu2 = (TextView) findViewById(R.id.huowu2);
		huowu3_layout = (RelativeLayout) findViewById(R.id.huowu3_layout);
		huowu3 = (TextView) findViewById(R.id.huowu3);
		curr_status = (TextView) findViewById(R.id.curr_status);
		curr_status_time = (TextView) findViewById(R.id.curr_status_time);
		flag = intent.getStringExtra("flag");
		//flag为空时orderGoods为货物列表，否则为单条运单记录
		if (Utils.isEmpty(flag)) {
			orderGoods = (List<Map<String, Object>>) intent
					.getSerializableExtra("orderGoods");
			//显示货物信息，注意不止一个货物
			for (int i = 0; i < orderGoods.size(); i++) {
				Map<String, Object> map = orderGoods.get(i);
				// Example: GOOD_NAME "box", NUM "2", TIJI "" and REAL_WEIGHT "5" give "● box 2件
				// 5kg"; an empty field adds nothing. All four keys must hold values, since
				// toString is called on each.
				String huowu = "● " + map.get("GOOD_NAME").toString();
				String temp = map.get("NUM").toString();
				if (Utils.isNotEmpty(temp)) {
					huowu += " " + temp + "件";
				}
				temp = map.get("TIJI").toString();
				if (Utils.isNotEmpty(temp)) {
					huowu += " " + temp + "m³";
				}
				temp = map.get("REAL_WEIGHT").toString();
				if (Utils.isNotEmpty(temp)) {
					huowu += " " + temp + "kg";
				}
				// Only the first good fills the header through updateOrder. Goods from the fourth
				// on overwrite huowu3, while companyGoods keeps every one of them.
				if (i == 0) {
					updateOrder(map);
					huowu1.setText(huowu);
					companyGoods += huowu;
				} else if (i == 1) {
					huowu2_layout.setVisibility(View.VISIBLE);
					huowu2.setText(huowu);
					// "abc" is the same separator the flag branch splits on, so a saved record can
					// be shown again.
					companyGoods += "abc" + huowu;
				} else {
					huowu3_layout.setVisibility(View.VISIBLE);
					huowu3.setText(huowu);
					companyGoods += "abc" + huowu;
				}
			}
		} else {
			Map<String, Object> map = (Map<String, Object>) intent
					.getSerializableExtra("orderGoods");
			//记录列表中的索引值，返回时回传
			hisIndex = intent.getIntExtra("hisIndex", 0);
			//更新运单信息
			updateOrder(map);
			//处理公司货物信息
			companyGoods = String.valueOf(map.get("COMPANY_GOODS"));
			if (Utils.isNotEmpty(companyGoods)) {
				int i = 0;
				// Example: "● box 2件abc● bag 3m3" yields two lines, the second shown as "● bag
				// 3m³". As above, a fourth or later line overwrites huowu3.
				String[] ss = companyGoods.split("abc");
				for (String s : ss) {
					String huowu = s.replace("m3", "m³");
					if (i == 0) {
						huowu1.setText(huowu);
					} else if (i == 1) {
						huowu2_layout.setVisibility(View.VISIBLE);
						huowu2.setText(huowu);
					} else {
						huowu3_layout.setVisibility(View.VISIBLE);
						huowu3.setText(huowu);
					}
					i++;
				}
			}
			curr_status_time.setText("于"
					+ Utils.formatDateToChina(String.valueOf(map
							.get("STATUS_DATE"))));
			// In flag mode statusTime starts from the Intent. addOrderView replaces it with the
			// newest history time if the history loads.
			statusTime = String.valueOf(map.get("STATUS_DATE"));
		}
	}

	/**
	 * 更新收藏相关状态
	 * 
	 * @param map
	 */
	private void updateOrder(Map<String, Object> map) {
		//判断是否已收藏
		if (Utils.isNotEmpty(map.get("IF_COLLECT").toString())
				&& !"0".equals(map.get("IF_COLLECT").toString())) {
			// Any non-empty value other than "0" counts as collected. This only ever sets
			// ifCollect to true, never back to false.
			ifCollect = true;
		}
		company_name.setText(String.valueOf(map.get("COMPANY_NAME")));
		company_line.setText(String.valueOf(map.get("COMPANY_LINE")));
		order_code.setText("NO." + map.get("ORDER_ID"));
		// orderCode is the key used by loadData, updateCollect and onActivityResult.
		orderCode = String.valueOf(map.get("ORDER_ID"));
		orderStatus = String.valueOf(map.get("ORDER_STATUS"));
		curr_status.setText(String.valueOf(map.get("STATUS_NAME")));
	}

	/**
	 * 加载运单分析节点数据
	 */
	private void loadData() {
		String[][] reqArray = { { "OrderId", orderCode } };
		// The result, possibly null, stays in the static list for MyHandler to inspect after this
		// thread posts its message.
		list = SoapObjectUtils.getSoapList("orderHis", reqArray);
	}

	/**
	 * 渲染分析节点
	 */
	private void addOrderView() {
		// ifFirst stays true only for index 0. createOrderLayout uses it to choose the position
		// and style of the row.
		Boolean ifFirst = true;
		Map<String, Object> map = null;
		for (int i = 0; i < list.size(); i++) {
			map = list.get(i);
			// The first (newest) entry supplies the header status and the statusTime that
			// updateCollect sends.
			if (i == 0) {
				statusTime = map.get("OPER_TIME").toString();
				setCurrStatus(String.valueOf(map.get("STATUS_NAME")), statusTime);
			} else {
				ifFirst = false;
			}
			// Rows are numbered from 1, so row n can be placed below row n-1 by that number.
			createOrderLayout(ifFirst, (i + 1), map);  //每个节点信息的布局对象
		}
	}

	/**
	 * (关键）生成每个节点的RelativeLayout布局
	 * 
	 * @param ifFirst
	 *            是否为列表中的第一个元素
	 * @param i
	 *            为第几个元素
	 * @param map
	 */
	@SuppressLint("ResourceAsColor")
	private void createOrderLayout(Boolean ifFirst, int i,
			Map<String, Object> map) {
		//节点上方线段的统一高度
		int topLineHight = 30;
		RelativeLayout rl = new RelativeLayout(this);
		RelativeLayout.LayoutParams rlp = createLayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		rlp.leftMargin = 30;
		rlp.rightMargin = 30;
		// The row's id is its 1-based position i, which the next row's BELOW rule refers to.
		rl.setId(i);

		//该RelativeLayout控制节点的图片和图片上的两条线段
		RelativeLayout imgrl = new RelativeLayout(this);
		RelativeLayout.LayoutParams imgrlp = createLayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// The dot column stretches down to the spacer view below the info box, so the lower grey
		// line spans the full row height.
		imgrlp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.temp_view);// 底部与占位控件对齐
		imgrlp.addRule(RelativeLayout.ALIGN_PARENT_TOP,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// Child ids such as order_img_layout repeat in every row. RelativeLayout resolves rules
		// only among its own children, so each row lays out on its own.
		imgrl.setId(R.id.order_img_layout);//当前节点图片的布局ID

		// 上面一条灰色的直线
		View ivLine1 = new View(this);
		RelativeLayout.LayoutParams ivLinep1 = createLayoutParams(2,
				topLineHight);
		ivLinep1.addRule(RelativeLayout.CENTER_HORIZONTAL,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		ivLine1.setBackgroundColor(Color.GRAY);
		//根据节点ID来动态生成
		ivLine1.setId(2130837605 + i);

		// 节点的图片
		ImageView iv = new ImageView(this);
		RelativeLayout.LayoutParams ivp = createLayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		ivp.addRule(RelativeLayout.CENTER_HORIZONTAL,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// The dot sits below this row's upper line through the shared i-based id. The lower line
		// in turn sits below the dot through the next id.
		ivp.addRule(RelativeLayout.BELOW, 2130837605 + i);
		//根据节点ID来动态生成
		iv.setId(2130837606 + i);

		// 下方的灰色直线
		View ivLine2 = new View(this);
		RelativeLayout.LayoutParams ivLinep2 = new RelativeLayout.LayoutParams(
				2, RelativeLayout.LayoutParams.MATCH_PARENT);
		ivLinep2.addRule(RelativeLayout.CENTER_HORIZONTAL,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		ivLinep2.addRule(RelativeLayout.BELOW, 2130837606 + i);
		ivLine2.setBackgroundColor(Color.GRAY);

		// 节点图片左边的小三角形
		ImageView leftImg = new ImageView(this);
		RelativeLayout.LayoutParams leftImgp = createLayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		leftImgp.addRule(RelativeLayout.RIGHT_OF, R.id.order_img_layout);
		leftImgp.leftMargin = 15;
		// The top margin equals the upper line's height, so the triangle lines up with the dot.
		leftImgp.topMargin = topLineHight;
		leftImg.setId(R.id.order_left_triangle);

		//节点信息布局控制
		RelativeLayout infoRl = new RelativeLayout(this);
		RelativeLayout.LayoutParams infoRlp = createLayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		infoRlp.addRule(RelativeLayout.CENTER_VERTICAL,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		infoRlp.addRule(RelativeLayout.RIGHT_OF, R.id.order_left_triangle);
		infoRl.setId(R.id.order_site_info);

		//第一行，节点的操作时间
		TextView timeTv = createTextView(map.get("OPER_TIME").toString(), 14,
				Color.WHITE);
		RelativeLayout.LayoutParams timeTvp = createLayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		timeTvp.leftMargin = 20;
		timeTvp.topMargin = 5;
		timeTv.setId(R.id.time_text);

		//第二行，节点名称（公司、区域、操作状态等信息前后连接起来而成）
		TextView descTv = createTextView(
				map.get("SHORT_NAME") + "（" + map.get("AREA_DESC") + "）"
						+ map.get("STATUS_NAME"), 16, Color.WHITE);
		// String concatenation shows a missing SHORT_NAME, AREA_DESC or STATUS_NAME as "null".
		// OPER_TIME and LINKINFO are read with toString, so they must be present.
		RelativeLayout.LayoutParams descTvp = createLayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		descTvp.addRule(RelativeLayout.BELOW, R.id.time_text);
		descTvp.addRule(RelativeLayout.ALIGN_LEFT, R.id.time_text);
		descTvp.topMargin = 5;
		descTv.setId(R.id.desc_text);

		//第三行，联系方式
		TextView linkTv = createTextView(map.get("LINKINFO").toString(), 14,
				Color.WHITE);
		RelativeLayout.LayoutParams linkTvp = createLayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		linkTvp.addRule(RelativeLayout.BELOW, R.id.desc_text);
		linkTvp.addRule(RelativeLayout.ALIGN_LEFT, R.id.time_text);
		linkTv.setPadding(0, 5, 0, 5);

		View v = new View(this);//占位控件，位于节点信息下方
		// A 2-by-20 spacer below the info box. The dot column aligns its bottom to it, which
		// leaves 20 of height under the text in each row.
		RelativeLayout.LayoutParams vp = new RelativeLayout.LayoutParams(2, 20);
		vp.addRule(RelativeLayout.ALIGN_LEFT, R.id.order_site_info);
		vp.addRule(RelativeLayout.BELOW, R.id.order_site_info);
		v.setId(R.id.temp_view);

		//是否为第一条数据，根据不同情况使用第一条或后面的样式
		if (ifFirst) {
			//如果是第一条数据则位于顶部信息布局下方
			rlp.addRule(RelativeLayout.BELOW, R.id.order_top_main);
			rlp.topMargin = 20;
			iv.setImageResource(R.drawable.order_his_dot2);
			infoRl.setBackgroundResource(R.drawable.btn_shape2);
			leftImg.setImageResource(R.drawable.order_left_triangle);
			// With a single history entry the row is both first and last, so both grey lines are
			// hidden.
			ivLine1.setVisibility(View.INVISIBLE);// 隐藏上面的直线
		} else {
			//否则位于上一个节点布局下方，所以ID需要动态生成
			rlp.addRule(RelativeLayout.BELOW, i - 1);
			iv.setImageResource(R.drawable.order_his_dot);
			leftImg.setImageResource(R.drawable.order_left_triangle2);
			infoRl.setBackgroundResource(R.drawable.btn_gray_shape);
		}
		//list为静态变量
		if (list.size() == i) {
			//最底部数据下方留20作为下边界
			rlp.bottomMargin = 20;
			//隐藏最底部下方的灰色直线
			ivLine2.setVisibility(View.INVISIBLE);
		}
		//节点布局控制（图片和信息布局等）添加各子元素
		imgrl.addView(ivLine1, ivLinep1);
		imgrl.addView(ivLine2, ivLinep2);
		imgrl.addView(iv, ivp);
		rl.addView(imgrl, imgrlp);
		infoRl.addView(timeTv, timeTvp);
		infoRl.addView(descTv, descTvp);
		infoRl.addView(linkTv, linkTvp);
		rl.addView(leftImg, leftImgp);
		rl.addView(v, vp);
		rl.addView(infoRl, infoRlp);
		// Rows are appended in list order, so the first entry ends up at the top of the timeline.
		order_main_layout.addView(rl, rlp);
	}

	/**
	 * RelativeLayout.LayoutParams工具方法，所有控件或布局可用
	 * 
	 * @param width
	 *            宽度
	 * @param height
	 *            高度
	 * @return
	 */
	private RelativeLayout.LayoutParams createLayoutParams(int width, int height) {
		return new RelativeLayout.LayoutParams(width,
				height);
	}

	/**
	 * 创建TextView
	 * 
	 * @param text
	 *            文字
	 * @param textSize
	 *            文字大小
	 * @param textColor
	 *            文字颜色
	 * @return
	 */
	private TextView createTextView(String text, int textSize, int textColor) {
		TextView tv = new TextView(this);
		// Single line, so long text is cut off instead of wrapping.
		tv.setSingleLine(true);
		tv.setText(text);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		tv.setTextColor(textColor);
		return tv;
	}

	/**
	 * 设置当前最新的状态与时间
	 * 
	 * @param statusName
	 *            状态名称
	 * @param optTime
	 *            操作时间数据库格式
	 */
	private void setCurrStatus(String statusName, String optTime) {
		// An exception from date formatting is swallowed. The status name is already set by then,
		// but the time keeps its previous text.
		try {
			curr_status.setText(statusName);
			curr_status_time.setText("于"+ Utils.formatDateToChina(optTime));
		} catch (Exception e) {
		}
	}

	/**
	 * 设置收藏事件
	 */
	private void setCollectEvent() {
		if (ifCollect) {
			// The initial style reflects the ifCollect value set by updateOrder.
			order_collect.setBackgroundResource(R.drawable.order_collect2);
			order_collect.setText(R.string.collect2);
		}
		order_collect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//是否有登录
				if (Utils.isEmpty(Utils.getMemberId(OrderViewActivity.this))) {
					//跳转到登录界面，并使用setResult来返回结果
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putBoolean("ifResult", true);
					intent.putExtras(bundle);
					// Request code 0 is used; onActivityResult checks only the result code.
					startActivityForResult(intent.setClass(
							OrderViewActivity.this, LoginActivity.class), 0);
				} else {
					//判断网络是否正常
					if (Utils.isNetworkConnected(OrderViewActivity.this)) {
						// CollectHandler dismisses this dialog. It always receives its message,
						// because updateCollect catches its own errors.
						waiting = new Waiting(OrderViewActivity.this, top.getHeight());
						waiting.show();
						new Thread() {
							public void run() {
								updateCollect();
								try {
									mCollectHandler.sendEmptyMessage(0);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}.start();
					} else {
						Utils.displayToast(OrderViewActivity.this,
								Utils.netWorkNoMsg);
					}
				}
			}
		});
	}

	/**
	 * 更新后台收藏记录
	 */
	private void updateCollect() {
		try {
			// Adding calls setCollect with OptModel 4, and removing calls delCollect with OptModel
			// 5. CollectType is always "1", the same type onActivityResult queries.
			String methodName = "setCollect", optModel = "4", collectType = "1";
			if (ifCollect) {
				methodName = "delCollect";
				optModel = "5";
			}
			// In list mode statusTime stays null unless the history has loaded and addOrderView
			// has set it.
			String[][] reqArray = {
					{ "OrderId", orderCode },
					{ "MemberId", Utils.getMemberId(this) },
					{ "OrderStatus", orderStatus },
					{ "CompanyName", company_name.getText().toString() },
					{ "CompanyLine", company_line.getText().toString() },
					{ "CompanyGoods", companyGoods },
					{ "StatusDate", statusTime },
					{ "StatusName", curr_status.getText().toString() },
					{ "CollectType", collectType }, { "OptMobile", "1" },
					{ "OptModel", optModel }, { "OptType", "C" },
					{ "DataSource", "1" },
					{ "Remark", "运单号为" + orderCode },
					{ "OptUser", Utils.getMemberId(this) },
					{ "AppImei", Utils.imeiNum },
					{ "AppWidth", String.valueOf(Utils.widthPixels) },
					{ "AppHeight", String.valueOf(Utils.heightPixels) } };
			// The server reply stays in the static collectList for CollectHandler to read.
			collectList = SoapObjectUtils.getSoapList(methodName, reqArray);
			//服务器返回成功后才同时更新数据库（与CollectHandler切换收藏状态的判断相同）
			if (collectList != null && collectList.size() != 0
					&& "success".equals(String.valueOf(collectList.get(0).get("res")))) {
				if (ifCollect) {
					// Removal is keyed by order and member only.
					dbMgr.delCollect(new Object[] { orderCode,
							Utils.getMemberId(this) }, collectType);
				} else {
					dbMgr.setCollect(new Object[] { orderCode, orderStatus,
							Utils.getMemberId(this),
							Utils.getCurrDate("yyyy-MM-dd HH:mm:ss"),
							company_name.getText().toString(),
							company_line.getText().toString(),
							companyGoods, statusTime,
							curr_status.getText().toString() },
							collectType);
				}
			}
		} catch (Exception e) {
			// Any failure leaves collectList null, which CollectHandler reports with a toast.
			collectList = null;
		}
	}

	/**
	 * 设置是否收藏
	 */
	private void setCollect() {
		//切换收藏按钮样式和收藏状态
		if (ifCollect) {
			// This toggle runs only after a "success" reply or a login check, so the button
			// follows the server state.
			order_collect.setBackgroundResource(R.drawable.order_collect);
			order_collect.setText(R.string.collect);
			ifCollect = false;
		} else {
			order_collect.setBackgroundResource(R.drawable.order_collect2);
			order_collect.setText(R.string.collect2);
			ifCollect = true;
		}
	}

	//登录界面返回后，根据数据库更新收藏状态
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// 该会员已收藏的运单中是否有本运单
			boolean collect = false;
			// Scans this member's type "1" collected rows in the local database. Example: rows for
			// orders A and B with orderCode B set collect to true.
			for (Map<String, Object> row : dbMgr.getCollect(new String[] { Utils.getMemberId(this) }, "1", 0, 0)) {
				collect |= orderCode.equals(row.get("ORDER_ID"));
			}
			// This only turns the collected state on. A login showing the order is not collected
			// leaves the current state alone.
			if (collect && !ifCollect) {
				setCollect();
			}
		}
	}

	// Destroyed without back(), e.g. on rotation: the database opened in onCreate is closed here too
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbMgr.closeDB();
	}

	//返回上一个页面
	private void back() {
		dbMgr.closeDB();
		// Result extras are set only in flag mode, returning the list index together with the
		// final collected state.
		if (Utils.isNotEmpty(flag)) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("hisIndex", hisIndex);
			resultIntent.putExtra("ifCollect", ifCollect);
			setResult(Activity.RESULT_OK, resultIntent);
		}
		finish();
	}

	/**
	 * 监听Back键按下事件
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 静态Handler
	 */
	private static class MyHandler extends Handler {
		private final OrderViewActivity mActivity;

		public MyHandler(OrderViewActivity activity) {
			mActivity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			if (mActivity != null) {
				mActivity.progressBar1.setVisibility(View.GONE);// 隐藏加载进度条
				// A null list means the SOAP call failed and shows the error toast. An empty list
				// leaves the timeline blank.
				if (list == null) {
					Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
				} else if (list.size() != 0) {
					mActivity.addOrderView();
				}
			}
		}
	}

	private static class CollectHandler extends Handler {
		private final OrderViewActivity mActivity;

		public CollectHandler(OrderViewActivity activity) {
			mActivity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			if (mActivity != null) {
				// waiting was created in the click handler before the worker thread started, so it
				// is set when this message arrives.
				mActivity.waiting.dismiss();
				try {
					// Only a first row whose res is "success" toggles the button. Any other
					// answer, an empty list or null shows the network error toast and keeps the
					// current state.
					if (collectList != null && collectList.size() != 0) {
						String returnMsg = collectList.get(0).get("res")
								.toString();
						if ("success".equals(returnMsg)) {
							mActivity.setCollect();
						} else {
							Utils.displayToast(mActivity,
									Utils.netWorkExceptionMsg);
						}
					} else {
						Utils.displayToast(mActivity,
								Utils.netWorkExceptionMsg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
