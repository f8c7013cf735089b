package com.telrelor.handlogis.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.telrelor.TestSupport;
import com.telrelor.handlogis.R;
import com.telrelor.utils.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 4 of the Home tab (issue 6): the scanner opens the detail of the waybill whose barcode it sees. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest extends TestSupport {


    @Test
    public void aScannedWaybillBarcodeOpensItsDetailAnUnknownOneIsRefusedAndAFailedOneIsRetried() {
        Activity home = TestSupport.tab(TestSupport.mainTab(), "home");
        home.findViewById(R.id.saosao).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), intent.getComponent().getClassName());
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        Camera camera = ReflectionHelpers.getField(capture, "camera");

        shadowOf(camera).invokePreviewCallback(frame(camera, "YD209999999"));
        TestSupport.waitFor(() -> "该运单不存在或系统未录入！".equals(ShadowToast.getTextOfLatestToast()));

        // a lookup that failed on the network is made again for the same barcode once the backend is back
        server.stop(0);
        shadowOf(camera).invokePreviewCallback(frame(camera, "YD202500001"));
        TestSupport.waitFor(() -> Utils.netWorkExceptionMsg.equals(ShadowToast.getTextOfLatestToast()));
        server = TestSupport.startServer();
        shadowOf(camera).invokePreviewCallback(frame(camera, "YD202500001"));
        TestSupport.waitFor(() -> shadowOf(capture).peekNextStartedActivity() != null);
        Intent detail = shadowOf(capture).getNextStartedActivity();
        assertEquals(OrderViewActivity.class.getName(), detail.getComponent().getClassName());
        List<?> goods = (List<?>) detail.getSerializableExtra("orderGoods");
        assertEquals("YD202500001", ((Map<?, ?>) goods.get(0)).get("ORDER_ID"));
        assertTrue(capture.isFinishing());
    }

    /**
     * An NV21 preview frame showing a Code 128 barcode of the text, bars upright on the portrait
     * screen, so the sensor (landscape) image holds it turned a quarter.
     */
    private static byte[] frame(Camera camera, String text) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        BitMatrix bars = new Code128Writer().encode(text, BarcodeFormat.CODE_128, h, w / 2);
        for (int row = 0; row < bars.getHeight(); row++) {
            for (int col = 0; col < h; col++) {
                frame[row + w / 4 + (h - 1 - col) * w] = bars.get(col, row) ? 0 : (byte) 255;
            }
        }
        return frame;
    }
}
