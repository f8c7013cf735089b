/*
 * Lets the user build the list of goods for an order. It shows the member's favourite goods as
 * wrapping tag buttons and keeps the chosen goods as numbered rows in add_goods, which mirror
 * addList index for index. Favourites are first read from the local database once add_goods has
 * its width. The refresh button fetches them over SOAP on a worker thread, and MyHandler draws the
 * result on the UI thread. Tapping a tag or the add button opens ShipGoodDialog for a new entry,
 * and tapping a row opens it for that entry. A swipe or the delete text animates a row away, then
 * DeleteHandler removes it. back() returns addList as the "goodList" result.
 */
package com.telrelor.handlogis.ship;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrelor.db.DBManager;
import com.telrelor.dialog.common.Waiting;
import com.telrelor.dialog.home.ShipGoodDialog;
import com.telrelor.handlogis.R;
import com.telrelor.utils.SoapObjectUtils;
import com.telrelor.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 货物信息的controller
 */
public class ShipGoodActivity extends Activity {	
	/**
	 * Message codes that tell MyHandler whether list came from the local database or from a
	 * network refresh.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	
	/**
	 * 更新图标
	 */
	private ImageButton top_right;
	/**
	 * 顶部布局
	 */
	private RelativeLayout top;
	/**
	 * 返回
	 */
	private ImageButton top_back;
	/**
	 * 收藏Layout
	 */
	private RelativeLayout collect_good_layout;
	/**
	 * 收藏货物列表
	 */
	private RelativeLayout collect_goods;
	/**
	 * 添加的货物列表
	 */
	private LinearLayout add_goods;
	/**
	 * 添加货物
	 */
	private Button add_goods_btn;
	/**
	 * 等待
	 */
	private Waiting waiting;
	/**
	 * 货物添加对话框
	 */
	private ShipGoodDialog shipGoodDialog;
	/**
	 * 收藏信息集合
	 */
	private List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
	/**
	 * 转到order的货物集合
	 */
	private List<Map<String,String>> addList = new ArrayList<Map<String,String>>();
	/**
	 * 页码
	 */
	private int page = 0;
	/**
	 * 每页条数
	 */
	private int pageNum = 10;
	/**
	 * 获取货物的类型
	 */
	private String collectType = "2";
	/**
	 * 是否新增货物
	 */
	private boolean ifCreate = true;
	/**
	 * 添加货物的最大数量
	 */
	private int addGoodsNum = 9;
	/**
	 * 货物切换开始X坐标
	 */
	private float fromx = 0.0f;
	/**
	 * 货物切换结束X坐标
	 */
	private float tox;
	/**
	 * 货物名称的Tag文字左右padding
	 */
	private int textBgPadding;
	/**
	 * 货物名称换行时的超过父layout的宽度
	 */
	private int exceedWidth;
	/**
	 * 更新的货物下标
	 */
	private int updateIndex;
	
	/**
	 * Still unassigned when the dialog is built in onCreate. selectCollectGoods replaces it with a
	 * fresh map before each new-goods dialog.
	 */
	private Map<String,String> goodMap;
	
	/**
	 * sqlite类
	 */
	private DBManager dbMgr;
	
	/**
	 * Created while the activity is built on the main thread, so worker threads can hand results
	 * back to the UI thread through it.
	 */
	private Handler mHandler = new MyHandler(this);
		
