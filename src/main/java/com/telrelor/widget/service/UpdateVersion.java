/*
 * Downloads the application package on a thread started from onStartCommand and reports progress
 * in one notification. The worker then clears the isDownload preference and sets the final
 * notification text. On success it opens the package installer, and in every case it stops the
 * service with its own startId. download saves to app-specific external storage when that exists,
 * otherwise to internal files.
 */
package com.telrelor.widget.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.telrelor.handlogis.R;
import com.telrelor.utils.SoapObjectUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本：VersionDialog 置 userInfo.isDownload 后启动（无 extras）。
 * 在子线程中从后台 serverAddress + "/handlogis.apk" 下载，通知栏显示进度，
 * 结束或失败时清除 isDownload，成功则打开安装界面，最后停止自身。
 */
public class UpdateVersion extends Service {
	/**
	 * Every notify call uses this ID, so each update replaces the same notification.
	 */
	private static final int NOTIFY_ID = 1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		final Notification.Builder builder = new Notification.Builder(this)
				.setSmallIcon(R.drawable.welcome1).setContentTitle(getString(R.string.app_name))
				.setContentText("正在下载新版本").setOngoing(true).setProgress(100, 0, false);
		nm.notify(NOTIFY_ID, builder.build());
		new Thread() {
			@Override
			public void run() {
				File apk = download(nm, builder);
				// 无论成败都清除下载标志，否则版本检测永远关闭
				getSharedPreferences("userInfo", 0).edit().putBoolean("isDownload", false).commit();
				// setProgress(0, 0, false) removes the progress bar from the finished
				// notification.
				builder.setOngoing(false).setProgress(0, 0, false)
						.setContentText(apk != null ? "下载完成" : "下载失败");
				nm.notify(NOTIFY_ID, builder.build());
				if (apk != null) {
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					// Needed because the installer activity is started from a Service rather than
					// from an Activity.
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(install);
				}
				// stopSelf(startId) stops the service only if no newer start request has arrived
				// since; START_NOT_STICKY means it is not restarted if killed.
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}

	/**
	 * 下载安装包，返回保存的文件；失败返回 null
	 */
	private File download(NotificationManager nm, Notification.Builder builder) {
		// getExternalFilesDir returns null when external storage is unavailable.
		File dir = getExternalFilesDir(null);
		if (dir == null) {
			dir = getFilesDir();
		}
		File apk = new File(dir, "handlogis.apk");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(SoapObjectUtils.serverAddress + "/handlogis.apk").openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			// getContentLength returns -1 when the length is unknown; the percentage then stays 0
			// and the bar never moves.
			long total = conn.getContentLength(), done = 0;
			int shown = 0;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(apk);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
					done += n;
					// done*100 is computed in long to avoid int overflow; 1,000,000 of 2,000,000
					// bytes gives 50.
					int percent = total > 0 ? (int) (done * 100 / total) : 0;
					// Updates only when at least 5 points above the last value shown, which limits
					// the notification to about 20 updates.
					if (percent >= shown + 5) {// 每5%刷新一次通知
						shown = percent;
						nm.notify(NOTIFY_ID, builder.setProgress(100, percent, false).build());
					}
				}
			} finally {
				out.close();
				in.close();
			}
			return apk;
		} catch (Exception e) {
			e.printStackTrace();
			// A partly written file is deleted on any error so it is never handed to the
			// installer.
			apk.delete();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
