package com.telrelor.handlogis.xianlu;

import android.app.Activity;

public class XianluActivity extends Activity {
}
