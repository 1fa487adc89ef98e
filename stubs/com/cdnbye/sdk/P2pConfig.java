// Stand-in for the CDNBye P2P SDK's com.cdnbye.sdk.P2pConfig (the SDK is not served): keeps the
// values SplashActivity sets; nothing here uses them, as there is no tracker and no peers.
package com.cdnbye.sdk;

/**
 * The Builder's setters write straight into one P2pConfig, and build() returns that same object,
 * so setters called after build() still change it.
 */
public class P2pConfig {
    boolean p2pEnabled;
    boolean logEnabled;
    boolean useHttpRange;
    String wsSignalerAddr;
    int memoryCacheCountLimit;
    String userAgent;
    boolean isSetTopBox;
    int maxPeerConnections;
    LogLevel logLevel;
    ChannelIdCallback channelId;

    public static class Builder {
        private final P2pConfig config = new P2pConfig();

        public Builder p2pEnabled(boolean value) { config.p2pEnabled = value; return this; }

        public Builder logEnabled(boolean value) { config.logEnabled = value; return this; }

        public Builder useHttpRange(boolean value) { config.useHttpRange = value; return this; }

        public Builder wsSignalerAddr(String value) { config.wsSignalerAddr = value; return this; }

        public Builder memoryCacheCountLimit(int value) { config.memoryCacheCountLimit = value; return this; }

        public Builder setUserAgent(String value) { config.userAgent = value; return this; }

        public Builder isSetTopBox(boolean value) { config.isSetTopBox = value; return this; }

        public Builder maxPeerConnections(int value) { config.maxPeerConnections = value; return this; }

        public Builder logLevel(LogLevel value) { config.logLevel = value; return this; }

        public Builder channelId(ChannelIdCallback value) { config.channelId = value; return this; }

        public P2pConfig build() { return config; }
    }
}