	/**
	 * 操作按钮监听
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			// Shared by the dialog's submit and hide controls. ifCreate and updateIndex must
			// already be set by whoever opened the dialog.
			switch(v.getId()) {
			case R.id.submit_btn:
				// The dialog stays open while checkData() fails, so the user can correct the
				// input.
				if (shipGoodDialog.checkData()) {
					Map<String,String> returnMap = shipGoodDialog.getData();
					if (ifCreate) {
						addList.add(returnMap);
						// Builds only the row for the entry just appended, numbered
						// addList.size().
						addGoodLayout(addList.size() - 1);
					} else {
						// Removing and reinserting at updateIndex replaces the entry without
						// moving it, so the row at the same child index still matches.
						addList.remove(updateIndex);
						addList.add(updateIndex,returnMap);
						RelativeLayout rl = (RelativeLayout) add_goods.getChildAt(updateIndex);
						// Child 2 is the name text, because addGoodLayout adds the number, the
						// delete text and then the name, in that order.
						TextView tv = (TextView) rl.getChildAt(2);
						tv.setText(returnMap.get("GoodDesc"));
					}
					shipGoodDialog.dismiss();
				}
				break;
			case R.id.hide_img:
				shipGoodDialog.dismiss();
				break;
			}
		}
	};
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_ship_good);
	    
	    TextView title = (TextView) findViewById(R.id.main_title);
	    title.setText("货物信息");
	    
	    top = (RelativeLayout) findViewById(R.id.top);
	    
	    top_back = (ImageButton) findViewById(R.id.top_back);
	    top_back.setVisibility(View.VISIBLE);
	    top_back.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			back();
		}
	    });
	    
	    top_right = (ImageButton) findViewById(R.id.top_right);
	    top_right.setVisibility(View.VISIBLE);
	    top_right.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			loadData(true);
		}
	    });
	    
	    collect_good_layout = (RelativeLayout) findViewById(R.id.collect_good_layout);
		collect_goods = (RelativeLayout) findViewById(R.id.collect_goods);
		add_goods = (LinearLayout) findViewById(R.id.add_goods);
		
		dbMgr = new DBManager(this);
		
		// add_goods has no width until its first layout, and addCollectGoods needs that width to
		// wrap tags. The first load therefore waits for the layout.
		ViewTreeObserver vto = add_goods.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first so the listener runs once, not on every later layout pass.
				add_goods.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				textBgPadding = (int)getResources().getDimension(R.dimen.text_bg_shape);
				/* charu_img宽度+charu_img的margin+父View的margin */
				exceedWidth = textBgPadding * 2 + 30;
				
