package com.telrelor.widget.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class UpdateVersion extends Service {
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
