/*
 * Scans a waybill barcode from the portrait camera preview, queries that order and opens the order
 * detail screen. The camera is opened in onResume and released in onPause. The preview starts only
 * once both the camera and the surface exist, so whichever of onResume and surfaceCreated runs
 * second starts it, using hasSurface. Each preview frame is decoded on a new background thread,
 * and busy keeps only one frame in flight. That thread runs the SOAP query and posts to MyHandler,
 * which shows the result on the main thread and then either clears busy or leaves the screen.
 */
package com.telrelor.handlogis.home;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.telrelor.handlogis.R;
import com.telrelor.utils.SoapObjectUtils;
import com.telrelor.utils.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 扫一扫：识别相机预览中的运单条码，查询运单后进入运单详情
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private SurfaceHolder holder;
    /**
     * Lets onResume and surfaceCreated each start the preview only when the other half is already
     * ready.
     */
    private boolean hasSurface = false;
    private Camera camera;
    private MultiFormatReader reader = new MultiFormatReader();
    /** 正在识别或查询一帧时为true，其间的预览帧丢弃 */
    private volatile boolean busy = false;
    /** 上次查询的运单号，不再重复查询；网络异常时清空 */
    private String lastCode;
    /**
     * Written by the worker thread before it posts to mHandler; null means the call failed and an
     * empty list means the order was not found.
     */
    private List<Map<String, Object>> list;

    /**
     * Created during field initialisation on the main thread, so handleMessage runs on the UI
     * thread.
     */
    private Handler mHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);

        TextView title = (TextView) findViewById(R.id.main_title);
        title.setText("扫一扫");
        ImageButton top_back = (ImageButton) findViewById(R.id.top_back);
        top_back.setVisibility(View.VISIBLE);
        top_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        holder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open() returns null when there is no back-facing camera; the call after it
            // then throws, and that exception is caught like any other open failure, which closes
            // the screen.
            camera = Camera.open();
            camera.setPreviewCallback(this);
            if (hasSurface) {
                startPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.displayToast(this, "无法打开相机！");
            finish();
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is cleared before stopping and releasing the camera so that no frame is
            // delivered for a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void startPreview() throws IOException {
        camera.setPreviewDisplay(holder);
        // This rotates only what is displayed; frames passed to onPreviewFrame keep the sensor's
        // landscape layout, which is why decode rotates them itself.
        camera.setDisplayOrientation(90); // 竖屏
        camera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        try {
            if (camera != null) {
                startPreview();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /**
     * 预览帧（NV21）在子线程中识别，识别出新的运单号就查询
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Frames arriving while a decode or query is still running are dropped rather than queued.
        if (busy) {
            return;
        }
        busy = true;
        // The size is read here, on the callback thread, because the data array is laid out by
        // this preview size.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        new Thread() {
            @Override
            public void run() {
                String code = decode(data, size.width, size.height);
                // A failed decode, or a repeat of the code just queried, frees busy at once and
                // sends no query, so a barcode held in view is not queried on every frame.
                if (code == null || code.equals(lastCode)) {
                    busy = false;
                    return;
                }
                lastCode = code;
                loadData(code);
                // Posted only after loadData returns, so the handler always sees this query's
                // list.
                mHandler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * 竖屏时画面中横着的条码在预览帧里是竖的，先把亮度平面顺时针转90度再识别
     */
    private String decode(byte[] data, int width, int height) {
        // Only the first width*height bytes, the luminance plane, are used. Pixel (x, y) moves to
        // row x, column height-1-y of a buffer that is height wide. For example, with width 4 and
        // height 3, pixel (0, 0) lands at index 0*3+3-0-1 = 2, so the top-left corner becomes the
        // top-right corner.
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + height - y - 1] = data[x + y * width];
            }
        }
        try {
            // The source swaps the dimensions to match the rotated buffer (height wide, width
            // tall), covers the whole frame and is not mirrored.
            return reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false)))).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // Resetting after every attempt clears the reader's state before the next frame.
            reader.reset();
        }
    }

    /**
     * 按首页查询运单的方式查询
     */
    private void loadData(String code) {
        // The pairs are sent in this order as SOAP elements; the member ID goes in both MemberId
        // and OptUser.
        String[][] reqArray = { { "OrderId", code }, { "MemberId", Utils.getMemberId(this) }, { "OptMobile", "1" }, { "OptModel", "1" }, { "OptType", "R" }, { "DataSource", "1" },
                { "Remark", "查询运单为" + code }, { "OptUser", Utils.getMemberId(this) }, { "AppImei", Utils.imeiNum }, { "AppWidth", String.valueOf(Utils.widthPixels) },
                { "AppHeight", String.valueOf(Utils.heightPixels) } };
        list = SoapObjectUtils.getSoapList("orderGoods", reqArray);
    }

    private static class MyHandler extends Handler {
        private final CaptureActivity mActivity;

        public MyHandler(CaptureActivity activity) {
            mActivity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // After a network failure lastCode is cleared, so scanning the same barcode again
            // retries the query.
            if (mActivity.list == null) {
                Utils.displayToast(mActivity, Utils.netWorkExceptionMsg); // 网络异常
                mActivity.lastCode = null; // 网络恢复后同一运单可再查询
            } else if (mActivity.list.size() == 0) {
                Utils.displayToast(mActivity, "该运单不存在或系统未录入！"); // 数据不存在
            } else {
                Intent intent = new Intent();
                intent.putExtra("orderGoods", (Serializable) mActivity.list);
                mActivity.startActivity(intent.setClass(mActivity, OrderViewActivity.class));
                // Returning here skips clearing busy, so no further frame starts a query while the
                // activity closes.
                mActivity.finish();
                return;
            }
            // busy is cleared only after the toast, which resumes decoding of new frames.
            mActivity.busy = false;
        }
    }
}