				loadData(false);
			}
		});
		
		// Builds rows for the goods passed in by the caller before any favourites are drawn.
		addGoodData();
		
		shipGoodDialog = new ShipGoodDialog(this,clickListener,goodMap);
		
		add_goods_btn = (Button) findViewById(R.id.add_goods_btn);
		add_goods_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// An empty name opens a blank new-goods dialog, subject to the same cap as tapping
				// a favourite.
				selectCollectGoods("");
			}
		});
	}
	
	/**
	 * 获取检索收藏数据
	 */
	private void loadData(final boolean ifRefresh) {
		// Only a network refresh checks connectivity and shows the waiting view, which is sized
		// from the top bar's height. The local load runs silently.
		if (ifRefresh) {
			if (!Utils.isNetworkConnected(this)) {
				Utils.displayToast(this, Utils.netWorkNoMsg);
				return;
			}
			waiting = new Waiting(ShipGoodActivity.this,top.getHeight());
			waiting.show();
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (ifRefresh) {
					try {
						// Page values go out as StartNum and EndNum, with page 0 and pageNum 10 as
						// set in the fields.
						String [][] reqArray = {{"MemberId",Utils.getMemberId(ShipGoodActivity.this)},
												{"CollectType",collectType},
												{"StartNum",String.valueOf(page)},
												{"EndNum",String.valueOf(pageNum)}};
						list = SoapObjectUtils.getSoapList("getCollect",reqArray);
					} catch (Exception e) {
						e.printStackTrace();
						// A failure sets list to null, and MyHandler shows a network-error toast
						// for a null list.
						list = null;
					}
					mHandler.sendEmptyMessage(WHAT_DID_REFRESH);
				} else {
					try {
						list = dbMgr.getCollect(new String[]{Utils.getMemberId(ShipGoodActivity.this)}, collectType, page, pageNum);
					} catch (Exception e) {
						e.printStackTrace();
						list = null;
					}
					mHandler.sendEmptyMessage(WHAT_DID_LOAD_DATA);
				}
			}
		}).start();
	}
	
	/**
	 * 添加收藏货物
	 */
	private void addCollectGoods() {
		// Redraws from scratch, so repeated loads never stack tags.
		collect_goods.removeAllViews();
		
		if (list.size() == 0) {
			collect_good_layout.setVisibility(View.GONE);
		} else {
			collect_good_layout.setVisibility(View.VISIBLE);
						
			float temp = 0.0f;
						
			int splitLen = 4;

			for (int i = 0; i < list.size(); i++) {
				Button tv = new Button(this);
				RelativeLayout.LayoutParams tvp = createLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				String textName = String.valueOf(list.get(i).get("GOODS_NAME"));
				
				// Ids start at 1, so the previous tag's id is i, which the RIGHT_OF, ALIGN_TOP and
				// BELOW rules below refer to.
				tv.setId(i+1);
				tv.setBackgroundResource(R.drawable.text_bg_share_select);
				tv.setText(textName);
				tv.setTextColor(Color.WHITE);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				tv.setEllipsize(TextUtils.TruncateAt.valueOf("MIDDLE"));//MIDDLE省略号显示在中间，后面显示
				tv.setSingleLine(true);
				tv.setPadding(textBgPadding,8,textBgPadding,8);
				tv.setGravity(Gravity.CENTER);
				// The tag carries the name, so the click handler can prefill the dialog.
				tv.setTag(textName);
				// The first tag gets no rules and sits at the top left.
				if (i > 0) {
					Paint paint = new Paint();
					paint.setTextSize(tv.getTextSize());
					// temp is the running width of the current line, made of the previous tag's
					// text width, both paddings and 20. For example, with padding 20 and a
					// previous name measuring 100, temp grows by 160.
					float textWidth = paint.measureText(String.valueOf(list.get(i - 1).get("GOODS_NAME"))) + textBgPadding * 2 + 20;
					temp += textWidth;
					
					// If at least exceedWidth is left on the line, the tag goes to the right of
					// the previous one. For example, with add_goods 720 wide, temp 160 and
					// exceedWidth 70, 560 ≥ 70, so it stays on the line. Otherwise it wraps below
					// the previous tag and the line width restarts at 0.
					if ((int) Math.ceil(add_goods.getWidth() - temp) >= exceedWidth) {
						tvp.leftMargin = splitLen;
						tvp.addRule(RelativeLayout.RIGHT_OF, i);
						tvp.addRule(RelativeLayout.ALIGN_TOP, i);
						temp += splitLen;
					} else {
						temp = 0.0f;
						tvp.topMargin = splitLen;
						tvp.addRule(RelativeLayout.BELOW, i);
					}
				}
				collect_goods.addView(tv, tvp);
				
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectCollectGoods(String.valueOf(v.getTag()));
					}
				});
			}
		}
	}
	
	private void selectCollectGoods(String text) {
		// When addList already holds addGoodsNum entries, only the cap toast is shown.
		if (addList.size() == addGoodsNum) {
			toastGoodsCap();
		} else {
			// Marks the coming submit as an append rather than a replace at updateIndex.
			ifCreate = true;
			
			// The name comes from the chosen favourite, and the other four fields start empty.
			goodMap = new HashMap<String, String>();
			goodMap.put("GoodName", text);
			goodMap.put("GoodPack", "");
			goodMap.put("GoodNum", "");
			goodMap.put("GoodWeight", "");
			goodMap.put("GoodTiji", "");
			
			shipGoodDialog.refresh(goodMap);
			shipGoodDialog.show();
		}
	}
	
	/**
	 * 添加数据Map
	 */
	@SuppressWarnings("unchecked")
	private void addGoodData(){
		// Entry i becomes row i, numbered i+1.
		addList = (List<Map<String, String>>) getIntent().getSerializableExtra("goodList");
		
		for (int i = 0; i < addList.size(); i++) {
			addGoodLayout(i);
		}
	}
	
	/**
	 * 添加按钮布局
	 * @param i
	 */
	private void addGoodLayout(final int i) {
		RelativeLayout rl = new RelativeLayout(this);
		RelativeLayout.LayoutParams rlp = createLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rl.setClickable(true);
		rl.setBackgroundResource(R.drawable.white_def_select);
		// The tag is the row's index in addList. Click, swipe and delete read it, and resetNum
		// keeps it current.
		rl.setTag(i);
		
		TextView tv = new TextView(this);
		RelativeLayout.LayoutParams tvp = createLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// -1 is RelativeLayout.TRUE, which turns on verb rules that take no anchor.
		tvp.addRule(RelativeLayout.CENTER_VERTICAL,-1);
		tvp.setMargins(15, 40, 10, 0);
		tv.setBackgroundResource(R.drawable.ship_circle);
		tv.setText(String.valueOf(i+1));
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tv.setTextColor(Color.WHITE);
		// The number and delete views get fixed ids, so the name can be placed between them. The
		// rules resolve within each row's own RelativeLayout.
		tv.setId(R.id.add_good_num);
		
		TextView delText = new TextView(this);
		RelativeLayout.LayoutParams delTextp = createLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		delTextp.addRule(RelativeLayout.CENTER_VERTICAL,-1);
		delTextp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,-1);
		delTextp.setMargins(10, 0, 0, 0);
		delText.setText(R.string.del_text);
		delText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		delText.setTextColor(getResources().getColor(R.color.order_color));
		delText.setId(R.id.del_good_text);
		delText.setTag(i);
		
		TextView nameText = new TextView(this);
		RelativeLayout.LayoutParams nameTextp = createLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		nameTextp.addRule(RelativeLayout.CENTER_VERTICAL,-1);
		nameTextp.addRule(RelativeLayout.RIGHT_OF,R.id.add_good_num);
		nameTextp.addRule(RelativeLayout.LEFT_OF,R.id.del_good_text);
		nameText.setText(addList.get(i).get("GoodDesc"));
		nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		nameText.setTextColor(getResources().getColor(R.color.order_color2));
		nameText.setSingleLine(true);
		nameText.setEllipsize(TextUtils.TruncateAt.valueOf("MIDDLE"));
	
		// This add order fixes child indexes 0, 1 and 2, which the submit handler and resetNum
		// rely on.
		rl.addView(tv,tvp);
		rl.addView(delText,delTextp);
		rl.addView(nameText,nameTextp);
		add_goods.addView(rl, rlp);
		
		rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Makes the next submit replace this row's entry instead of appending.
				ifCreate = false;
				updateIndex = Integer.parseInt(String.valueOf(v.getTag()));
				shipGoodDialog.refresh(addList.get(updateIndex));
				shipGoodDialog.show();
			}
		});
		
		rl.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A swipe counts only past a third of the row width. For example, on a 600-wide
				// row, down at 450 and up at 200 moves 250 > 200, and fromx > tox slides left.
				int offsetx = v.getWidth() / 3;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					fromx = event.getX();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					tox = event.getX();
					if (Math.abs(fromx - tox) > offsetx) {
						boolean ifLeft = false;
						if (fromx > tox) {
							ifLeft = true;
						}
						delGoods(Integer.parseInt(String.valueOf(v.getTag())) , ifLeft);
						// Returning true consumes the release, so a swipe does not also open the
						// edit dialog. A false return leaves the event to the row's own handling,
						// which turns a short tap into a click.
						return true;
					} else {
						return false;
					}
				}
				return false;
			}
		});
		
		delText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The delete text always slides its row to the right.
				delGoods(Integer.parseInt(String.valueOf(v.getTag())) , false);
			}
		});
	}
	
	private Handler mDeleteHandler = new DeleteHandler(this);
	/**
	 * Deletion only: msg.obj is the row. Its position is taken when the message is handled, so a
	 * deletion that lands first shifts it, and a row already removed is not removed again.
	 */
	private static class DeleteHandler extends Handler {
		private final ShipGoodActivity mActivity;
		public DeleteHandler(ShipGoodActivity activity) {
			mActivity = activity;
		}
		@Override
		public void handleMessage(Message msg) {
			// The addList entry and the view are removed together on the UI thread, and rows from
			// that position on are renumbered so number, tags and list index match again.
			int position = mActivity.add_goods.indexOfChild((View) msg.obj);
			if (position < 0) {
				return;
			}
			mActivity.addList.remove(position);
			mActivity.add_goods.removeViews(position, 1);
			mActivity.resetNum(position);
		}
	}
	
	/**
	 * 删除母子数据
	 * @param position
	 */
	private void delGoods(final int position , boolean ifLeft) {
		// Looked up by the current tag, which resetNum keeps equal to the child index.
		final View v = add_goods.getChildAt(position);
		
		TranslateAnimation ta;
		if (ifLeft) {
			// Moves the row by Utils.widthPixels to the left or right over 300 ms.
			ta = new TranslateAnimation(0, - Utils.widthPixels, 0, 0);
		} else {
			ta = new TranslateAnimation(0, Utils.widthPixels, 0, 0);
		}
		
		ta.setDuration(300);
		
		ta.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			@Override
			public void onAnimationEnd(Animation animation) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The view goes in obj, and DeleteHandler finds its position from
							// that. The what value is not read.
							mDeleteHandler.obtainMessage(position, v).sendToTarget();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});
		
		v.startAnimation(ta);
	}

	/**
	 * 删除后重组order
	 */
	private void resetNum(int position) {
		// Only rows from the deleted position onward shift. For example, after deleting index 1 of
		// four rows, the old rows at 2 and 3 become "2" and "3" with tags 1 and 2.
		for (int i = position; i < addList.size(); i++) {
			RelativeLayout rl = (RelativeLayout) add_goods.getChildAt(i);
			TextView tv = (TextView) rl.getChildAt(0);
			tv.setText(String.valueOf(i+1));
			rl.setTag(i);
			// Child 1 is the delete text, whose tag must match the row's tag.
			rl.getChildAt(1).setTag(i);
		}
	}
	
	/**
	 * 创建RelativeLayout.LayoutParams
	 * @param width
	 * @param height
	 * @return
	 */
	private RelativeLayout.LayoutParams createLayoutParams(int width , int height){
		return new RelativeLayout.LayoutParams(width, height);
	}
	
	private static class MyHandler extends Handler {
		private final ShipGoodActivity mActivity;
		public MyHandler(ShipGoodActivity activity) {
			mActivity = activity;
		}
		@Override
		public void handleMessage(Message msg) {
			if (mActivity != null) {
                // The waiting view exists only after a refresh has started, so a local load may
                // find it null.
                if (mActivity.waiting != null && mActivity.waiting.isShowing()) {
                    mActivity.waiting.dismiss();
                }
				// A result is always drawn; an empty one clears and hides the favourites. On a
				// refresh a non-empty result is also written to the local database, and an empty
				// refresh shows a "no goods" toast. An empty local load stays silent.
				if (mActivity.list == null) {
					Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
				} else {
					if (mActivity.list.size() == 0) {
						mActivity.addCollectGoods();
						if (msg.what == WHAT_DID_REFRESH) {
							Utils.displayToast(mActivity, R.string.no_goods_msg);
						}
					} else {
						mActivity.addCollectGoods();
						if (msg.what == WHAT_DID_REFRESH) {
							mActivity.dbMgr.refresh(mActivity.list, mActivity.collectType, true);
						}
					}
				}
			}
		}
	}
		
	private void toastGoodsCap() {
		// The cap comes from addGoodsNum, so the message follows it if the limit changes.
		Utils.displayToast(this, "最多一次可添加 "+ addGoodsNum +" 种货物哦！");
	}
	
	private void back() {
		Intent resultIntent = new Intent();
		// Sends the edited list back under the same key it was read from in addGoodData.
		resultIntent.putExtra("goodList", (Serializable) addList);
		setResult(Activity.RESULT_OK,resultIntent);
		
		//关闭sqlDB
		dbMgr.closeDB();
		
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also closes the database on exits that do not go through back().
		dbMgr.closeDB();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only the first back press is turned into back(), so the result is set before finishing.
	    // Auto-repeated back events go to the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	back();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

}
