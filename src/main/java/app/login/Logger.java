/*
 * Keeps an in-memory log of up to 500 timestamped entries and an on/off logging flag that is saved
 * in SharedPreferences. Changes to entries and to the flag are posted to one HandlerThread, so
 * they run one at a time in the order they were posted. The entries list is guarded by lock. The
 * flag is guarded by the static logLock semaphore. Whenever a listener is set, it is cast to
 * LogFragment and given copies of the entries, so it never shares the live list. shareLogs builds
 * its text on the activity's UI thread instead.
 */
package app.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.ocelot.ocelotapidemo.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

/**
 * Class for logging data to a local buffer.
 */
public class Logger implements LogController {

    /**
     * One permit shared by all Logger instances. isLoggingEnabled holds it only while reading the
     * flag, and enable/disable hold it while they write and save the flag.
     */
    public static Semaphore logLock = new Semaphore(1);

    /**
     *  Default is to enable logging.
     */
    public boolean loggingEnabled = true;

    /**
     * Set only when the constructor gets a non-null context; while it is null, enable/disable
     * change the flag without saving it.
     */
    public Context context;

    /**
     * Guards entries, which the log thread changes while the UI thread may read them.
     */
    public Object lock = new Object();

    /**
     * Every use casts this to LogFragment, so a listener of any other type fails at the first log,
     * clear, flush or state change.
     */
    public LogListener listener = null;

    /**
     * Must stay a LinkedList because log() casts it to call removeFirst; read and written only
     * under lock.
     */
    public List<String> entries = new LinkedList<>();

    /**
     * Every mutating method posts to this thread's looper, which queues their work in call order.
     */
    public HandlerThread logThread = new HandlerThread("logsOperation");

    /**
     * Starts the log thread and restores the saved logging state.
     */
    public Logger(Context ctx) {
        // Started before any post, so getLooper() in the other methods has a looper to hand back.
        logThread.start();
        if (ctx != null) {
            context = ctx;
            SharedPreferences loggerPref = ctx.getSharedPreferences("loggerPref", Context.MODE_PRIVATE);
            // A missing key reads as true; with a null ctx the field's own default of true stays.
            loggingEnabled = loggerPref.getBoolean("loggerState", true);
        }
    }

    /**
     * Interface method for clearing all logs.
     */
    public void clearLogs() {
        // Runs on the log thread, so log() calls posted before clearLogs are removed and later
        // ones survive.
        new Handler(logThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    entries.clear();
                }
                if (listener != null) {
                    LogFragment refreshListener = LogFragment.class.cast(listener);
                    // This goes through the listener's controller and posts a FlushTask, so the
                    // listener gets the emptied list after this runnable ends.
                    if (refreshListener.logController != null) {
                        ((Logger) refreshListener.logController).flushLogs();
                    }
                }
            }
        });
    }

    /**
     * Interface method for sharing logs to another app.
     * @param activity the activity that starts the share chooser
     */
    public void shareLogs(final Activity activity) {
        if (activity != null) {
            // The text is built on the UI thread, with lock held so the log thread cannot change
            // entries during the iteration.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    StringBuilder sb = new StringBuilder();
                    synchronized (lock) {
                        Iterator<String> iter = entries.iterator();
                        while (iter.hasNext()) {
                            sb.append(iter.next());
                            // Each entry ends with a blank line, so entries A and B give
                            // "A\n\nB\n\n"; an empty log shares an empty string.
                            sb.append("\n\n");
                        }
                    }
                    String shareText = sb.toString();

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType(activity.getString(R.string.obvious_logs_share_intent_type));
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.obvious_logs_clipboard));
                    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.obvious_logs_share_intent_title)));
                }
            });
        }
    }

    /**
     * Interface method to log messages.
     *
     * @param message The message to log.
     */
    public void log(final String message) {
        // Only log if logging is enabled.

        if (isLoggingEnabled()) {
            // The flag is checked on the caller's thread when log() is called, so a message posted
            // just before disableLogging runs is still recorded.
            new Handler(logThread.getLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The timestamp is taken when the runnable runs, not when log() was called.
                    // The pattern gives date, a literal T, time and zone offset.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
                    Calendar calendar = Calendar.getInstance();
                    String date = df.format(calendar.getTime());
                    final String entry = date + "\n" + message;
                    synchronized (lock) {
                        // When the list already holds 500 entries, the oldest is dropped before
                        // the add, so the size stays at 500.
                        if (entries.size() >= 500) {
                            ((LinkedList<String>) entries).removeFirst();
                        }
                        entries.add(entry);
                    }
                    if (listener != null) {
                        synchronized (lock) {
                            // The copy is taken under lock, so the fragment gets a snapshot that
                            // later log-thread changes leave alone.
                            List<String> eclone = new LinkedList<>(entries);
                            LogFragment refreshListener = null;
                            try {
                                refreshListener = LogFragment.class.cast(listener);
                            } catch (Throwable th) {
                                // A failed cast surfaces here as IllegalMonitorStateException,
                                // thrown on the log thread.
                                throw new IllegalMonitorStateException();
                            }
                            refreshListener.showLogs(eclone);
                        }
                    }
                }
            });
        }
    }

    public void enableLogging() {
        new Handler(logThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Waits while the permit is held, for instance by isLoggingEnabled(), so the
                // change is not dropped.
                logLock.acquireUninterruptibly();
                // Set while the permit is held, so a concurrent isLoggingEnabled sees either the
                // old value or the new one.
                loggingEnabled = true;
                // Propagate state to the user.
                if (listener != null) {
                    ((LogFragment) listener).setLogSwitchChecked(loggingEnabled);
                }
                if (context != null) {
                    SharedPreferences loggerPref = context.getSharedPreferences("loggerPref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor loggerPreferenceEditor = loggerPref.edit();
                    loggerPreferenceEditor.putBoolean("loggerState", loggingEnabled);
                    // apply() writes in the background, and the saved value is read back by the
                    // constructor of the next Logger.
                    loggerPreferenceEditor.apply();
                }
                // Released only after saving, so the next reader waits until the whole change is
                // done.
                logLock.release();
            }
        });
    }

    public void disableLogging() {
        new Handler(logThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Waits while the permit is held, so the change is not dropped.
                logLock.acquireUninterruptibly();
                // Same steps as enableLogging with false: set the flag, tell the listener's
                // switch, save, release.
                loggingEnabled = false;
                if (listener != null) {
                    ((LogFragment) listener).setLogSwitchChecked(loggingEnabled);
                }
                if (context != null) {
                    SharedPreferences loggerPref = context.getSharedPreferences("loggerPref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor loggerPreferenceEditor = loggerPref.edit();
                    loggerPreferenceEditor.putBoolean("loggerState", loggingEnabled);
                    loggerPreferenceEditor.apply();
                }
                logLock.release();
            }
        });
    }

    public void flushLogs() {
        // Queued behind any pending log or clear posts, so the flush shows their result.
        new Handler(logThread.getLooper()).post(new FlushTask(this));
    }

    public boolean isLoggingEnabled() {
        // The flag records whether acquire succeeded, so finally never releases a permit it does
        // not hold.
        boolean acquired = false;
        try {
            logLock.acquire();
            acquired = true;
            return loggingEnabled;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                logLock.release();
            }
        }
        // Reached only after an interrupt, which is reported as logging disabled.
        return false;
    }
}
