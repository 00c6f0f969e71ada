/*
 * Foreground service that runs the embedded HTTP server on port 18889 and reports its progress to
 * MainActivity through local broadcasts. onCreate posts the persistent notification and calls
 * startForeground. Each onStartCommand starts TinyWebServer on a background thread, and onDestroy
 * stops it, turning any failure into a log broadcast. Log lines go out under ACTION_LOGS_MESSAGE
 * with the text in the LOGS_MESSAGE extra, and MainActivity appends them to its log view.
 */
package ru.dortatro.sberbankmsb;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.PrintWriter;
import java.io.StringWriter;

import ru.dortatro.sberbankmsb.androidhttpweb.TinyWebServer;

public class MyService extends Service {

    //Этот идентификатор используется для идентификации сообщения
    public static final String LOGS_MESSAGE = "Default log";
    //Действие, по которому можно опознать широковещательное сообщение в активности
    public static final String ACTION_LOGS_MESSAGE = MyService.class.getName()+"LogsBroadcast";

    /**
     * Empty strings are dropped rather than broadcast; callers must pass a non-null string because
     * isEmpty is called on it directly.
     */
    private void sendBroadcastMessage(String log) {
        if (!log.isEmpty()) {
            Intent intent = new Intent(ACTION_LOGS_MESSAGE);
            intent.putExtra(LOGS_MESSAGE, log);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    public MyService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only ever started, not bound, so any attempt to bind to it ends in this
        // exception.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Android 12 and later require a PendingIntent to declare mutability, and FLAG_IMMUTABLE
        // does that; tapping the notification reopens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification;
        // From Android 8 a notification needs a channel, so the channel is created first; creating
        // it again on a later onCreate with the same ID does not add a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "my_channel_01";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                            R.drawable.ic_action_name))
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Открыть приложение")
                    .setContentIntent(pendingIntent).build();
        }else {
            // Before Android 8 the channel ID is ignored, so an empty one is passed.
            notification = new NotificationCompat.Builder(this, "")
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                            R.drawable.ic_action_name))
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Открыть приложение")
                    .setContentIntent(pendingIntent).build();
        }
        // startForeground needs a non-zero notification ID, and 9000 keeps this notification tied
        // to the service while it runs.
        startForeground(9000, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sendBroadcastMessage("Нордвейв веб-сервер Сбербанк MSB - к запуску, порт 18889");

        // Not the serial executor: a repeated start must not queue a server behind the running one
        new AsyncRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The inherited return value applies Service's default restart behaviour.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        sendBroadcastMessage("Нордвейв веб-сервер Сбербанк MSB - к остановке");

        // Exceptions from stopServer are caught so destruction still completes, and the full stack
        // trace is sent to the log view as a single message.
        try {
            TinyWebServer.stopServer();
        }
        catch(Exception e)
        {
            String logs;
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            logs=sw.toString();

            sendBroadcastMessage(logs);
        }
    }

    // Запуск веб-сервера в фоновом потоке
    class AsyncRequest extends AsyncTask<String, Integer, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            TinyWebServer.startServer("0.0.0.0", 18889, "");
            return "KU";
        }
    }
}
