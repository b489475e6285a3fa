/*
 * On each broadcast, cancels the previous polling timer and starts a new WebService that fetches
 * every 8 hours, posting notifications and vibrating for 66 ms on success.
 */
package ir.daldara.profilechecker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InternetReceiver extends BroadcastReceiver {
    private static WebService webService;

    @Override
    public void onReceive(Context context, Intent intent) {
        WebService.OnDataReceivedListener listener = new WebService.OnDataReceivedListener() {
            @Override
            public void OnFailed(String message) {
                Log.e("LOG", "Receiving Data is Broken Because : " + message);
            }

            @Override
            public void OnDataReceived(String data) {
                G.sendNotification(R.drawable.pen, G.context);
                G.vibrator.vibrate(66);
            }
        };
        // webService is static, so the timer from an earlier broadcast is stopped before this
        // receiver starts another one.
        if (webService != null) {
            webService.cancel();
        }
        webService = new WebService();
        webService
                .listener(listener)
                .timeOut(120000)
                .url("https://notifications.example/index.php/")
                .interval(1000 * 60 * 60 * 8) // every 8 hours
                .connect();
    }
}
