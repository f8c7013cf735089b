/*
 * Shows the member's saved shippers (collect type "4") and lets the user add, edit and
 * batch-delete them. The first page comes from the local database. After any pull-down refresh,
 * refreshes and further pages come from the SOAP "getCollect" service and are written back to the
 * database. Worker threads do all reads and service calls and post their results to two
 * main-thread handlers: MyHandler merges list pages, and UpdateHandler applies a successful add,
 * edit or delete through setCollect. The shared optStatus field decides what the bottom button
 * does, whether a row tap edits or toggles a checkbox, and which service method updateData calls.
 */
package com.telrelor.handlogis.my;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrelor.adaptor.my.ShipperAdapter;
import com.telrelor.db.DBManager;
import com.telrelor.dialog.common.ConfirmDialog;
import com.telrelor.dialog.common.Waiting;
import com.telrelor.dialog.my.ShipperDialog;
import com.telrelor.handlogis.R;
import com.telrelor.utils.SoapObjectUtils;
import com.telrelor.utils.Utils;
import com.telrelor.widget.pullDown.PullDownView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShipperActivity extends Activity implements PullDownView.OnPullDownListener, AdapterView.OnItemClickListener
{
	// UI变量
	private PullDownView shipperPullDownView;
	/**
	 * The list inside the pull-down view; updateShipper reads row holders from its visible
	 * children, so it must be the list the adapter is bound to.
	 */
	private ListView shipperListView;
	/**
	 * Bound to shipperList at creation; whenever shipperList is replaced by a new list object, the
	 * adapter must be refreshed with it, as the handlers and setCollect do.
	 */
	private ShipperAdapter shipperAdapter;
	private RelativeLayout top;
	private ImageButton top_back, top_right;
	private Button shipper_add;
	private TextView no_shipper_text;
	// 等待控件
	private Waiting waiting;
	// 收藏列表
	private List<Map<String, Object>> shipperList = new ArrayList<Map<String, Object>>();
	// 读取消息常量
	private static final int WHAT_DID_LOAD_DATA = 0;
	// 下拉消息常量
	private static final int WHAT_DID_REFRESH = 1;
	// 更多消息常量
	private static final int WHAT_DID_MORE = 2;
	// 数据库对象
	private DBManager dbMgr;
	// 数据页面
	private int shipperPage = 0;
	// 下拉刷新前的页面，刷新失败时恢复
	private int shipperOldPage = 0;
	// 每页数据量
	private int shipperPageNum = 20;
	// 下拉刷新计数
	private int shipperRefreshNum = 0;
	// 收藏类型
	private String collectType = "4";
	// -------常用发货人对话框--------------
	private ShipperDialog shipperDialog;
	// 公共对话框
	private ConfirmDialog confirmDialog;
	// --- 添加和修改用 --start
	private Map<String, Object> shipperMap = new HashMap<String, Object>();
	// 0：添加,1:修改,2:删除
	public int optStatus = 0;
	/**
	 * Row being edited; it is also passed as the message what, so setCollect knows which list
	 * entry to replace when optStatus is 1.
	 */
	private int updateIndex = 0;
	// --- 添加和修改用 --end
	// ---- 删除用 --start
	private boolean ifAllCheck = false;
	/**
	 * Filled by delCollect with four "##"-joined strings in the order names, phones, areas,
	 * addresses; updateData sends them instead of the dialog values when deleting.
	 */
	private String[] shippers = new String[4];
	// ---- 删除用 --end
	// 列表加载消息处理
	private Handler mHandler = new MyHandler(this);
	// 添加、修改、删除消息处理
	private Handler mUpdateHandler = new UpdateHandler(this);

	/**
	 * Wires the title bar, the all-check button and the pull-down list, starts the first local
	 * load, then builds the edit dialog and the delete confirmation. The adapter is bound before
	 * loadShipperData so the handler's adapter refresh reaches a live list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_shipper);
		// 设置标题
		((TextView) findViewById(R.id.main_title)).setText("常用发货人");
		// 返回按钮绑定事件
		top_back = (ImageButton) findViewById(R.id.top_back);
		top_back.setVisibility(View.VISIBLE);
		top_back.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				back();
			}
		});
		// 全选按钮
		top_right = (ImageButton) findViewById(R.id.top_right);
		top_right.setBackgroundResource(R.drawable.top_check);
		top_right.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Flips the all-check state and its icon, then checks or unchecks every row
				// through the adapter.
				if (ifAllCheck)
				{
					ifAllCheck = false;
					top_right.setBackgroundResource(R.drawable.top_check);
				}
				else
				{
					ifAllCheck = true;
					top_right.setBackgroundResource(R.drawable.top_check2);
				}
				shipperAdapter.checkAll(ifAllCheck);
			}
		});
		no_shipper_text = (TextView) findViewById(R.id.no_shipper_text);
		// 初始化数据库
		dbMgr = new DBManager(this);
		// 初始化下拉控件
		shipperPullDownView = (PullDownView) findViewById(R.id.shipper_list_view);
		// This activity receives onRefresh and onMore from the pull-down view.
		shipperPullDownView.setOnPullDownListener(this);
		// 初始化LIST
		shipperListView = shipperPullDownView.getListView();
		// 取消listview拖动阴影
		shipperListView.setSelector(new ColorDrawable(0));
		// 初始化ADAPTER
		shipperAdapter = new ShipperAdapter(ShipperActivity.this, shipperList);
		shipperListView.setAdapter(shipperAdapter);
		// listview可以更多
		shipperPullDownView.enableAutoFetchMore(true, 1);
		// 读取收藏列表
		loadShipperData();
		// 重要控件
		top = (RelativeLayout) findViewById(R.id.top);
		// 初始化常用发货人对话框
		shipperDialog = new ShipperDialog(this, clickListener, shipperMap);
		// 初始化其它控件
		shipper_add = (Button) findViewById(R.id.shipper_add);
		// 添加常用发货人
		shipper_add.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// In delete mode the same button deletes the checked rows; otherwise it opens the
				// dialog in add mode.
				if (optStatus == 2)
				{
					delCollect();
				}
				else
				{
					optStatus = 0;
					// Empty values clear any fields left in the dialog by an earlier edit.
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("SHIPPER_NAME", "");
					map.put("SHIPPER_PHONE", "");
					map.put("SHIPPER_AREA_DESC", "");
					map.put("SHIPPER_ADDRESS", "");
					map.put("SHIPPER_AREA", "");
					shipperDialog.refresh(map);// 清空对话框数据
					shipperDialog.show();// 显示对话框
				}
			}
		});
		// 各种对话框
		confirmDialog = new ConfirmDialog(this, confirmListener, R.drawable.msg_warn_big2, "您确定要删除所选发货人信息？");
	}

	/**
	 * 读取常用发货人数据
	 */
	private void loadShipperData()
	{
		// Reads page shipperPage from the local table on a worker thread: offset shipperPage *
		// shipperPageNum and count shipperPageNum, so 0 and 20 on the first load. shipperList is
		// assigned here and the handler then gets the same list.
		new Thread(new Runnable()
		{
			public void run()
			{
				// On failure the previous list is kept and null is sent, so the handler shows the
				// failure instead of taking the old list for an empty table.
				List<Map<String, Object>> items = null;
				try
				{
					shipperList = dbMgr.getCollect(new String[]
					{ Utils.getMemberId(ShipperActivity.this) }, collectType,
							shipperPage * shipperPageNum, shipperPageNum);
					items = shipperList;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// With WHAT_DID_LOAD_DATA the handler neither replaces nor appends. A non-empty
				// result is just shown; an empty one takes the handler's non-more branch, which
				// also empties the local table for this type.
				Message msg = mHandler.obtainMessage(WHAT_DID_LOAD_DATA);
				msg.obj = items;
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * 列表项点击（无操作）
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
	}

	/**
	 * 自动刷新
	 */
	public void onRefresh()
	{
		refresh(false);
	}

	/**
	 * 刷新数据
	 * 
	 * @param ifWaiting
	 */
	private void refresh(boolean ifWaiting)
	{
		// Without a network the view is still told the refresh ended, with notifyDidRefresh, after
		// the toast.
		if (Utils.isNetworkConnected(this))
		{
			if (ifWaiting)
			{
				// When asked for, a waiting dialog sized from the title bar height covers the
				// screen until the handler dismisses it.
				waiting = new Waiting(this, top.getHeight());
				waiting.show();
			}
			new Thread(new Runnable()
			{
				public void run()
				{
					List<Map<String, Object>> items = loadData(true);
					try
					{
						Message msg = mHandler.obtainMessage(WHAT_DID_REFRESH);
						msg.obj = items;
						msg.sendToTarget();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}).start();
		}
		else
		{
			Utils.displayToast(this, Utils.netWorkNoMsg);
			shipperPullDownView.notifyDidRefresh();
		}
	}

	/**
	 * 更多数据
	 */
	public void onMore()
	{
		// Same shape as refresh: loadData(false) on a worker thread, or a toast and notifyDidMore
		// when offline.
		if (Utils.isNetworkConnected(this))
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					List<Map<String, Object>> items = loadData(false);
					try
					{
						Message msg = mHandler.obtainMessage(WHAT_DID_MORE);
						msg.obj = items;
						msg.sendToTarget();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}).start();
		}
		else
		{
			Utils.displayToast(this, Utils.netWorkNoMsg);
			shipperPullDownView.notifyDidMore();
		}
	}

	/**
	 * 读取数据
	 * 
	 * @param ifRefresh
	 * @return
	 */
	private List<Map<String, Object>> loadData(boolean ifRefresh)
	{
		// Moves the paging counters before the request, and MyHandler undoes them when it gets
		// null. With 20 rows per page, a "more" from page 1 sets page 2, startNum 40 and endNum
		// 60. A refresh keeps the old page, sets page 0 and asks for rows 0 to 20.
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		try
		{
			// 开始页
			int startNum = 0;
			// 结束页
			int endNum = 0;
			// 页面加1
			if (ifRefresh)
			{
				// The refresh counter switches every later load, "more" included, to the service.
				shipperRefreshNum++;
				endNum = shipperPageNum;
				shipperOldPage = shipperPage;
				shipperPage = 0;
			}
			else
			{
				shipperPage++;
				startNum = shipperPage * shipperPageNum;
				endNum = (shipperPage + 1) * shipperPageNum;
			}
			// The database call takes an offset and a count, while the service takes a start and
			// an end row.
			int pageNum = shipperPageNum;
			// 刷新过则走网络，否则走数据库
			if (shipperRefreshNum > 0)
			{
				// Request parameters are name and value pairs in the order the service call takes
				// them.
				String[][] reqArray =
				{
						new String[]
						{ "MemberId", Utils.getMemberId(this) },
						new String[]
						{ "CollectType", collectType },
						new String[]
						{ "StartNum", String.valueOf(startNum) },
						new String[]
						{ "EndNum", String.valueOf(endNum) } };
				items = SoapObjectUtils.getSoapList("getCollect", reqArray);
			}
			else
			{
				// 走本地
				items = dbMgr.getCollect(new String[]
				{ Utils.getMemberId(this) }, collectType, startNum, pageNum);
			}
		}
		catch (Exception e)
		{
			// Null, unlike an empty list, tells MyHandler the load failed, so it rolls the
			// counters back.
			items = null;
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * 按钮点击事件
	 */
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		// hide_img only closes the dialog. submit_btn validates the input, copies the dialog data
		// into shipperMap, and sends updateData's reply to UpdateHandler from a worker thread.
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.hide_img:
					shipperDialog.dismiss();
					break;
				case R.id.submit_btn:
					// 检查输入是否为空
					if (shipperDialog.checkData())
					{
						if (Utils.isNetworkConnected(ShipperActivity.this))
						{
							shipperMap = shipperDialog.getData();
							waiting = new Waiting(ShipperActivity.this, top.getHeight());
							waiting.show();
							new Thread()
							{
								public void run()
								{
									// updateIndex travels as the message what; setCollect uses it
									// only when editing and ignores it for add and delete.
									Message msg = mUpdateHandler.obtainMessage(updateIndex);
									msg.obj = updateData(updateIndex);
									msg.sendToTarget();
								}
							}.start();
						}
						else
						{
							Utils.displayToast(ShipperActivity.this, Utils.netWorkNoMsg);
						}
					}
					break;
			}
		}
	};

	/**
	 * 修改常用发货人，删除模式下切换选中状态
	 * 
	 * @param position
	 */
	public void updateShipper(int position)
	{
		// Outside delete mode a tap opens the dialog filled with that row and switches to edit
		// mode.
		if (optStatus != 2)
		{
			optStatus = 1;
			updateIndex = position;
			shipperDialog.refresh(shipperList.get(position));
			shipperDialog.show();
		}
		else
		{
			boolean someUnchecked = false;
			// The holder comes from the visible children, so the index is shifted by the first
			// visible position: position 25 with row 20 at the top is child 5.
			ShipperAdapter.ShipperView holder = (ShipperAdapter.ShipperView) shipperListView.getChildAt(
					position - shipperListView.getFirstVisiblePosition()).getTag();
			holder.shipper_checkbox.toggle(); // 反转
			// isSelected is the adapter's static map keyed by list position; delCollect and
			// setCollect read the same keys.
			ShipperAdapter.isSelected.put(position, holder.shipper_checkbox.isChecked()); // 记录选中状态
			if (holder.shipper_checkbox.isChecked())
			{
				// someUnchecked becomes true as soon as any row is unchecked. The all-check icon turns on
				// only when every row is checked.
				for (int i = 0; i < shipperList.size(); i++)
				{
					if (!ShipperAdapter.isSelected.get(i))
					{
						someUnchecked = true;
						break;
					}
				}
				if (!someUnchecked && !ifAllCheck)
				{
					ifAllCheck = true;
					top_right.setBackgroundResource(R.drawable.top_check2);
				}
			}
			else
			{
				// Any uncheck turns the all-check icon off.
				if (ifAllCheck)
				{
					ifAllCheck = false;
					top_right.setBackgroundResource(R.drawable.top_check);
				}
			}
		}
	}

	/**
	 * 开始删除常用发货人
	 * 
	 * @param position
	 */
	public void startDel(int position)
	{
		// Only acts when not already deleting. Refresh and "more" are disabled so list positions
		// stay aligned with the isSelected keys. optStatus must be set before updateShipper, or
		// the long-pressed row would open the edit dialog instead of being checked.
		if (optStatus != 2)
		{
			shipperPullDownView.setMEnableRefresh(false);// 禁止刷新和更多
			optStatus = 2;
			shipperAdapter.refresh(shipperList);
			updateShipper(position);
			updateLayout();
		}
	}

	/**
	 * 删除所选常用发货人
	 */
	public void delCollect()
	{
		// Joins the fields of every checked row with "##" and drops the trailing separator: names
		// A and B give "A##B##", then "A##B". Nothing is sent here; the request starts only when
		// the confirmation is accepted. It expects an isSelected entry for each index.
		boolean ifCheck = false;
		String shipperName = "";
		String shipperPhone = "";
		String shipperArea = "";
		String shipperAddress = "";
		for (int i = 0; i < shipperList.size(); i++)
		{
			if (ShipperAdapter.isSelected.get(i))
			{
				ifCheck = true;
				shipperName = shipperName + shipperList.get(i).get("SHIPPER_NAME") + "##";
				shipperPhone = shipperPhone + shipperList.get(i).get("SHIPPER_PHONE") + "##";
				shipperArea = shipperArea + shipperList.get(i).get("SHIPPER_AREA") + "##";
				shipperAddress = shipperAddress + shipperList.get(i).get("SHIPPER_ADDRESS") + "##";
			}
		}
		if (ifCheck)
		{
			shipperName = shipperName.substring(0, shipperName.length() - 2);
			shipperPhone = shipperPhone.substring(0, shipperPhone.length() - 2);
			shipperArea = shipperArea.substring(0, shipperArea.length() - 2);
			shipperAddress = shipperAddress.substring(0, shipperAddress.length() - 2);
			this.shippers[0] = shipperName;
			this.shippers[1] = shipperPhone;
			this.shippers[2] = shipperArea;
			this.shippers[3] = shipperAddress;
			confirmDialog.show();
		}
		else
		{
			Utils.displayToast(this, "您还没有选择要删除的发货人！");
		}

	}

	/**
	 * 更新联系人
	 * 
	 * @param position
	 * @return
	 */
	private List<Map<String, Object>> updateData(int position)
	{
		// Builds one service request whose method and OptType follow optStatus. It defaults to an
		// add ("setCollect", "C") and returns the parsed reply, or null on any exception.
		List<Map<String, Object>> items = null;
		try
		{
			String methodName = "setCollect";
			String optType = "C";
			String optRemark = "新增常用发货人 - " + shipperMap.get("SHIPPER_NAME");
			// String.valueOf turns a missing or null value into the text "null", which would then
			// be sent.
			String shipperName = String.valueOf(shipperMap.get("SHIPPER_NAME"));
			String shipperPhone = String.valueOf(shipperMap.get("SHIPPER_PHONE"));
			String shipperArea = String.valueOf(shipperMap.get("SHIPPER_AREA"));
			String shipperAddress = String.valueOf(shipperMap.get("SHIPPER_ADDRESS"));
			String oldShipperName = "";
			String oldShipperPhone = "";
			String oldShipperAddress = "";
			String oldShipperArea = "";
			// 修改
			if (optStatus == 1)
			{
				optType = "U";
				methodName = "updateCollect";
				optRemark = "修改常用发货人 - " + shipperMap.get("SHIPPER_NAME");
				oldShipperName = String.valueOf(shipperList.get(position).get("SHIPPER_NAME"));
				oldShipperPhone = String.valueOf(shipperList.get(position).get("SHIPPER_PHONE"));
				oldShipperAddress = String
						.valueOf(shipperList.get(position).get("SHIPPER_ADDRESS"));
				oldShipperArea = String.valueOf(shipperList.get(position).get("SHIPPER_AREA"));
			}
			// 删除
			else if (optStatus == 2)
			{
				// For a delete, the "##" lists from delCollect replace the dialog values, and the
				// Old* fields stay empty. ShipperAreaDesc is still read from shipperMap.
				optType = "D";
				methodName = "delCollect";
				shipperName = shippers[0];
				shipperPhone = shippers[1];
				shipperArea = shippers[2];
				shipperAddress = shippers[3];
				optRemark = "删除常用发货人 - ";
			}
			String[][] reqArray =
			{
					new String[]
					{ "OldShipperName", oldShipperName },
					new String[]
					{ "OldShipperPhone", oldShipperPhone },
					new String[]
					{ "OldShipperAddress", oldShipperAddress },
					new String[]
					{ "OldShipperArea", oldShipperArea },
					new String[]
					{ "ShipperName", shipperName },
					new String[]
					{ "ShipperPhone", shipperPhone },
					new String[]
					{ "ShipperAddress", shipperAddress },
					new String[]
					{ "ShipperArea", shipperArea },
					new String[]
					{ "ShipperAreaDesc", String.valueOf(shipperMap.get("SHIPPER_AREA_DESC")) },
					new String[]
					{ "MemberId", Utils.getMemberId(this) },
					new String[]
					{ "CollectType", collectType },
					// 操作类型，H5或APP
					new String[]
					{ "OptMobile", "1" },
					new String[]
					{ "OptModel", "11" },
					// 增删改查
					new String[]
					{ "OptType", optType },
					// 数据来源，订单，通知
					new String[]
					{ "DataSource", "1" },
					new String[]
					{ "Remark", optRemark },
					new String[]
					{ "OptUser", Utils.getMemberId(this) },
					new String[]
					{ "AppImei", Utils.imeiNum },
					new String[]
					{ "AppWidth", String.valueOf(Utils.widthPixels) },
					new String[]
					{ "AppHeight", String.valueOf(Utils.heightPixels) } };
			items = SoapObjectUtils.getSoapList(methodName, reqArray);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try
			{
				items = null;
			}
			catch (Exception e2)
			{
				e.printStackTrace();
			}
		}
		return items;
	}

	/**
	 * 更新常用发货人
	 * 
	 * @param index
	 */
	private void setCollect(int index)
	{
		// Runs on the main thread only after the service reported success, and mirrors the change
		// in the database and in the list.
		if (optStatus == 1)
		{
			dbMgr.updateCollect(new Object[]
			{ shipperMap.get("SHIPPER_NAME"), shipperMap.get("SHIPPER_PHONE"),
					shipperMap.get("SHIPPER_AREA"), shipperMap.get("SHIPPER_AREA_DESC"),
					shipperMap.get("SHIPPER_ADDRESS"), shipperList.get(index).get("SHIPPER_NAME"),
					shipperList.get(index).get("SHIPPER_PHONE"),
					shipperList.get(index).get("SHIPPER_AREA"),
					shipperList.get(index).get("SHIPPER_ADDRESS"), Utils.getMemberId(this) },
					collectType);
			// Removing and then adding at the same index keeps the edited row in place.
			shipperList.remove(index);
			shipperList.add(index, shipperMap);
		}
		else if (optStatus == 2)
		{
			// Walks backwards so each removal does not shift the indexes still to be checked: with
			// rows 1 and 3 checked, 3 goes first and 1 stays at index 1.
			for (int i = shipperList.size() - 1; i >= 0; i--)
			{
				if (ShipperAdapter.isSelected.get(i))
				{
					dbMgr.delCollect(
							new Object[]
							{
									shipperList.get(i).get("SHIPPER_NAME"),
									shipperList.get(i).get("SHIPPER_PHONE"),
									shipperList.get(i).get("SHIPPER_AREA"),
									shipperList.get(i).get("SHIPPER_ADDRESS"),
									Utils.getMemberId(this) }, collectType);
					shipperList.remove(i);
				}
			}
		}
		else
		{
			// For an add, an entry with the same name, phone, area and address (compared as
			// strings) is first removed from the list and the database. The re-added shipper moves
			// to the top instead of appearing twice. The break right after the removal keeps the
			// for-each from iterating a list it just changed, which an ArrayList iterator rejects.
			for (Map<String, Object> map : shipperList)
			{
				if (String.valueOf(map.get("SHIPPER_NAME")).equals(
						String.valueOf(shipperMap.get("SHIPPER_NAME")))
						&& String.valueOf(map.get("SHIPPER_PHONE")).equals(
								String.valueOf(shipperMap.get("SHIPPER_PHONE")))
						&& String.valueOf(map.get("SHIPPER_AREA")).equals(
								String.valueOf(shipperMap.get("SHIPPER_AREA")))
						&& String.valueOf(map.get("SHIPPER_ADDRESS")).equals(
								String.valueOf(shipperMap.get("SHIPPER_ADDRESS"))))
				{
					dbMgr.delCollect(new Object[]
					{ shipperMap.get("SHIPPER_NAME"), shipperMap.get("SHIPPER_PHONE"),
							shipperMap.get("SHIPPER_AREA"), shipperMap.get("SHIPPER_ADDRESS"),
							Utils.getMemberId(this) }, collectType);
					shipperList.remove(map);
					break;
				}
			}
			// New entries go to the top and are stored with the current time.
			shipperList.add(0, shipperMap);
			dbMgr.setCollect(new Object[]
			{ shipperMap.get("SHIPPER_NAME"), shipperMap.get("SHIPPER_AREA"),
					shipperMap.get("SHIPPER_AREA_DESC"), shipperMap.get("SHIPPER_ADDRESS"),
					shipperMap.get("SHIPPER_PHONE"), Utils.getMemberId(this),
					Utils.getCurrDate("yyyy-MM-dd HH:mm:ss") }, collectType);
		}
		// 刷新列表
		shipperAdapter.refresh(shipperList);
		if (shipperDialog != null && shipperDialog.isShowing())
		{
			shipperDialog.dismiss();
		}
		if (shipperList.size() > 0)
		{
			no_shipper_text.setVisibility(View.GONE);
		}
		else
		{
			no_shipper_text.setVisibility(View.VISIBLE);
			// When a delete empties the list, delete mode is left and refresh is enabled again.
			if (optStatus == 2)
			{
				shipperPullDownView.setMEnableRefresh(true);
				optStatus = 0;
				updateLayout();
			}
		}
	}

	/**
	 * 更新布局
	 */
	private void updateLayout()
	{
		// Delete mode shows the all-check button and turns the bottom button into delete. Leaving
		// it resets the all-check state and unchecks every row.
		if (optStatus == 2)
		{
			top_right.setVisibility(View.VISIBLE);
			shipper_add.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bottom_del, 0, 0);
			shipper_add.setText(R.string.del_check_text);
		}
		else
		{
			top_right.setVisibility(View.INVISIBLE);
			shipper_add.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bottom_add, 0, 0);
			shipper_add.setText(R.string.add_user_text);
			ifAllCheck = false;
			top_right.setBackgroundResource(R.drawable.top_check);
			shipperAdapter.checkAll(ifAllCheck);
		}
	}

	/**
	 * 确认框监听
	 */
	private View.OnClickListener confirmListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// The dialog closes for any button; only the ensure button starts the delete request.
			confirmDialog.dismiss();
			switch (v.getId())
			{
				case R.id.confirm_ensure_btn:
					if (Utils.isNetworkConnected(ShipperActivity.this))
					{
						waiting = new Waiting(ShipperActivity.this, top.getHeight());
						waiting.show();
						new Thread()
						{
							public void run()
							{
								// What 0 is fine here because setCollect ignores the index when
								// deleting.
								Message msg = mUpdateHandler.obtainMessage(0);
								msg.obj = updateData(0);
								msg.sendToTarget();
							}
						}.start();
					}
					else
					{
						Utils.displayToast(ShipperActivity.this, Utils.netWorkNoMsg);
					}
					break;
			}
		}
	};

	/**
	 * 处理后退
	 */
	private void back()
	{
		// In delete mode, back only leaves the mode. Otherwise the database is closed and the
		// activity finishes; onDestroy closes it on any other way out.
		if (optStatus == 2)
		{
			shipperPullDownView.setMEnableRefresh(true);// 可以刷新和更多
			optStatus = 0;
			updateLayout();
		}
		else
		{
			dbMgr.closeDB();
			finish();
		}
	}

	/**
	 * 监听后退事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first key event acts, so a held back key is not repeated. Returning true skips
		// the default finish, so back can just leave delete mode.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
		{
			back();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Closes the database on every exit, including after back has already closed it.
		dbMgr.closeDB();
	}

	/**
	 * 自定义Handler
	 */
	private static class MyHandler extends Handler
	{
		private final ShipperActivity mActivity;

		public MyHandler(ShipperActivity activity)
		{
			mActivity = activity;
		}

		@Override
		public void handleMessage(Message msg)
		{
			// A reply that comes after the screen was left is dropped: the database is closed.
			if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed())
			{
				// Any waiting dialog is closed first, whichever result arrived.
				if (mActivity.waiting != null && mActivity.waiting.isShowing())
				{
					mActivity.waiting.dismiss();
				}
				if (msg.obj != null)
				{
					List<Map<String, Object>> shipperList = (List<Map<String, Object>>) msg.obj;
					// A non-empty refresh replaces the list and enables "more" again, while a
					// non-empty "more" page is appended.
					if (shipperList.size() > 0)
					{
						boolean ifRefresh = false;
						if (msg.what == WHAT_DID_REFRESH)
						{
							mActivity.shipperList = shipperList;
							ifRefresh = true;
							mActivity.shipperPullDownView.ifShowMore(true);
						}
						else if (msg.what == WHAT_DID_MORE)
						{
							mActivity.shipperList.addAll(shipperList);
						}
						// 清空表-- 写入
						if (mActivity.shipperRefreshNum > 0)
						{
							// Only pages that came from the service are written to the local
							// table; the flag is true for a refresh and false for an appended
							// page.
							mActivity.dbMgr.refresh(shipperList,
									mActivity.collectType, ifRefresh);
						}
						// 更新列表内容
						mActivity.shipperAdapter.refresh(mActivity.shipperList);
						mActivity.no_shipper_text.setVisibility(View.GONE);
					}
					else
					{
						// 表示更多的时候无数据
						if (msg.what == WHAT_DID_MORE)
						{
							// An empty "more" hides "more" and steps the page back, so the page
							// loadData moved to is not skipped.
							mActivity.shipperPullDownView.ifShowMore(false);
							mActivity.shipperPage--;
						}
						else
						{
							// An empty refresh or first load empties the list, the adapter and the
							// local table for this type.
							mActivity.shipperList = new ArrayList<Map<String, Object>>();
							mActivity.shipperAdapter.refresh(mActivity.shipperList);
							mActivity.dbMgr.refresh(mActivity.shipperList,
									mActivity.collectType, true);
							mActivity.no_shipper_text.setVisibility(View.VISIBLE);

						}
					}
				}
				else
				{
					if (msg.what == WHAT_DID_REFRESH)
					{
						// Failures roll back the counter changes made in loadData: a failed
						// refresh no longer counts as a refresh and keeps the page of the rows
						// still shown, and a failed "more" returns to the previous page.
						mActivity.shipperRefreshNum--;
						mActivity.shipperPage = mActivity.shipperOldPage;
					}
					else if (msg.what == WHAT_DID_MORE)
					{
						mActivity.shipperPage--;
					}
					Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
				}
				// The view is told the operation ended in every case, success or failure.
				switch (msg.what)
				{
					case WHAT_DID_REFRESH:
						mActivity.shipperPullDownView.notifyDidRefresh();
						break;
					case WHAT_DID_MORE:
						mActivity.shipperPullDownView.notifyDidMore();
						break;
					case WHAT_DID_LOAD_DATA:
						mActivity.shipperPullDownView.notifyDidLoad();
						break;
				}
			}
		}
	}

	/**
	 * 执行添加、修改、删除用
	 */
	private static class UpdateHandler extends Handler
	{
		private final ShipperActivity mActivity;

		public UpdateHandler(ShipperActivity activity)
		{
			mActivity = activity;
		}

		@Override
		public void handleMessage(Message msg)
		{
			// The same guard as MyHandler: late replies after the screen was left are dropped.
			if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed())
			{
				if (mActivity.waiting != null && mActivity.waiting.isShowing())
				{
					mActivity.waiting.dismiss();
				}
				try
				{
					if (msg.obj != null)
					{
						List<Map<String, Object>> list = (List<Map<String, Object>>) msg.obj;
						if (list.size() > 0)
						{
							// The first reply row's "res" value must be "success"; any other
							// value, an empty reply or null shows the network error and leaves the
							// list and database unchanged.
							String returnMsg = list.get(0).get("res").toString();
							if ("success".equals(returnMsg))
							{
								// msg.what carries updateIndex for an edit and 0 for the other
								// cases.
								mActivity.setCollect(msg.what);
							}
							else
							{
								Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
							}
						}
						else
						{
							Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
						}
					}
					else
					{
						Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
					}
				}
				catch (Exception e)
				{
					// A reply row without "res" throws here and is only logged, so nothing
					// changes.
					e.printStackTrace();
				}
			}
		}
	}
}
