package com.company.AJAQUA;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * 로컬 ATO 비상 감시 서비스. 알람은 FCM 으로만 오므로 앱은 이 서비스를 멈추기만 한다.
 */
public class AtoEmgWatchService extends Service {

    public static void stop(Context context) {
        context.stopService(new Intent(context, AtoEmgWatchService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
