// Stand-in for AppUpdater's com.github.javiersantos.appupdater.AppUpdaterUtils (not served): fetches
// the XML feed, reads latestVersion / url / releaseNotes and compares with the app's versionName.
// The listener is Java so that Kotlin overrides with a nullable or a non-null error both compile.
package com.github.javiersantos.appupdater;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.github.javiersantos.appupdater.objects.Update;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * start() fetches the feed on a plain thread and posts the answer to the main thread, where it is
 * dropped if no listener is set. Unlike the library, which checks the Play Store by default, any
 * source but XML, or a null URL, ends in XML_URL_MALFORMED. A non-200 reply or a feed without
 * latestVersion or url gives XML_ERROR, and other IO failures give NETWORK_NOT_AVAILABLE. Versions
 * compare numerically part by part, so 1.10 is newer than 1.9, and 2.0 equals 2.
 */
public class AppUpdaterUtils {

    public interface UpdateListener {
        void onSuccess(Update update, Boolean isUpdateAvailable);

        void onFailed(AppUpdaterError error);
    }

    private final Context context;
    private UpdateFrom updateFrom = UpdateFrom.GOOGLE_PLAY;
    private String xmlUrl;
    private UpdateListener listener;

    public AppUpdaterUtils(Context context) {
        this.context = context;
    }

    public AppUpdaterUtils setUpdateFrom(UpdateFrom updateFrom) {
        this.updateFrom = updateFrom;
        return this;
    }

    public AppUpdaterUtils setUpdateXML(String xmlUrl) {
        this.xmlUrl = xmlUrl;
        return this;
    }

    public AppUpdaterUtils withListener(UpdateListener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Update update = null;
            AppUpdaterError error = null;
            try {
                // only the XML feed is served here
                if (updateFrom != UpdateFrom.XML || xmlUrl == null) throw new MalformedURLException();
                update = fetch(new URL(xmlUrl));
            } catch (MalformedURLException e) {
                error = AppUpdaterError.XML_URL_MALFORMED;
            } catch (IOException e) {
                error = AppUpdaterError.NETWORK_NOT_AVAILABLE;
            } catch (Exception e) {
                error = AppUpdaterError.XML_ERROR;
            }
            Update result = update;
            AppUpdaterError failure = error;
            main.post(() -> {
                if (listener == null) return;
                if (result != null) listener.onSuccess(result, isNewer(result.getLatestVersion(), installedVersion()));
                else listener.onFailed(failure);
            });
        }).start();
    }

    private Update fetch(URL feed) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) feed.openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        Document doc;
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IllegalStateException("feed answered " + conn.getResponseCode());
            try (InputStream in = conn.getInputStream()) {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            }
        } finally {
            conn.disconnect();
        }
        String version = text(doc, "latestVersion");
        String url = text(doc, "url");
        if (version == null || url == null) throw new IllegalStateException("feed without latestVersion or url");
        String notes = text(doc, "releaseNotes");
        return new Update(version, notes == null ? "" : notes, new URL(url));
    }

    private static String text(Document doc, String tag) {
        Node node = doc.getElementsByTagName(tag).item(0);
        return node == null ? null : node.getTextContent().trim();
    }

    private String installedVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isNewer(String latest, String installed) {
        String[] a = latest.split("\\.");
        String[] b = installed == null ? new String[0] : installed.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < b.length ? number(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static int number(String part) {
        String digits = part.replaceAll("^\\D*(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
