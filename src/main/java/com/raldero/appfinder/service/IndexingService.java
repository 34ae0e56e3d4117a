/*
 * Runs one app-loading pass through DatabaseManager and mirrors its progress both in a status-bar
 * notification and as TaskProgress events on the shared EventBus. onStartCommand builds a single
 * notification builder, posts a PROGRESS event and then starts the load; the anonymous listener
 * reuses that builder for every update. On finish it first deletes Glide's photo cache directory
 * and refreshes DisplayDimens. On finish or cancel, the notification becomes dismissable, the
 * service stops itself, the notification is removed a little later, and COMPLETE or CANCELED is
 * posted.
 */
package com.raldero.appfinder.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.raldero.common.EventBus;
import com.raldero.appfinder.R;
import com.raldero.appfinder.db.DatabaseManager;
import com.raldero.appfinder.helper.DisplayDimens;
import com.raldero.appfinder.helper.TaskProgress;

import java.io.IOException;

public class IndexingService extends Service {

    /**
     * Every notify and the delayed cancel use this one id, so each update replaces the previous
     * notification instead of stacking a new one.
     */
    private static final int NOTIFICATION_ID = 1209;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The builder is captured by all three callbacks, so text and progress set in one call
        // stay on later notifications until overwritten.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setTicker(getString(R.string.indexing_service_notification_ticker))
                .setOngoing(true)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_color))
                .setSmallIcon(R.drawable.ic_search_18dp)
                .setContentTitle(getString(R.string.app_name));

        // Posted before loadApps so subscribers enter the progress state even before the first
        // onProgress callback arrives.
        EventBus.getInstance().post(new TaskProgress(TaskProgress.TaskState.PROGRESS));

        DatabaseManager.getInstance().loadApps(new DatabaseManager.LoadListener() {
            @Override
            public void onFinished() {
                try {
                    // A failed delete is only printed; the rest of onFinished still runs and the
                    // load is reported as complete.
                    org.apache.commons.io.FileUtils.deleteDirectory(Glide.getPhotoCacheDir(
                            IndexingService.this.getBaseContext()));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                DisplayDimens.refresh();

                // setProgress(0, 0, false) removes the bar, and turning off ongoing lets the user
                // swipe the final message away.
                builder.setContentText(getString(R.string.indexing_service_notification_done))
                        .setOngoing(false)
                        .setProgress(0, 0, false);

                notificationManager.notify(NOTIFICATION_ID, builder.build());
                // stopSelf comes before the delayed cancel; the Handler runnable holds the
                // NotificationManager itself, so it does not depend on the service still running.
                stopSelf();

                cancelNotificationLater(notificationManager);

                EventBus.getInstance().post(new TaskProgress(TaskProgress.TaskState.COMPLETE));
            }

            @Override
            public void onProgress(int progress, int max, String info) {

                // setNumber shows the raw progress count on the notification, while the EventBus
                // event below carries a percentage.
                builder.setContentText(info)
                        .setNumber(progress)
                        .setProgress(max, progress, false);

                notificationManager.notify(NOTIFICATION_ID, builder.build());

                TaskProgress task = new TaskProgress(TaskProgress.TaskState.PROGRESS);
                // progress counts from 1: with max 40 and progress 10 the event carries 25. If max
                // is 0 the float division yields infinity or NaN, which the int cast turns into a
                // large value or 0.
                task.setProgress((int) ((progress / (float) max) * 100));
                EventBus.getInstance().post(task);
            }

            @Override
            public void onLoadCancelled() {

                builder.setContentText(getString(R.string.indexing_service_notification_cancel))
                        .setOngoing(false)
                        .setProgress(0, 0, false);

                notificationManager.notify(NOTIFICATION_ID, builder.build());
                stopSelf();

                cancelNotificationLater(notificationManager);

                EventBus.getInstance().post(new TaskProgress(TaskProgress.TaskState.CANCELED));
            }
        });

        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed, so an interrupted load is not resumed on its own.
        return START_NOT_STICKY;
    }

    // Removes the final status notification after a short delay
    private void cancelNotificationLater(final NotificationManager notificationManager) {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the main thread, or construction throws; the cancel fires after 3000
        // ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                notificationManager.cancel(NOTIFICATION_ID);
            }
        }, 3000);
    }

}
