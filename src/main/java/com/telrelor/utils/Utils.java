/*
 * Holds process-wide static state that screens share, namely screen size, version, member ID and
 * device ID, along with small helpers for toasts, empty checks, dates and list sizing. The fields
 * start at defaults and are filled in by the get-style methods. So widthPixels stays 0 and imeiNum
 * stays empty until getPhoneWH runs. getMemberId caches the stored member ID after its first
 * non-empty read.
 */
package com.telrelor.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

/**
 * 公共工具类：屏幕尺寸、版本、会员、网络、提示、日期等
 *
 */
public class Utils {

    public static int widthPixels; // 屏幕宽度
    public static int heightPixels; // 屏幕高度
    public static int statusHeight; // 状态栏高度
    public static int versionCode = 1; // 1表示尚未读取
    public static String versionName = "";
    public static String memberId = ""; // 当前会员ID，""表示未登录
    public static String imeiNum = ""; // 设备IMEI
    public static String netWorkNoMsg = "网络不可用，请检查网络设置！";
    public static String netWorkExceptionMsg = "网络异常，请稍后再试！";
    public static TabHost tabHost;

    // 屏幕宽高，同时读取设备IMEI
    public static void getPhoneWH(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        widthPixels = dm.widthPixels;
        heightPixels = dm.heightPixels;
        // Read only while still empty. A failure, including missing permission or a null result,
        // leaves it empty, so the next call tries again.
        if (isEmpty(imeiNum)) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String id = tm.getDeviceId();
                imeiNum = id == null ? "" : id;
            } catch (Exception e) {
                imeiNum = "";
            }
        }
    }

    // 状态栏高度，取系统尺寸status_bar_height
    public static void getStatusHeight(Context context) {
        // getIdentifier returns 0 when the dimension does not exist, and the height then stays 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        statusHeight = id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    // 读取版本号与版本名称
    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // On failure both fields keep their previous values, so versionCode may still be the
            // default 1.
            versionCode = info.versionCode;
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    // 是否连接网络
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both count as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void displayToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void displayToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    // null、""、"null"都视为空
    public static boolean isEmpty(String str) {
        // For example, isEmpty("null") is true but isEmpty(" ") is false.
        return str == null || str.length() == 0 || "null".equals(str);
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    // 当前会员ID，未登录为""
    public static String getMemberId(Context context) {
        if (isEmpty(memberId)) {
            // Preferences are read again on every call while memberId is empty. Once it is set,
            // later changes to the stored value are not seen until the field is cleared.
            memberId = context.getSharedPreferences("userInfo", 0).getString("memberId", "");
        }
        return memberId == null ? "" : memberId;
    }

    public static String getCurrDate(String pattern) {
        // Uses the default locale and time zone.
        return new SimpleDateFormat(pattern).format(new Date());
    }

    // 数据库格式 yyyy-MM-dd HH:mm:ss 转为 yyyy年MM月dd日 HH:mm，无法转换时原样返回
    public static String formatDateToChina(String date) {
        try {
            // Input in any other layout, or null, throws and is returned unchanged by the catch.
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
            return new SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(d);
        } catch (Exception e) {
            return date;
        }
    }

    // 是否安装了某应用
    public static boolean isApkAvailable(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isEmail(String email) {
        // Requires at least one dot-separated part after the "@".
        return email != null && Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", email);
    }

    // 嵌套在ListView中的ListView，高度设为所有行高之和
    public static void setListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is created fresh and measured with no width limit, so rows whose height
            // depends on width may measure differently from their real layout.
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        // n rows add n-1 dividers: 3 rows of 50 px with 1 px dividers give 152.
        listView.getLayoutParams().height = height + listView.getDividerHeight() * (adapter.getCount() - 1);
        listView.requestLayout();
    }
}
