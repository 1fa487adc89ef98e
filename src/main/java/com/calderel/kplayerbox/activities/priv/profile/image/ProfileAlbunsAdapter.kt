/*
 * Lists profile image albums vertically, each row holding the album name and a horizontal grid of
 * its images. Rows start empty and fill only through updateList. Every bind builds a fresh
 * ProfileImagesAdapter for that album's images and passes the shared ProfileImageListener down, so
 * a tap on an image in any row reaches the same listener.
 */
package com.calderel.kplayerbox.activities.priv.profile.image

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.HorizontalGridView
import androidx.recyclerview.widget.RecyclerView
import com.calderel.kplayerbox.core.model.ProfileAlbum

class ProfileAlbunsAdapter(private val profileImageListener: ProfileImageListener) :
    RecyclerView.Adapter<ProfileAlbunsAdapter.ViewHolder>() {

    private val TAG = "ProfileAlbumsAdapter"

    /**
     * Empty until updateList runs, so no rows show before data arrives.
     */
    private var albuns: ArrayList<ProfileAlbum> = arrayListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(com.calderel.kplayerbox.R.layout.layout_profile_album_horizontal_slider, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.name.text = albuns[position].name

        // A new inner adapter on every bind, so a recycled row never keeps the images of the album
        // it showed before.
        val adapter = ProfileImagesAdapter(albuns[position].images, profileImageListener)
        adapter.setHasStableIds(true)

        // Caches up to 12 off-screen image cards per row and drops item animations, so a rebound
        // row swaps its grid contents without transitions.
        holder.listProfileImage.setItemViewCacheSize(12)
        holder.listProfileImage.setHasFixedSize(true)
        holder.listProfileImage.setAnimation(null)
        holder.listProfileImage.setItemAnimator(null)
        holder.listProfileImage.adapter = adapter
    }

    override fun getItemCount(): Int {
        return albuns.size
    }

    override fun getItemId(position: Int): Long {
        return albuns[position].id.toLong()
    }

    /**
     * Keeps the given list by reference and redraws all rows.
     */
    fun updateList(albuns: ArrayList<ProfileAlbum>) {
        this.albuns = albuns
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView
        var listProfileImage: HorizontalGridView

        init {
            name = itemView.findViewById<TextView>(com.calderel.kplayerbox.R.id.profile_image_album_name)
            listProfileImage =
                itemView.findViewById<HorizontalGridView>(com.calderel.kplayerbox.R.id.profile_image_album_images)
        }
    }

}
