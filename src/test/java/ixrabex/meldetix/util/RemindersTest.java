/*
 * Follows a reminder from device boot to the notification. A boot broadcast must schedule twenty
 * alarms, and the intent held by one of them must start PlanNotificacionService. That service must
 * then post exactly one notification, under the id carried in the intent, whose tap opens
 * InicioActivity.
 */
package ixrabex.meldetix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import ixrabex.meldetix.actividades.InicioActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    @Test
    public void bootSchedulesTwentyRemindersAndEachPostsOneThatOpensTheMenu() {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage makes the broadcast explicit, so only this app's receivers get it.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        app.sendBroadcast(boot);
        // Robolectric delivers the broadcast through the main looper, so the looper must be idled
        // before the alarms can be read.
        ShadowLooper.idleMainLooper();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(20, scheduled.size());

        // The host fires the seventh alarm: it starts the service with that reminder's id.
        Intent reminder = shadowOf(scheduled.get(7).operation).getSavedIntent();
        assertEquals(PlanNotificacionService.class.getName(), reminder.getComponent().getClassName());
        // The service is started by hand with the alarm's intent, as the system would do when the
        // alarm fires; 0 is the flags and 1 the start id.
        Robolectric.buildService(PlanNotificacionService.class, reminder).create().startCommand(0, 1);
        // Every looper is idled, not only the main one, so work the service hands to another
        // thread's looper also runs before the check.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        // If the extra is missing, -1 is used and no notification is found under it, so the
        // assertNotNull below fails.
        int id = reminder.getIntExtra("ixrabex.meldetix.notificationId", -1);
        Notification notification = shadowOf(notifications).getNotification(id);
        assertNotNull(notification);
        // The content intent can wrap a stack of intents; the last one is the activity shown on
        // top.
        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(InicioActivity.class.getName(), opened[opened.length - 1].getComponent().getClassName());
    }
}
