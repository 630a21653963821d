package com.belvivo.dataschool;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started once from LoginActivity; keeps the app's process a running service and does no work.
 */
public class ForegroundService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky: the system does not restart the service after killing the process.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
