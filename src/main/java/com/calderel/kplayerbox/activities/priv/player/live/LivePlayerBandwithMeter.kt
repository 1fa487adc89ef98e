package com.calderel.kplayerbox.activities.priv.player.live

import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.TransferListener

/**
 * Measures each transfer's byte count and elapsed wall-clock time so a speed can be derived when
 * it ends.
 */
class LivePlayerBandwithMeter : TransferListener {

    private val mOnLivePlayerLivesListener: LivePlayerListener
    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        // Start time and byte count are reset per transfer, so each result covers one transfer
        // only.
        transferStartTime = System.currentTimeMillis()
        transfered = 0
    }

    /**
     * Method called on Data Transfer from source to the device.
     *
     * @param source info of the source
     * @param dataSpec data information
     * @param isNetwork is data from network
     * @param bytesTransferred amount of data that is transfered
     */
    override fun onBytesTransferred(
        source: DataSource, dataSpec: DataSpec, isNetwork: Boolean,
        bytesTransferred: Int
    ) {
        // Accumulates into a Long because per-call counts are Int and a whole transfer can exceed
        // the Int range.
        transfered += bytesTransferred
    }

    /**
     * Method called on Data Transfer from source to the device compleated.
     *
     * @param source info of the source
     * @param dataSpec data information
     * @param isNetwork is data from network
     */
    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        transferStopTime = System.currentTimeMillis()
        calculateTransferSpeed()
    }

    /**
     * Method called when a Data Transfer is initializing
     *
     * @param source info of the source
     * @param dataSpec data information
     * @param isNetwork is data from network
     */
    override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {

    }

    fun calculateTransferSpeed() {
        // Skips transfers with no bytes or where the clock did not advance, which also rules out
        // division by zero.
        if (transferStopTime > transferStartTime && transfered > 0) {
            val timeDiff = transferStopTime - transferStartTime
            if (timeDiff > 0) {
                // Integer division gives bytes per millisecond, e.g. 500000 bytes over 250 ms
                // yields 2000.
                val transferSpeed = transfered / timeDiff
            }
        }
    }

    constructor(onLivePlayerLivesListener: LivePlayerListener) {
        mOnLivePlayerLivesListener = onLivePlayerLivesListener;
    }

    private val TAG = "CustomBandwithMeter"

    // transfered bytes
    private var transfered: Long = 0

    // time of transmission start check
    private var transferStartTime: Long = 0

    // time of transmission end check
    private var transferStopTime: Long = 0
}
