package ug.ac.greenhillacademy;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the school server stand-in (stubs/server/server.py) once per class loader on a free
 * port of 127.0.0.1, and points the app's server_url setting at it.
 */
public class StandInServer {
    private static String url;

    public static synchronized String start() throws Exception {
        if (url == null) {
            final Process server = new ProcessBuilder("python3", "stubs/server/server.py", "0")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            url = line.substring(line.indexOf("http://"));
        }
        return url;
    }

    /**
     * Runs the main looper until the condition holds (a reply from the server has been handled),
     * or fails after 20 s.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for the server's reply");
    }

    public static String pointAppAt(Context context) throws Exception {
        String base = start();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server_url", base).commit();
        return base;
    }
}
