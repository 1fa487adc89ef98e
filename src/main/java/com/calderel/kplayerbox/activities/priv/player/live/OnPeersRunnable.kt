/*
 * Writes the peer count, in brackets, to the live controls' peer label, or clears the label when
 * the list is empty.
 */
package com.calderel.kplayerbox.activities.priv.player.live

import android.widget.TextView
import com.calderel.kplayerbox.R

internal class OnPeersRunnable(private val activity: LivePlayerActivity, private val peers: List<String>) : Runnable {

    override fun run() {
        if (peers.size > 0) {
            // For example, three peers show as "[3]".
            activity.findViewById<TextView>(R.id.exo_live_control_lbl_p2p_peers_size).text = "[" + peers.size + "]"
        } else {
            activity.findViewById<TextView>(R.id.exo_live_control_lbl_p2p_peers_size).text = ""
        }
    }
}
