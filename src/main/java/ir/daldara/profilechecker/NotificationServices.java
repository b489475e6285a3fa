/*
 * Unbound service that, each time it is started, creates a WebService polling the notification
 * endpoint every 8 hours with a 2 minute connect timeout.
 */
package ir.daldara.profilechecker;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class NotificationServices extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    @Deprecated
    public void onStart(Intent intent, int startId) {
        WebService.OnDataReceivedListener listener = new WebService.OnDataReceivedListener() {
            @Override
            public void OnDataReceived(String data) {
                // convertStreamToString returns null on a read error; only non-null data leads to
                // notifications and vibration.
                if (data != null) {
                    Log.i("LOG", "Data is Received");
                    G.sendNotification(R.drawable.pen, G.context);
                    G.vibrator.vibrate(66);
                }
            }

            @Override
            public void OnFailed(String message) {
                Log.e("LOG", "Receiving Data is Broken Because : " + message);
            }
        };
        // The WebService is not stored, so nothing here can cancel its timer, and each start adds
        // another poller.
        WebService webService = new WebService();
        webService
                .listener(listener)
                .timeOut(120000)
                .url("https://notifications.example/index.php/")
                .interval(1000 * 60 * 60 * 8) // every 8 hours
                .connect();
        super.onStart(intent, startId);
    }
}
