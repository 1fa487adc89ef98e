package com.calderel.kplayerbox.activities.priv.player.live

import android.widget.TextView
import com.calderel.kplayerbox.R

internal class OnPeersRunnable(private val activity: LivePlayerActivity, private val peers: List<String>) : Runnable {

    override fun run() {
        // An empty list blanks the label instead of showing [0]; three peers show as [3].
        if (peers.size > 0) {
            val lbl_p2p_peers = activity.findViewById<TextView>(R.id.exo_live_control_lbl_p2p_peers_size)
            lbl_p2p_peers.text = "[" + peers.size + "]"
        } else {
            val lbl_p2p_peers = activity.findViewById<TextView>(R.id.exo_live_control_lbl_p2p_peers_size)
            lbl_p2p_peers.text = ""
        }
    }
}
