/*
 * Measures each data transfer reported to this TransferListener and reports its byte count,
 * duration and average speed to a VodSeriePlayerListener. onTransferStart stamps the start and
 * clears the counter, onBytesTransferred adds each chunk, and onTransferEnd stamps the stop and
 * calls calculateTransferSpeed, so one transfer needs that order of calls.
 */
package com.calderel.kplayerbox.activities.priv.player.vod.serie

import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.TransferListener

class VodSeriePlayerBandwithMeter(onVodSeriePlayerListener: VodSeriePlayerListener) : TransferListener {
    private val TAG = "CustomBandwithMeter"
    private val mOnVodSeriePlayerListener = onVodSeriePlayerListener
    private var transferStartTime: Long = 0
    private var transferStopTime: Long = 0
    private var transferedBytes: Long = 0

    fun calculateTransferSpeed() {
        // Nothing is reported if no bytes arrived or the stop time is not after the start; speed
        // uses integer division, so 1500 bytes over 1000 ms reports 1.
        if (transferStopTime > transferStartTime && transferedBytes > 0) {
            val total = transferStopTime - transferStartTime

            if (total > 0) {
                // Bytes per millisecond
                val speed = (transferedBytes) / (total)
                mOnVodSeriePlayerListener.onLiveTransferEnd(transferedBytes, total, speed)
            }
        }
    }

    override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        /* no op */
    }

    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        transferStartTime = System.currentTimeMillis()
        transferedBytes = 0
    }

    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        transferStopTime = System.currentTimeMillis()

        calculateTransferSpeed()
    }

    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
        transferedBytes += bytesTransferred
    }

}
