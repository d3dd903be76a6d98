/*
 * Records an uncaught exception's text, stack trace and first cause into a private app file, then
 * passes the exception on to the handler that was the default when this object was built. Each
 * construction first moves any such private file by appending it to a text file at the external
 * storage root and then deleting it, so traces from successive crashes collect there. The
 * constructor does not install the object as the default handler; the caller must do that after
 * construction.
 */
package com.renrenex.ClockSkinCoco;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

class CrashLogger implements Thread.UncaughtExceptionHandler {
    private Activity activity;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    CrashLogger(Activity act) {
        // Captured in the constructor, before this object can become the default, so each crash is
        // still handed to the previous handler once the trace is written.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        activity = act;
        Log.d("Moving crash","writing "+Environment.getExternalStorageDirectory().getPath()+"/WatchClockSkin_crash.trace");
        moveCrashTrace(Environment.getExternalStorageDirectory().getPath()+"/");
    }

    /**
     * The output stream opens with append set to true, so the external text keeps every earlier
     * crash. The private file is deleted only after the copy finishes; if the copy throws, the
     * catch skips the delete and the file is moved again on the next construction.
     */
    private void moveCrashTrace(String finalTracePath) {
        try {
            File f = activity.getFileStreamPath("WatchClockSkin_crash.trace");
            if (f.exists()) {
                File dir= new File(finalTracePath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                try (OutputStream myOutput = new FileOutputStream(finalTracePath + "WatchClockSkin_crash.txt", true);
                     FileInputStream fin = activity.openFileInput("WatchClockSkin_crash.trace")) {
                    byte[] buffer = new byte[1024];
                    int length;

                    // Copies in 1 KB chunks until read returns -1 at end of file; the last chunk
                    // writes only the bytes actually read.
                    while ((length = fin.read(buffer)) != -1)
                    {
                        myOutput.write(buffer, 0, length);
                    }
                    myOutput.flush();
                }
                f.delete();
          }
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final StackTraceElement[] stack = e.getStackTrace();

        String trace = "-------------------------------\n"+
                "Date : " + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()) + "\n\n"+
                e.toString()+"\n\n";

        trace += "--------- Stack trace ---------\n\n";

        for (StackTraceElement aStack : stack) {
            trace += "    " + aStack.toString() + "\n";
        }

        trace += "\n";
        trace += "--------- Cause ---------\n\n";
        // Only the first level of cause is recorded; a cause's own cause is not followed.
        Throwable cause = e.getCause();
        if(cause != null) {
            trace += cause.toString() + "\n\n";
            final StackTraceElement[] causeStack = cause.getStackTrace();

            for (StackTraceElement causeElement : causeStack) {
                trace += "    " + causeElement.toString() + "\n";
            }
        }

        trace +="-------------------------------\n\n";

        try {
            Log.d("Crash","writing WatchClockSkin_crash.trace");
            // MODE_PRIVATE replaces the file, so until the next move only the latest crash is kept
            // privately.
            FileOutputStream os = activity.openFileOutput("WatchClockSkin_crash.trace", Context.MODE_PRIVATE);
            os.write(trace.getBytes());
            os.close();
            Log.d("Crash","success");
        }
        catch(IOException ioe) {
        }
        // Runs whether or not the write succeeded, so the platform's usual crash handling still
        // follows.
        defaultHandler.uncaughtException(t,e);
    }
}
