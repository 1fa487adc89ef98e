// Stand-in for AppUpdater's com.github.javiersantos.appupdater.enums.AppUpdaterError (not served).
package com.github.javiersantos.appupdater.enums;

public enum AppUpdaterError {
    NETWORK_NOT_AVAILABLE,
    XML_URL_MALFORMED,
    XML_ERROR
}
