// Stand-in for the CDNBye P2P SDK's com.cdnbye.sdk.P2pEngine (the SDK is not served; P2P needs a
// tracker and peers): all traffic is plain HTTP here, so parseStreamUrl returns the URL itself, the
// engine is never connected and the statistics listeners are only kept (nothing calls them here).
package com.cdnbye.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class P2pEngine {
    private static P2pEngine instance;

    private final String token;
    private final P2pConfig config;
    private final List<P2pStatisticsListener> statisticsListeners = new ArrayList<>();

    private P2pEngine(String token, P2pConfig config) {
        this.token = token;
        this.config = config;
    }

    public static synchronized P2pEngine initEngine(Context context, String token, P2pConfig config) {
        instance = new P2pEngine(token, config);
        return instance;
    }

    /** The engine set up by initEngine; a default one when the app has not set it up. */
    public static synchronized P2pEngine getInstance() {
        if (instance == null) instance = new P2pEngine(null, new P2pConfig.Builder().build());
        return instance;
    }

    public String parseStreamUrl(String url) {
        return url;
    }

    public void addP2pStatisticsListener(P2pStatisticsListener listener) {
        statisticsListeners.add(listener);
    }

    public boolean isConnected() {
        return false;
    }
}
