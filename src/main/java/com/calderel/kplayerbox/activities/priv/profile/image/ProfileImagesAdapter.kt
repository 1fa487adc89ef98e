/*
 * Shows one album's images as tappable cards in a horizontal grid. Each bind loads the image URL
 * with Picasso, resized and center-cropped to 150 by 150 pixels. A click on a card hands the image
 * at the holder's current position to the listener.
 */
package com.calderel.kplayerbox.activities.priv.profile.image

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.calderel.kplayerbox.core.model.ProfileAlbumImage
import com.squareup.picasso.Picasso

class ProfileImagesAdapter(images: ArrayList<ProfileAlbumImage>, private val profileImageListener: ProfileImageListener) :
    RecyclerView.Adapter<ProfileImagesAdapter.ViewHolder>() {

    private val TAG = "ProfileImagesAdapter"

    /**
     * Kept by reference with no update method, so the shown images change only when a new adapter
     * is built.
     */
    private var images: ArrayList<ProfileAlbumImage> = images

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(com.calderel.kplayerbox.R.layout.layout_card_profile_image, parent, false)
        return ViewHolder(v, profileImageListener)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Picasso.get().load(
            images[position].url
        )
            .resize(150, 150)
            .centerCrop()
            .noFade()
            .into(holder.img)
    }

    override fun getItemCount(): Int {
        return images.size
    }

    /**
     * Image ids serve as stable ids, which ProfileAlbunsAdapter turns on for each instance it
     * builds.
     */
    override fun getItemId(position: Int): Long {
        return images[position].id.toLong()
    }

    inner class ViewHolder(itemView: View, private val profileImageListener: ProfileImageListener) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val img: ImageView

        init {
            img = itemView.findViewById<ImageView>(com.calderel.kplayerbox.R.id.card_profile_image_img)
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            // Ignores clicks that arrive while the card has no adapter position, e.g. during
            // removal, which would otherwise index outside images.
            if (adapterPosition == RecyclerView.NO_POSITION)
                return

            profileImageListener.onProfileImageClick(images[adapterPosition])
        }
    }


}
