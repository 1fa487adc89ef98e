// Stand-in for LibVLC's org.videolan.libvlc.Media (LibVLC needs native libraries that cannot load
// here): a media address that MediaPlayer opens over HTTP. The duration is known only for an HLS
// playlist (the sum of its #EXTINF lines), else -1.
package org.videolan.libvlc;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Media {
    private final Uri uri;
    private volatile long duration = -1;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public long getDuration() {
        return duration;
    }

    public void release() {
    }

    /** GET the address and read a little of it (on a background thread). */
    boolean open(String userAgent) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(7000);
            if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
            if (connection.getResponseCode() >= 400) return false;
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "ISO-8859-1"));
            double seconds = 0;
            String line;
            for (int n = 0; n < 2000 && (line = reader.readLine()) != null; n++) {
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    seconds += Double.parseDouble(line.substring(8, comma < 0 ? line.length() : comma).trim());
                }
            }
            if (seconds > 0) duration = (long) (seconds * 1000);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
