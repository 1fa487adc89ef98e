// Stand-in for AppUpdater's com.github.javiersantos.appupdater.objects.Update (not served).
package com.github.javiersantos.appupdater.objects;

import java.net.URL;

/**
 * Its values are fixed at construction, with no setters or version code, unlike the library's
 * Update.
 */
public class Update {
    private final String latestVersion;
    private final String releaseNotes;
    private final URL urlToDownload;

    public Update(String latestVersion, String releaseNotes, URL urlToDownload) {
        this.latestVersion = latestVersion;
        this.releaseNotes = releaseNotes;
        this.urlToDownload = urlToDownload;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }

    public URL getUrlToDownload() {
        return urlToDownload;
    }
}
