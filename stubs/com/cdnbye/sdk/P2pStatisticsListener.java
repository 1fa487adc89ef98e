// Stand-in for the CDNBye P2P SDK's com.cdnbye.sdk.P2pStatisticsListener (the SDK is not served).
package com.cdnbye.sdk;

import java.util.List;

public interface P2pStatisticsListener {
    void onHttpDownloaded(long value);

    void onP2pDownloaded(long value);

    void onP2pUploaded(long value);

    void onServerConnected(boolean connected);

    void onPeers(List<String> peers);
}
