/*
 * Builds a three-column grid of six menu items in code once the container has been measured, with
 * separator lines between them. A touch listener swaps each item's pressed image and sends the
 * item's index to onItemClick. That method opens other screens, shows a dialog of three follow
 * targets handled by getDialogVal, or starts a version query on a background thread. The version
 * thread and the ShareSDK callbacks all post Messages to mHandler, tagged by arg1: 1 complete, 2
 * error, 3 cancel, 4 version result. MyHandler dismisses the waiting dialog, then handles the
 * version result itself and sends codes 1 to 3 on to handleMessage.
 */
package com.telrelor.handlogis.more;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.telrelor.dialog.common.ListViewDialog;
import com.telrelor.dialog.common.VersionDialog;
import com.telrelor.dialog.common.Waiting;
import com.telrelor.handlogis.R;
import com.telrelor.handlogis.login.LoginActivity;
import com.telrelor.utils.SoapObjectUtils;
import com.telrelor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 更多活动页面
 */
public class MoreActivity extends Activity implements PlatformActionListener {
	private RelativeLayout more_main;
	//顶部布局
	private RelativeLayout top;
	//默认显示三列
	private int colmudNum=3;
	//显示的行数
	private int cellNum=0;
	//默认线条宽度
	private int lineLength=2;
	
	/**
	 * Loop index for building the items, kept as a field; it holds images.length once the grid is
	 * built.
	 */
	private int position=0;
	//默认的六个菜单图片
	private Integer[] images={R.drawable.more_icon1,R.drawable.more_icon4,R.drawable.more_icon3,
			R.drawable.more_icon2,R.drawable.more_icon5,R.drawable.more_icon6};
	//点击的六个菜单图片
	private Integer[] imagesed={R.drawable.more_icon1ed,R.drawable.more_icon4ed,R.drawable.more_icon3ed,
			R.drawable.more_icon2ed,R.drawable.more_icon5ed,R.drawable.more_icon6ed};
	//六个菜单的文字
	private Integer[] texts={R.string.more_item1,R.string.more_item4,R.string.more_item3,R.string.more_item2,
			R.string.more_item5,R.string.more_item6};
	//Dialog的图片
	private Integer[] icons={R.drawable.weixin_logo,R.drawable.tencent_webo_logo,R.drawable.sina_weibo_logo};
	//Dialog的标题
	private String[] dialogTexts={"微信","腾讯微博","新浪微博"};
	//获取版本时的等待dialog
	private Waiting waiting;
	//保存用户信息
	private SharedPreferences userInfo;
	/**
	 * The field initializer runs when the activity is constructed, so the handler is bound to the
	 * main thread and the toasts and dialogs it triggers run there.
	 */
	private Handler mHandler=new MyHandler(this);
	
	/**
	 * Item 2 shows this dialog; its rows come from dialogData in the same order as the cases of
	 * getDialogVal.
	 */
	private ListViewDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		// Called before the layout listener below reads Utils.widthPixels.
		Utils.getPhoneWH(this);
		((TextView)findViewById(R.id.main_title)).setText("更多");
		
		more_main=(RelativeLayout) findViewById(R.id.more_main);
		
		// cellNum below: six images over three columns gives ceil(2.0) = 2 rows, and seven images
		// would give 3.
		dialog=new ListViewDialog(this, dialogData(), 3);
		//计算显示几行
		cellNum=(int) Math.ceil((float)images.length/colmudNum);
		
