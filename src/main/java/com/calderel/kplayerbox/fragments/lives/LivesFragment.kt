/*
 * Shows the cached live channels in a grid and opens a player for the one tapped. The list is read
 * when the fragment is built and handed by reference to a LivesAdapter, which calls back into
 * onLiveClick through LivesListener. Once the view exists, onViewCreated shows the count and
 * either builds the grid or, for an empty list, goes to login. A scroll listener pauses and
 * resumes Picasso loads tagged with the same string the adapter uses.
 */
package com.calderel.kplayerbox.fragments.lives

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.activities.priv.player.live.LivePlayerActivity
import com.calderel.kplayerbox.activities.pub.login.LoginActivity
import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.core.model.Live
import com.squareup.picasso.Picasso

/**
 * When focused is true, the grid requests focus once it has been built. The default lets the
 * fragment manager recreate it with no arguments.
 */
class LivesFragment(private val focused: Boolean = false) : Fragment(), LivesListener {

    private val TAG = "LivesFragment"
    /**
     * Read once, when the fragment object is constructed, not each time its view is recreated.
     */
    private var lives = CacheManager.getLives()
    /**
     * Created on first use in setupLivesList, so a recreated view reuses this adapter and its
     * selected position.
     */
    private val livesAdapter by lazy { LivesAdapter(lives, this) }

    //=============================================================================
    // Create the fragment view
    //=============================================================================
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_lives, container, false)
    }

    //=============================================================================
    // Set the desired properties on the created view onViewCreated
    //=============================================================================
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The count is the size of the cached list, so an empty list shows zero just before the
        // fragment goes to login.
        requireView().findViewById<TextView>(R.id.lbl_lives_size).text = String.format("TV AO VIVO - %d canais disponiveis", lives.size)
        if (lives.size > 0) {
            setupLivesList()
            if (focused) requireView().findViewById<RecyclerView>(R.id.list_lives).requestFocus()
        } else {
            showLoginActivity()
        }
    }

    //=============================================================================
    // Display the LoginActivity
    //=============================================================================
    private fun showLoginActivity() {
        val intent = Intent(activity, LoginActivity::class.java)
        startActivity(intent)
        // finishAffinity closes this activity and those below it in the task with the same
        // affinity, so back does not return to the empty grid.
        requireActivity().finishAffinity()
    }

    //=============================================================================
    // Setup and display the available lives
    //=============================================================================
    private fun setupLivesList() {
        val list = requireView().findViewById<RecyclerView>(R.id.list_lives)
        val ctx = requireContext()
        // The column count comes from a resource, so it can differ by screen configuration, and
        // each card takes one column.
        val spanCount = ctx.resources.getInteger(R.integer.number_of_grid_items)
        list.layoutManager = GridLayoutManager(ctx, spanCount)
        list.setHasFixedSize(true)
        // Keeps up to 32 off-screen item views bound, so scrolling back does not rebind them and
        // restart their Picasso loads, and with no item animator a rebound card is not animated.
        list.setItemViewCacheSize(32)
        list.itemAnimator = null
        list.adapter = livesAdapter
        setViewScrollListener()
    }

    //=============================================================================
    // Setup the recyclerview on scroll listener. This function helps to control
    // picasso image load pause / resume functionality
    //=============================================================================
    private fun setViewScrollListener() {
        requireView().findViewById<RecyclerView>(R.id.list_lives).addOnScrollListener(object : RecyclerView.OnScrollListener() {

            //=============================================================================
            // On scroll state changed
            //=============================================================================
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Loads run while the list is idle or being dragged and pause only while it
                // settles after a fling; the tag must match the one the adapter passes to Picasso.
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE, RecyclerView.SCROLL_STATE_DRAGGING ->
                        Picasso.get().resumeTag("LivesFragment")
                    else -> {
                        Picasso.get().pauseTag("LivesFragment")
                    }
                }
            }
        })
    }

    //=============================================================================
    // OnLiveClickListener, this function handles user actions on lives fragment
    //=============================================================================
    override fun onLiveClick(live: Live) {
        // The tapped Live goes to the player as a Serializable extra under the key "live".
        val intent = Intent(context, LivePlayerActivity::class.java).apply {
            val bundle = Bundle().apply {
                putSerializable("live", live)
            }
            putExtras(bundle)
        }
        requireContext().startActivity(intent)
    }
}
