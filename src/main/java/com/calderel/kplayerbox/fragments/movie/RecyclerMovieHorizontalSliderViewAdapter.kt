/*
 * Binds movies to horizontal cards that show a poster loaded by Picasso and a title. Tapping a
 * poster replaces fragment_container with a new MovieFragment for that movie and pushes the change
 * onto the back stack. The context passed in must be an AppCompatActivity.
 */
package com.calderel.kplayerbox.fragments.movie

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.core.model.Movie
import com.squareup.picasso.Picasso

class RecyclerMovieHorizontalSliderViewAdapter(private val context: Context, private var movies: ArrayList<Movie>): RecyclerView.Adapter<RecyclerMovieHorizontalSliderViewAdapter.ViewHolder>() {
    private val TAG = "RecyclerViewAdapter"

    /**
     * Looks up the views once for each inflated card, so binding does not search the layout again.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var image: ImageView
        var name: TextView
        init {
            image = itemView.findViewById(R.id.image)
            name = itemView.findViewById(R.id.title)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_card_vod_movie, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Throws ClassCastException if the context is not an AppCompatActivity.
        val manager = (context as AppCompatActivity).supportFragmentManager
        val picasso = Picasso.get()
        // Makes Picasso draw a colored marker on each image that shows where it was loaded from.
        picasso.setIndicatorsEnabled(true)
        picasso.load(movies[position].img)
                .resize(100, 120).centerCrop().into(holder.image)

        holder.name.text = movies[position].title
        // The listener reads movies[position] with the position captured at bind time.
        holder.image.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                val bundle = Bundle()
                val movieFragment = MovieFragment()
                bundle.putSerializable("movie", movies[position])
                // Passing the whole list lets the new fragment show the same related slider.
                bundle.putSerializable("movies", movies)
                movieFragment.arguments = bundle
                // addToBackStack(null) lets Back return to the movie shown before.
                manager.beginTransaction().replace(R.id.fragment_container, movieFragment).addToBackStack(null).commit()
            }
        })
    }

    override fun getItemCount(): Int {
       return movies.size
    }

    /**
     * Uses the movie's id as the item id.
     */
    override fun getItemId(position: Int): Long {
        return movies[position].id.toLong()
    }
}
