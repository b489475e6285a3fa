/*
 * After boot, stores lastalarm as "0" so that the zero check in SetAlarmManager schedules the
 * repeating alarm unconditionally.
 */
package ir.daldara.profilechecker.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        sf.SettingManager_WriteString(context,"lastalarm","0");
        AndroidAppRequestManager.SetAlarmManager(context);
    }
}
