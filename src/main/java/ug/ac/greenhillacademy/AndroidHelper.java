/*
 * Static helpers that read every line from a reader, check for a connected active network, and cut
 * a path down to its last segment.
 */
package ug.ac.greenhillacademy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class AndroidHelper {
    public static List<String> readFile(Reader r) throws IOException {
        String line;
        List<String> lines = new ArrayList<String>();
        BufferedReader in = new BufferedReader(r);
        try {
            while ((line = in.readLine()) != null)
                lines.add(line);
        } finally {
            // Closing the BufferedReader also closes the reader passed in, even when reading
            // throws.
            in.close();
        }
        return lines;
    }

    public static boolean isFastDownload(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any connected active network counts, whatever its type; null info means no active
        // network.
        boolean isFast = (cm.getActiveNetworkInfo() !=null && cm.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED);
        return isFast;
    }

    public static String getFileName(String path) {
        int slashPos = path.lastIndexOf("/");
        // Only a slash after index 0 trims: "img/a.png" gives "a.png", but "/a.png" is returned
        // whole.
        if (slashPos > 0) {
            path = path.substring(slashPos + 1);
        }
        return path;
    }
}
