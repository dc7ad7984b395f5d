package ixrabex.meldetix.util;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import ixrabex.meldetix.R;
import ixrabex.meldetix.actividades.InicioActivity;

import java.util.Random;

public class PlanNotificacionService extends IntentService {

    public PlanNotificacionService() {
        super("Servicio de notificaciones planificadas del Parchís");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Falls back to 0 when the extra is missing. The value becomes the notification id.
        int notificationId = intent.getIntExtra("ixrabex.meldetix.notificationId", 0);

        String CHANNEL_ID = "CanalNotificacionesMeldetix";


        //Debemos cancelar las notificaciones anteriores (normalmente sólo una)
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Clears every notification this app has posted, so at most one reminder is shown at a
            // time.
            notificationManager.cancelAll();
        }


        // On API 26+ a notification without a registered channel is not shown. Creating a channel
        // that already exists does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            String name = "Notificaciones del Parchís";
            String descripcion = "Canal de notificaciones del Parchís";

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(descripcion);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        //Para variar la notificación en cada ocasión se elige un mensaje al azar
        String[] mensajes = getResources().getStringArray(R.array.notif_recordatorio_array);
        // The string array must not be empty, because nextInt(0) throws IllegalArgumentException.
        String TEXTO_NOTIF = mensajes[new Random().nextInt(mensajes.length)];


        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.icono_notificacion)
                        .setLargeIcon(bitmap)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(TEXTO_NOTIF)
                        .setTicker(TEXTO_NOTIF)
                        .setAutoCancel(true);

        // Creates an intent for the activity
        Intent notifiIntent = new Intent(this, InicioActivity.class);

        // Creates the PendingIntent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // TaskStackBuilder builds the back stack, so opening the notification starts
        // InicioActivity with proper back navigation.
        stackBuilder.addNextIntent(notifiIntent);

        // Request code 0 is shared by every reminder. FLAG_UPDATE_CURRENT refreshes that single
        // PendingIntent instead of creating a new one.
        PendingIntent notifiPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

// Puts the PendingIntent into the notification builder
        mBuilder.setContentIntent(notifiPendingIntent);

// Notifications are issued by sending them to the
// NotificationManager system service.

// Builds an anonymous Notification object from the builder, and
// passes it to the NotificationManager
        if (notificationManager != null) {
            notificationManager.notify(notificationId, mBuilder.build());
        }

    }
}