		// The grid is built in a global-layout listener because more_main has no height until it
		// is measured; the listener removes itself so the items are added once.
		ViewTreeObserver vto = more_main.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				//移除观察者
				more_main.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				//设置每个item的宽度
				int itemWidth=(Utils.widthPixels-(colmudNum-1)*lineLength)/colmudNum;
				//设置每个item的高度
				int itemHeight=(more_main.getHeight()-cellNum*lineLength)/cellNum;
				// Example sizes: widthPixels 1080 gives (1080 - 2*2)/3 = 358, and a height of 800
				// gives (800 - 2*2)/2 = 398; each row reserves one horizontal line above it and
				// each row has two vertical lines between its columns.
				for(;position<images.length;position++){
					final RelativeLayout rl=createItem(itemWidth,itemHeight,images[position],texts[position],position);
					rl.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							ImageView iv=(ImageView) rl.getChildAt(0);
							// createItem sets each item's id to its index plus 1, so subtracting 1
							// gives the index into images, imagesed and texts.
							int i=rl.getId()-1;
							switch (event.getAction()) {
							// 按下
							case MotionEvent.ACTION_DOWN:
								iv.setImageResource(imagesed[i]);
								break;
							// 抬起
							case MotionEvent.ACTION_UP:
								// The normal image comes back on release, and the click fires only
								// if the finger is lifted inside the item's bounds, so dragging
								// off the item before release cancels it.
								iv.setImageResource(images[i]);
								//判断是否是view边框内点的抬起
								if(event.getY()<=v.getHeight()&&event.getY()>0&&event.getX()>0&&event.getX()<=v.getWidth()){
									//执行点击事件
									onItemClick(i);
								}
								break;
							}
							// Consuming every event, ACTION_DOWN included, is what makes the
							// ACTION_UP of the same gesture reach this listener.
							return true;
						}
					});
				}
			}
		});
		//初始化ShareSDK
		ShareSDK.initSDK(this);
		top = (RelativeLayout) findViewById(R.id.top);
		// The stored isDownload flag is read in onItemClick before a version check starts.
		userInfo = getSharedPreferences("userInfo", MODE_PRIVATE);
	}
	
	/**
	 * 设置listDialog的ListView的数据
	 * @return dialogList
	 */
	private List<Map<String, Object>> dialogData(){
		// Builds one map per platform with keys "text" and "icon", pairing dialogTexts[i] with
		// icons[i]; both arrays hold three entries.
		List<Map<String, Object>> dialogList = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < dialogTexts.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("text", dialogTexts[i]);
			map.put("icon", icons[i]);
			dialogList.add(map);
		}
		return dialogList;
	}
	/**
	 * 创建Item
	 * @param w item的宽度
	 * @param h item的高度
	 * @param i 图片的资源ID
	 * @param t 标题资源ID
	 * @param n 当前的下标
	 * @return rl.item
	 */
	private RelativeLayout createItem(int w,int h,int i,int t,int n){
		// The item with index n gets id n+1, so the item before it has id n. The first item of a
		// row (n % 3 == 0) gets a full-width line below item n and sits under that line. Any other
		// item gets a vertical line right of item n, aligned to its top, and sits right of that
		// line. Example: for n = 3 the line goes below id 3 (the last item of row one), and for n
		// = 4 the line goes right of id 4 (index 3).
		View line = new View(this);
		RelativeLayout rl=new RelativeLayout(this);
		//设置每个Item整体的长和宽
		LayoutParams rlp=createLayoutParams(w, h);
		rl.setGravity(Gravity.CENTER);
		//设置每个Item的ID
		rl.setId(n+1);
		
		ImageView iv=new ImageView(this);
		LayoutParams ivp=createLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		//将ImageView水平居中
		ivp.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		//设置每个图片控件的ID
		iv.setId(R.id.more_icon);
		iv.setImageResource(i);
		
		TextView tv=new TextView(this);
		LayoutParams tvp=createLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		//将TextView水平居中
		tvp.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		//将TextView放到ImageView的下边
		tvp.addRule(RelativeLayout.BELOW,R.id.more_icon);
		// t is a string resource id, so the setText(int) overload looks up the text.
		tv.setText(t);
		LayoutParams linep;
		if(n%colmudNum==0){//判断当前是否是一行中的第一个
			//设置横着的分割线的高和宽
			linep = createLayoutParams(LayoutParams.MATCH_PARENT, lineLength);
			//设置分割线的背景
			line.setBackgroundResource(R.drawable.more_cell_line);
			// The line for index 0 has no BELOW rule, so it stays at the top of more_main.
			if(n!=0){
				//若不是第一个则将分割线放到上一个Item的下边
				linep.addRule(RelativeLayout.BELOW,n);
			}
			//设置分割线的ID
			line.setId(2131230732+n);
			//将Item放到分割线的下边
			rlp.addRule(RelativeLayout.BELOW,2131230732+n);
		}else{
			//设置竖着的分割线的高和宽
			linep = createLayoutParams(lineLength, LayoutParams.MATCH_PARENT);
			//将竖着的分割线放到前一个Item的右边
			linep.addRule(RelativeLayout.RIGHT_OF,n);
			//设置竖着的分割线垂直方向与之前的同行
			linep.addRule(RelativeLayout.ALIGN_TOP, n);
			//设置分割线的背景
			line.setBackgroundResource(R.drawable.more_colmud_line);
			// Each vertical line gets an id computed from n, so the item can point at it with
			// RIGHT_OF.
			line.setId(2131230733 * n);
			//将Item放到竖着的分割线的右边
			rlp.addRule(RelativeLayout.RIGHT_OF,2131230733*n);
			//设置每个Item垂直方向与之前的同行
			rlp.addRule(RelativeLayout.ALIGN_TOP,n);
		}
		//设置更多Item中的图片控件
		rl.addView(iv,ivp);
		//设置更多Item中的标题控件
		rl.addView(tv, tvp);
		//添加列表分割线
		more_main.addView(line, linep);
		//设置每个Item
		more_main.addView(rl, rlp);
		// Returned so the caller can attach the touch listener.
		return rl;
	}
	
	/**
	 * 创建RelativeLayout.LayoutParams
	 * @param w 组件的宽度
	 * @param h 组件的高度
	 * @return 新建的LayoutParams
	 */
	private LayoutParams createLayoutParams(int w,int h){
		// Each view gets its own params object because the rules added to it differ for each view.
		return new LayoutParams(w, h);
	}
	
	/**
	 * 更多中的Item点击
	 * @param position
	 */
	private void onItemClick(int position) {
		Intent intent = new Intent();
		switch (position) {
		case 0:// 常见问题
			intent.setClass(this, MoreProblemActivity.class);
			startActivity(intent);
			break;
		case 1:// 禁运提示
			intent.setClass(this, MoreContrabandActivity.class);
			startActivity(intent);
			break;
		case 2:// 关注我们
			dialog.show();
			break;
		case 3:// 建议与反馈
			// Feedback needs a non-empty member id; without one the login screen opens instead.
			if (Utils.isNotEmpty(Utils.getMemberId(this))) {
				intent.setClass(this, MoreOpinionActivity.class);
				startActivity(intent);
			} else {
				intent.setClass(this, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case 4:// 关于
			intent.setClass(this, MoreAboutActivity.class);
			startActivity(intent);
			break;
		case 5:// 检查更新
			// When isDownload is true, only a toast is shown and no version query starts.
			if (!userInfo.getBoolean("isDownload", false)) {
				loadVersion();
			}else {
				Utils.displayToast(this, R.string.downloading);
			}
			break;
		}
	}
	
	/**
	 * 获取最新版本
	 */
	private void loadVersion(){
		if(Utils.isNetworkConnected(this)){
			//获取最新版本的dialog
			waiting=new Waiting(this,top.getHeight());
			waiting.show();
			//开启子线程
			new Thread(){
				@Override
				public void run() {
					try {
						// Asks for the constant VERSION_ANDROID_PUBLIC with an empty OptMobile.
						String[][] reqArray={{"ConstCode","VERSION_ANDROID_PUBLIC"},{"OptMobile",""}};
						List<Map<String, Object>> versionList=SoapObjectUtils.getSoapList("getConstValue", reqArray);
						
						Message msg=new Message();
						msg.arg1=4;
						msg.obj=versionList;
						mHandler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
						// 没有版本列表：关闭等待框并提示网络异常
						Message msg=new Message();
						// obj stays null here, so MyHandler shows the network exception message.
						msg.arg1=4;
						mHandler.sendMessage(msg);
					}
				}
			}.start();
		}else{
			Utils.displayToast(this, Utils.netWorkNoMsg);
		}
	}
	
	/**
	 * 对话框选择后的处理
	 */
	public void getDialogVal(int position) {
		if(Utils.isNetworkConnected(this)){
			Intent intent=new Intent(Intent.ACTION_VIEW);
			try {
				// position follows the dialogTexts order: 0 opens a link, 1 and 2 follow an
				// account through ShareSDK.
				switch (position) {
				case 0:
					//判断是否安装微信
					if(Utils.isApkAvailable(MoreActivity.this, "com.tencent.mm")){
						//官方微信公众号的地址
						intent.setData(Uri.parse("http://weixin.qq.com/r/EXAMPLE_ACCOUNT"));
						startActivity(intent);
					}else{
						Utils.displayToast(this, "您还没有安装微信应用！");
					}
					break;
				case 1:
					Platform qq = ShareSDK.getPlatform(this, "TencentWeibo");
					// Registering this activity routes the follow result to onComplete, onError or
					// onCancel.
					qq.setPlatformActionListener(this);
					//官方腾讯微博地址
					qq.followFriend("example_account");
					break;
				case 2:
					Platform sina = ShareSDK.getPlatform(this, "SinaWeibo");
					sina.setPlatformActionListener(this);
					//官方新浪微博地址
					sina.followFriend("1000000000");
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Utils.displayToast(this, "关注出错，请稍后再试！");
			}
		}else{
			Utils.displayToast(this, Utils.netWorkNoMsg);
		}
	}

	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		// arg2 carries the platform's action code for actionToString and obj carries the platform,
		// which handleMessage casts back.
		Message msg = new Message();
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = plat;
		mHandler.sendMessage(msg);
	}

	@Override
	public void onError(Platform plat, int action, Throwable t) {
		t.printStackTrace();
		Message msg = new Message();
		msg.arg1 = 2;
		msg.arg2 = action;
		msg.obj = plat;
		mHandler.sendMessage(msg);
	}

	@Override
	public void onCancel(Platform plat, int action) {
		Message msg = new Message();
		msg.arg1 = 3;
		msg.arg2 = action;
		msg.obj = plat;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * 处理关注
	 */
	public boolean handleMessage(Message msg) {
		// Called by MyHandler for every arg1 other than 4; text only feeds the console log and the
		// return value is not used.
		Platform plat = (Platform)msg.obj;
		String text =actionToString(msg.arg2);
		switch (msg.arg1) {
		case 1: {// 关注成功
			text = plat.getName() + " completed at " + text;
			Utils.displayToast(this, "关注成功！");
		}
		break;
		case 2: {// 关注失败
			// Action code 6 maps to ACTION_FOLLOWING_USER, and an error on that action is shown as
			// already following.
			if ("ACTION_FOLLOWING_USER".equals(text)) {
				Utils.displayToast(this, "已添加过关注！");
			} else {
				Utils.displayToast(this, "关注失败！");
			}
			text = plat.getName() + " caught error at " + text;
		}
		break;
		case 3: {// 用户取消关注
			// A cancel shows no toast and is only logged.
			text = plat.getName() + " canceled at " + text;
		}
		break;
		}
		System.out.println(text);
		return false;
	}
	
	/**
	 * Codes 3 and 4, like any other unlisted code, return UNKNOWN.
	 */
	public static String actionToString(int action) {
		switch (action) {
			case 1:
				return "ACTION_AUTHORIZING";
			case 2:
				return "ACTION_GETTING_FRIEND_LIST";
			case 6:
				return "ACTION_FOLLOWING_USER";
			case 5:
				return "ACTION_SENDING_DIRECT_MESSAGE";
			case 7:
				return "ACTION_TIMELINE";
			case 8:
				return "ACTION_USER_INFOR";
			case 9:
				return "ACTION_SHARE";
			default: {
				return "UNKNOWN";
			}
		}
	}
	
	/**
	 * Static nested class holding the activity passed to it; both message paths go through
	 * handleMessage here.
	 */
	private static class MyHandler extends Handler{
		private final MoreActivity mActivity;
		public MyHandler(MoreActivity activity){
			mActivity=activity;
		}
		@Override
		public void handleMessage(Message msg) {
			if(mActivity!=null){
				// The waiting dialog is dismissed for every message, whatever its arg1.
				if(mActivity.waiting!=null&&mActivity.waiting.isShowing()){
					mActivity.waiting.dismiss();
				}
				if(msg.arg1==4){
					if(msg.obj!=null){
						List<Map<String, Object>> versionList=(List<Map<String, Object>>) msg.obj;
						if(versionList.size()>0){
							try {
								// Only the first row's CONST_VALUE is compared. Example: "15"
								// against versionCode 12 is newer, so the dialog gets (15 - 1)/10
								// + 1 = 2.4; an empty value gets the already-latest toast.
								String version=versionList.get(0).get("CONST_VALUE").toString();
								if(Utils.isNotEmpty(version)&&Integer.parseInt(version)>Utils.versionCode){
									//若有版本更新，则提示
									VersionDialog vd=new VersionDialog(mActivity, (Integer.parseInt(version)-1)/10f+1f);
									vd.show();
								}else{
									//若服务器上的版本不高于当前应用的版本号：提示该版本已是最新版
									Utils.displayToast(mActivity, R.string.version_no);
								}
							} catch (Exception e) {}
						}else{
							// An empty result list is treated like a failed request.
							Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
						}
					}else{
						Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
					}
				}else{
					try {
						// Errors thrown while handling a follow result become a follow-error
						// toast.
						mActivity.handleMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
						Utils.displayToast(mActivity, "关注出错，请稍后再试！");
					}
				}
			}
		}
	}
}
