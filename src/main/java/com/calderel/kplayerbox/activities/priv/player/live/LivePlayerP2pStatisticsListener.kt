/*
 * Adds the P2P SDK's reported download and upload amounts to the activity's running totals and
 * passes connection and peer-list events on to it. Only the HTTP and P2P download events call
 * refreshRatio, and peer lists go to the UI thread through OnPeersRunnable.
 */
package com.calderel.kplayerbox.activities.priv.player.live

import com.cdnbye.sdk.P2pStatisticsListener

class LivePlayerP2pStatisticsListener(private val activity: LivePlayerActivity) : P2pStatisticsListener {
    override fun onHttpDownloaded(value: Long) {
        activity.totalHttpDownloaded += value.toDouble()
        activity.refreshRatio()
    }

    override fun onP2pDownloaded(value: Long) {
        activity.totalP2pDownloaded += value.toDouble()
        activity.refreshRatio()
    }

    override fun onP2pUploaded(value: Long) {
        activity.totalP2pUploaded += value.toDouble()
    }

    override fun onServerConnected(connected: Boolean) {
        // The connected argument is not used; checkIfConnected is called on every event.
        activity.checkIfConnected()
    }

    override fun onPeers(peers: List<String>) {
        // The peer label is changed inside OnPeersRunnable, so this posts it to the UI thread
        // instead of touching views here.
        activity.runOnUiThread(OnPeersRunnable(activity,peers))
    }
}
