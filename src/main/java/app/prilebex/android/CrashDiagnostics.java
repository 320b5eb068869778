/*
 * Appends crash and diagnostic text to a size-capped stability.log in the app's files directory.
 * It also installs a process-wide uncaught-exception handler that writes the stack trace there
 * before passing the error to whatever handler was installed before.
 */
package app.prilebex.android;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

final class CrashDiagnostics {
    private static boolean installed;

    static synchronized void install(Context context) {
        // The flag makes install idempotent, so the handler never wraps itself.
        if (installed) return;
        installed = true;
        Context appContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            record(appContext, "Uncaught " + thread.getName() + "\n"
                + Log.getStackTraceString(error));
            // With no previous handler, the process is killed outright so it does not keep running
            // after an uncaught error.
            if (previous != null) previous.uncaughtException(thread, error);
            else {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        });
    }

    static synchronized void record(Context context, String detail) {
        try {
            File file = new File(context.getFilesDir(), "stability.log");
            String old = file.exists()
                ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
            String next = old + "\n" + new Date() + " " + detail + "\n";
            // Keep only the most recent part of the log
            if (next.length() > 32768) next = next.substring(next.length() - 32768);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(next.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) { }
    }
}
