// Stand-in for the CDNBye P2P SDK's com.cdnbye.sdk.ChannelIdCallback (the SDK is not served).
package com.cdnbye.sdk;

public interface ChannelIdCallback {
    String onChannelId(String url);
}
