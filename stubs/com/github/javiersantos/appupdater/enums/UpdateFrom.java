// Stand-in for AppUpdater's com.github.javiersantos.appupdater.enums.UpdateFrom (not served).
package com.github.javiersantos.appupdater.enums;

public enum UpdateFrom {
    GOOGLE_PLAY,
    XML
}
