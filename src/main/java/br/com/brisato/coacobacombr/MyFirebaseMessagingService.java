/*
 * Handles push data messages and token rotation for the app. For each message it stores the
 * message's link in shared preferences, where DashBoardActivity reads and removes it on its next
 * creation, and posts a notification that opens SplashScreenActivity. A rotated token is saved
 * under the same preferences key that SplashScreenActivity reads.
 */
package br.com.brisato.coacobacombr;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d("testeApp", "recebeu push");
        Log.d("testeApp", remoteMessage.getData().toString());

        // Each value comes from the data payload; a missing key gives null.
        String title = remoteMessage.getData().get("title");
        String message = remoteMessage.getData().get("message");
        String link = remoteMessage.getData().get("link");

        Intent intent = new Intent(MyFirebaseMessagingService.this, SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and FLAG_ONE_SHOT: the intent can fire once, and it carries no link; the
        // link travels only through preferences.
        PendingIntent pendingIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        SharedPreferences settings = getSharedPreferences(getString(R.string.arquivo_preferencia_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // The link is stored when the message arrives, not when the notification is tapped, so the
        // next dashboard start uses it even without a tap, and a newer message overwrites it; a
        // null link removes the key.
        editor.putString(getString(R.string.arquivo_preferencia_push_link), link);
        editor.commit();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, "Default")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // From Android O a notification needs a channel; creating the "Default" channel again with
        // the same id does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel("Default", "Default channel", importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The fixed id 0 makes each new notification replace the previous one.
        notificationManager.notify(0, notificationBuilder.build());

    }

    // A rotated token is stored; the splash sends the stored token to the server on every launch.
    @Override
    public void onNewToken(String token) {
        getSharedPreferences(getString(R.string.arquivo_preferencia_key), Context.MODE_PRIVATE).edit()
                .putString(getString(R.string.arquivo_preferencia_token), token).commit();
    }

}
