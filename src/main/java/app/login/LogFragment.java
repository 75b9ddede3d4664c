/*
 * Shows the shared logger's lines in a list and lets the user turn logging on or off, share the
 * logs or clear them. onCreateView inflates the views and wires the switch and buttons to the
 * logger. onStart then fetches the logger from the BleScanner singleton, registers this fragment
 * as its listener and syncs the switch and icon. showLogs receives log lines and redraws the list
 * on the UI thread, and onDestroy removes the registration on the logger's thread. The
 * logController and rootView fields carry state between these callbacks, so the onStart sync can
 * find the views only once onCreateView has stored rootView.
 */
package app.login;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ocelot.ocelotapidemo.R;

import java.util.List;

public class LogFragment extends Fragment
implements LogListener {

    /**
     * Created once per instance and reused when the view is recreated, so shown entries survive a
     * view rebuild; stays null until onCreateView finds the list.
     */
    public LogAdapter logAdapter = null;
    /**
     * Taken from the scanner in onStart; every use casts it to Logger, so it must be a Logger, and
     * all switch and button actions do nothing while it is null.
     */
    public LogController logController = null;
    public BleScanner scanner = null;
    /**
     * Set at the end of onCreateView and read by onStart and setLogSwitchChecked to look up the
     * switch and icon.
     */
    public View rootView = null;

    /** Attaches this fragment to the logger and syncs the switch and icon with its state. */
    @Override
    public void onStart() {
        super.onStart();

        if(e() != null) {
            // Attachment runs only once per instance: while scanner is set, later starts neither
            // re-register the listener nor resync the switch and icon.
            if (scanner == null) {
                scanner = BleScanner.getInstance(e().getApplication());
                if (scanner != null) {
                    logController = scanner.logger;
                    if (logController != null) {
                        // The listener is set here on the calling thread, while its removal in
                        // onDestroy is posted to the logger thread.
                        Logger logger = (Logger) logController;
                        logger.listener = this;
                        // Deliver the current logs on the logger's own thread
                        new Handler(logger.logThread.getLooper()).post(new FlushTask(logger));


                        if (rootView != null) {
                            Switch enableLog = rootView.findViewById(R.id.enablelogswitch);
                            if (enableLog != null)
                                enableLog.setChecked(((Logger) logController).isLoggingEnabled());

                            ImageView enableState = rootView.findViewById(R.id.logEnableState);
                            if (enableState != null) {
                                if (((Logger) logController).isLoggingEnabled()) {
                                    enableState.setImageDrawable(getResources().getDrawable(R.drawable.ic_enabled_teal_12dp));
                                } else {
                                    enableState.setImageDrawable(getResources().getDrawable(R.drawable.ic_disabled_lightgrey_12dp));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The logger outlives this fragment: detaches from it, so it keeps no dead views. This runs on
     * the logger's own thread, so none of its tasks sees the listener vanish midway.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (logController != null) {
            final Logger logger = (Logger) logController;
            new Handler(logger.logThread.getLooper()).post(new Runnable() {
                public void run() {
                    // Clears only if the listener is still this fragment, so a newer fragment that
                    // has since registered itself is not detached.
                    if (logger.listener == LogFragment.this) {
                        logger.listener = null;
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_obvious_log, container, false);

        ListView logView = root.findViewById(R.id.loglist);
        if(logView != null) {
            if(logAdapter == null) {
                logAdapter = new LogAdapter(i(), R.layout.activity_obvious_log_item);
            }
            logView.setAdapter(logAdapter);
        }

        Switch logSwitch = root.findViewById(R.id.enablelogswitch);
        ImageView logEnableState = root.findViewById(R.id.logEnableState);

        if(logSwitch != null) {
            // Toggling the switch, by the user or by setChecked, enables or disables logging first
            // and then updates the icon; if the icon view is missing only the logging state
            // changes.
            logSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (logController != null) {
                        if (isChecked) {
                            ((Logger) logController).enableLogging();
                            if(logEnableState == null) return;
                            logEnableState.setImageDrawable(getResources().getDrawable(R.drawable.ic_enabled_teal_12dp));
                        } else {
                            ((Logger) logController).disableLogging();
                            if(logEnableState == null) return;
                            logEnableState.setImageDrawable(getResources().getDrawable(R.drawable.ic_disabled_lightgrey_12dp));
                        }
                    }
                }
            });
        }

        ImageButton shareLogs = root.findViewById(R.id.copyLogsButton);
        if(shareLogs != null) {
            shareLogs.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(logController != null) {
                        // The activity is fetched at click time rather than captured when the view
                        // is built.
                        FragmentActivity activity = e();
                        ((Logger) logController).shareLogs(activity);
                    }
                }
            });
        }


        ImageButton clearLogs = root.findViewById(R.id.clearLogsButton);
        if(clearLogs != null) {
            clearLogs.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(logController != null) {
                        ((Logger)logController).clearLogs();
                    }
                }
            });
        }

        rootView = root;

        return root;
    }

    @Override
    public void showLogs(final List<String> logs) {
        // Lines arriving while the fragment has no activity or adapter are dropped, not queued.
        if(e() != null && logAdapter != null) {
            e().runOnUiThread(new Runnable() {
                public void run() {
                    // The list is replaced, not appended: the adapter is cleared and refilled with
                    // the given lines in order, on the UI thread because the adapter backs a
                    // ListView.
                    logAdapter.clear();
                    for (String s : logs) {
                        logAdapter.add(s);
                    }
                    logAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void setLogSwitchChecked(boolean isChecked) {
        if(rootView != null) {
            Switch logSwitch = rootView.findViewById(R.id.enablelogswitch);
            if (logSwitch != null) {
                // setChecked runs the listener set in onCreateView, which also enables or disables
                // logging, so this call changes the logger's state and not only the view.
                if(logSwitch.isChecked() != isChecked)
                    logSwitch.setChecked(isChecked);
            }

            ImageView logEnableState = rootView.findViewById(R.id.logEnableState);
            if (logEnableState != null) {
                if(logSwitch != null && logSwitch.isChecked() != isChecked) {
                    if (((Logger) logController).isLoggingEnabled()) {
                        logEnableState.setImageDrawable(getResources().getDrawable(R.drawable.ic_enabled_teal_12dp));
                    } else {
                        logEnableState.setImageDrawable(getResources().getDrawable(R.drawable.ic_disabled_lightgrey_12dp));
                    }
                }
            }
        }
    }

}
