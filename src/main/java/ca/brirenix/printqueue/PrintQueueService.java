package ca.brirenix.printqueue;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Keeps a print run alive. It starts [PrintRunner], holds a foreground notification
 * showing the run's progress, and tears itself down when told the run has finished.
 */
public class PrintQueueService extends Service {

    private static final String CHANNEL = "printing";
    /**
     * One id for startForeground and every progress notify, so updates replace the same
     * notification.
     */
    private static final int NOTE = 4712;

    /** The run to walk, handed over before the service has started to walk it. */
    private static volatile PrintRunner pending;
    /** The service that is walking it now, so a progress tick can find a home for itself. */
    private static volatile PrintQueueService running;

    /** Hand a run to the service and start it. If the host refuses to start the
     *  service, run in-process instead. */
    static void begin(Context context, PrintRunner runner) {
        // Set before starting, because onStartCommand picks the runner up from here.
        pending = runner;
        try {
            ContextCompat.startForegroundService(context, new Intent(context, PrintQueueService.class));
        } catch (Exception e) {
            pending = null;
            // In-process fallback: running stays null, so progress and finished do nothing and no
            // notification shows.
            runner.start(context.getApplicationContext());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PrintRunner runner = pending;
        // Cleared on take, so a restart without a new begin finds null and stops.
        pending = null;
        running = this;

        channel();
        Notification note = note("Printing labels", "Starting…", 0, 0);
        // A failed startForeground is ignored; the run still starts.
        try {
            // From Q on, a foreground type must be given; connected-device fits the Bluetooth
            // printer.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                startForeground(NOTE, note,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } else {
                startForeground(NOTE, note);
            }
        } catch (Exception ignored) {
        }

        // Nothing to run: stop at once. START_NOT_STICKY keeps the system from recreating the
        // service after a kill.
        if (runner == null) {
            stop();
            return START_NOT_STICKY;
        }
        runner.start(this);
        return START_NOT_STICKY;
    }

    /** A tick of progress, shown on the notification as "Label n of total". */
    static void progress(int n, int total) {
        PrintQueueService s = running;
        if (s == null) return;
        NotificationManager nm = (NotificationManager) s.getSystemService(NOTIFICATION_SERVICE);
        // The bar shows labels already done: "Label 3 of 10" fills 2 of 10.
        if (nm != null) nm.notify(NOTE, s.note("Printing labels", "Label " + n + " of " + total, n - 1, total));
    }

    /** The batch is over: the notification has done its job. */
    static void finished() {
        PrintQueueService s = running;
        if (s != null) s.stop();
    }

    private void stop() {
        // Cleared first, so later ticks don't post to a stopping service.
        running = null;
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Exception ignored) {}
        stopSelf();
    }

    private void channel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Created only once; an existing channel is left as it is.
            if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL, "Printing labels",
                    NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("Shown while labels print on the Bluetooth label printer");
                nm.createNotificationChannel(ch);
            }
        }
    }

    private Notification note(String title, String text, int progress, int max) {
        PendingIntent tap = null;
        // With no launch intent, the notification has no tap action.
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) {
            tap = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS);
        // max 0 shows no bar, as in the starting note.
        if (max > 0) b.setProgress(max, progress, false);
        if (tap != null) b.setContentIntent(tap);
        return b.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only; binding is not supported.
        return null;
    }

}
