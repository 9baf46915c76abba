/*
 * Decides whether the running process is the app's main process rather than its contacts or
 * calendar sync process. It first gets the process name by reading /proc/<pid>/cmdline. It falls
 * back to ActivityManager's list of running processes when that read throws or yields a name
 * without a dot. isMailProcess builds on getCurrentProcessName and reports a handled crash when
 * neither source gives a usable name.
 */
package com.meltarix.portal.helper;

import android.app.ActivityManager;
import android.content.Context;

import com.meltarix.portal.trackingcrashes.CrashManager;

import dagger.Reusable;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import timber.log.Timber;

@Reusable
public class ProcessHelper {

    private static final String ISO_CHARSET = "iso-8859-1";
    private static final String CONTACT_SYNC_PROCESS_NAME = ":contactssync";
    private static final String CALENDAR_SYNC_PROCESS_NAME = ":calendarsync";
    private final Context context;
    private final CrashManager crashManager;

    public ProcessHelper(Context context, CrashManager crashManager) {
        this.context = context;
        this.crashManager = crashManager;
    }

    public boolean isMailProcess() {
        String processName = getCurrentProcessName();
        Timber.d("ProcessHelper processName: %s", processName);
        // A null or dot-less name means both sources failed to produce a package-style name, so
        // the case is reported and the process is treated as not the mail process.
        if (processName == null || !processName.contains(".")) {
            crashManager.submitHandledCrash(new IllegalStateException("Invalid process name"),
                    "Invalid process name: " + processName);
            return false;
        } else if (processName.contains(CONTACT_SYNC_PROCESS_NAME) || processName.contains(CALENDAR_SYNC_PROCESS_NAME)) {
            return false;
        } else {
            return true;
        }
    }

    public String getCurrentProcessName() {
        String processName = null;
        try {
            processName = getCurrentProcessNameFromCmdline();
        } catch (Exception e) {
            Timber.w(e, "Unable to get current process name from command line");
        }
        // An empty cmdline yields "", which has no dot and so triggers the fallback. The
        // fallback's result is returned unchecked and may be null.
        if (processName == null || !processName.contains(".")) {
            processName = getCurrentProcessNameFromActivityManager();
        }
        return processName;
    }

    private String getCurrentProcessNameFromActivityManager() {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses can return null. Otherwise the entry whose pid equals this
        // process's pid supplies the name, and null results when none matches.
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = manager.getRunningAppProcesses();
        if (runningAppProcessInfoList != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcessInfoList) {
                if (processInfo.pid == pid) {
                    return processInfo.processName;
                }
            }
        }
        return null;
    }

    private String getCurrentProcessNameFromCmdline() throws IOException {
        String cmdline = "/proc/" + android.os.Process.myPid() + "/cmdline";
        // ISO-8859-1 maps each byte to exactly one char, so the name's bytes come through
        // one-to-one.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(cmdline), ISO_CHARSET))) {
            StringBuilder builder = new StringBuilder();
            // read() returns -1 at end of stream, so the "> 0" test also ends the loop when there
            // is no NUL at all.
            int c;
            // the cmdline entries are NUL-terminated, stop at the first one
            while ((c = reader.read()) > 0) {
                builder.append((char) c);
            }
            return builder.toString();
        }
    }
}
