/*
 * After device boot, schedules twenty one-shot wake-up alarms that each start
 * PlanNotificacionService with its loop index as the notification id. Gaps between alarms are
 * random and accumulate, so the alarms spread over roughly 100 to 200 days.
 */
package ixrabex.meldetix.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Random;

public class MeldetixStartupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Checking for null first avoids an exception on intents with no action, and any action
        // other than boot completion is ignored.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

            //Reprogramamos las notificaciones
            Random aleatorio = new Random();
            int RANGO_DIAS_CANTIDAD = 6;
            // Running total: random draws of 0 then 3 give offsets of 5 then 13 days.
            int diasSumar = 0;
            int NUM_ALARMAS = 20;
            int HORA_ALARMA = 14; //Son las 2 del mediodía

            for (int i = 0; i < NUM_ALARMAS; i++) {

                // Random para que las notificaciones sean cada 5 a 10 dias sin un patron fijo predecible
                diasSumar += (aleatorio.nextInt(RANGO_DIAS_CANTIDAD) + 5);

                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent intentServicio = new Intent(context, PlanNotificacionService.class);
                intentServicio.putExtra("ixrabex.meldetix.notificationId", i); //Identificador de la notificación
                // Request code i keeps the twenty PendingIntents distinct, because extras do not
                // count when pending intents are matched, so a shared code would replace earlier
                // alarms.
                PendingIntent pendingIntentAlarma = PendingIntent.getService(context,
                        i, intentServicio, PendingIntent.FLAG_IMMUTABLE);


                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.add(Calendar.DAY_OF_YEAR, diasSumar); //Se suman los días acumulados
                // Only the hour changes, so minutes and seconds stay those of the boot time.
                calendar.set(Calendar.HOUR_OF_DAY, HORA_ALARMA); //Se fuerza a las 2 del mediodía

                if (alarmManager != null) {
                    alarmManager.set(
                            AlarmManager.RTC_WAKEUP,
                            calendar.getTimeInMillis(),
                            pendingIntentAlarma);
                }
            }

        }
    }
}
