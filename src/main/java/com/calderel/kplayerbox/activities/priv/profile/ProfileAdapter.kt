/*
 * Shows a list of profiles as cards in a RecyclerView and keeps one selected position that follows
 * focus. Binding draws the selected card at full opacity and dims the others, and loads each
 * card's picture with Picasso, falling back to a bundled drawable. Taps on a card's image or edit
 * button, and every list replacement, are reported to the ProfileListener given at construction.
 * When a card's image gains focus, the selection moves by rebinding the old and new positions.
 */
package com.calderel.kplayerbox.activities.priv.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calderel.kplayerbox.core.model.Profile
import com.squareup.picasso.Picasso

class ProfileAdapter(profiles: ArrayList<Profile>, private val profileListener: ProfileListener) :
    RecyclerView.Adapter<ProfileAdapter.ViewHolder>() {

    val TAG = "ProfileAdapter"
    /**
     * Copied at construction, so later changes to the caller's list do not reach the adapter;
     * updateList instead keeps the list it is given.
     */
    private var profiles: ArrayList<Profile> = ArrayList(profiles)
    /**
     * Index of the focused card; it starts at 0, so the first card is drawn selected before any
     * focus arrives.
     */
    private var selectedPos = 0

    init {
        // Ids come from getItemId, so every profile needs a non-null id; a null id throws at the
        // forced unwrap.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(com.calderel.kplayerbox.R.layout.layout_card_profile, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return profiles.size
    }

    override fun getItemId(position: Int): Long {
        return profiles[position].id!!.toLong()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // isSelected feeds any state-based drawable on the image, while alpha does the dimming,
        // e.g. with selectedPos 2 the card at 2 shows at 1.0 and all others at 0.7.
        holder.img.isSelected = selectedPos == position

        if(position == selectedPos) {
            holder.img.alpha = 1.0f
        }else {
            holder.img.alpha = 0.7f
        }

        holder.name.text = profiles[position].name

        // Profiles with no image URL get the default drawable; fit() scales the image to the
        // ImageView's measured size.
        if (profiles[position].imageUrl != null) {
            Picasso.get().load(profiles[position].imageUrl)
                .fit()
                .noFade()
                .into(holder.img)
        } else {
            Picasso.get().load(com.calderel.kplayerbox.R.drawable.default_profile_img)
                .fit()
                .noFade()
                .into(holder.img)
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnFocusChangeListener,
        View.OnClickListener {
        val name = itemView.findViewById<TextView>(com.calderel.kplayerbox.R.id.card_profile_name)
        val img = itemView.findViewById<ImageView>(com.calderel.kplayerbox.R.id.card_profile_img)
        val editBtn = itemView.findViewById<ImageButton>(com.calderel.kplayerbox.R.id.card_profile_btn_edit)

        init {
            img.onFocusChangeListener = this
            editBtn.setOnClickListener(this)
            img.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            // A holder whose item was removed or not yet laid out reports NO_POSITION, which would
            // index outside profiles.
            if (adapterPosition == RecyclerView.NO_POSITION)
                return

            // The edit button and the image share this listener, so the clicked view's id picks
            // the callback.
            when (view?.id) {
                com.calderel.kplayerbox.R.id.card_profile_btn_edit -> {
                    profileListener.onProfileEditClick(profiles[adapterPosition])
                }
                com.calderel.kplayerbox.R.id.card_profile_img -> {
                    profileListener.onProfileClick(profiles[adapterPosition])
                }
            }
        }

        override fun onFocusChange(view: View?, hashFocus: Boolean) {
            if (adapterPosition == RecyclerView.NO_POSITION)
                return

            // Only gaining focus moves the selection; losing it changes nothing, so the last
            // focused card stays highlighted.
            if (hashFocus) {
                if (selectedPos != adapterPosition) {
                    // Both rows are queued for rebinding before selectedPos changes; the binds run
                    // later and see the new value, e.g. focus moving from 0 to 3 redraws 3 as
                    // selected and 0 as dimmed.
                    notifyItemChanged(adapterPosition)
                    notifyItemChanged(selectedPos)
                    selectedPos = adapterPosition
                }
            }
        }
    }

    fun updateList(profiles: ArrayList<Profile>) {
        this.profiles = profiles
        notifyDataSetChanged()
        // The listener is told only after the adapter has been asked to redraw every row.
        profileListener.onListChange()
    }


}
