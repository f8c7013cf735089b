package com.telrelor.handlogis.home;

import android.app.Activity;

public class CaptureActivity extends Activity {
}
