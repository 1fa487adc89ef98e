/*
 * Shows the details of one movie and lists related movies in a horizontal slider. onCreateView
 * reads the movie and the related list from the fragment arguments, wires the play image, then
 * calls init to fill the banner and text views and initRelatedSlider to attach the adapter. The
 * movie field is state shared by init and showVodView, so it must be set before either runs.
 * Tapping play opens VodMoviePlayerActivity with the same Movie.
 */
package com.calderel.kplayerbox.fragments.movie

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.activities.priv.player.vod.movie.VodMoviePlayerActivity
import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.core.model.Category
import com.calderel.kplayerbox.core.model.Movie
import com.squareup.picasso.Picasso

class MovieFragment : Fragment() {
    private val TAG = "MovieFragment"
    private var mRootView: View? = null
    /**
     * Both lists are null until onCreateView copies them from the arguments.
     */
    private var movies: ArrayList<Movie>? = null
    private var movie: Movie? = null
    private var cacheManager: CacheManager? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mRootView = inflater.inflate(R.layout.fragment_movie, container, false)
        // Requires a Serializable Movie under "movie" and the related list under "movies" in the
        // arguments; a missing bundle or key throws here. It must be read before init, which
        // dereferences it.
        movie = arguments!!.getSerializable("movie") as Movie
        movies = arguments!!.getSerializable("movies") as ArrayList<Movie>
        // The listener calls showVodView, which reads the movie field set just above.
        mRootView!!.findViewById<ImageView>(R.id.img_movie_play).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showVodView()
            }
        })
        init(mRootView!!)
        initRelatedSlider(mRootView!!, movies!!)
        return mRootView
    }

    /**
     * Passes the current movie to the player under the same "movie" key this fragment reads from
     * its own arguments.
     */
    fun showVodView() {
        val intent = Intent(activity, VodMoviePlayerActivity::class.java)
        val bundle = Bundle()
        bundle.putSerializable("movie", movie)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    fun init(view: View) {
        val picasso = Picasso.get()
        // Picasso loads the image asynchronously, scales it to 100x120 and center-crops it to fill
        // that box.
        picasso.load(movie!!.img).resize(100, 120).centerCrop().into(view.findViewById<ImageView>(R.id.img_movie_banner))
        view.findViewById<TextView>(R.id.lbl_movie_title).text = movie!!.title
        view.findViewById<TextView>(R.id.lbl_movie_year).text = movie!!.releaseDate
        view.findViewById<TextView>(R.id.lbl_movie_description).text = movie!!.description
        // Elvis falls back to "N/A" when a metadata field is null.
        view.findViewById<TextView>(R.id.lbl_movie_duration).text = movie!!.meta.duration?: "N/A"
        view.findViewById<TextView>(R.id.lbl_movie_director).text = movie!!.meta.director?: "N/A"
        view.findViewById<TextView>(R.id.lbl_movie_cast).text = movie!!.meta.cast?: "N/A"
        view.findViewById<TextView>(R.id.lbl_movie_categories).text = categoriesToString(movie!!.categories)
        // %n adds a line separator after the title.
        view.findViewById<TextView>(R.id.lbl_movie_related).text = String.format("Relacionados com %s%n", movie!!.title)
    }

    /**
     * Joins category names with " • ", so ["Drama", "Ação"] gives "Drama • Ação"; a null or empty
     * list gives "N/A".
     */
    fun categoriesToString(categories: ArrayList<Category>?): String {
        var str_categories = "N/A"
        if(categories != null) {
            // "N/A" is only kept when there is no category to list
            if (categories.isNotEmpty()) {
                str_categories = ""
            }
            var i = 0
            for(category in categories) {
                // i tracks the index so the last name gets no trailing separator; a single
                // category gives just its name.
                if (i == categories.size - 1) {
                    str_categories = str_categories + "" + category.name
                } else {
                    str_categories = str_categories + "" + category.name + " • "
                }
                i++
            }
        }
        return str_categories
    }

    /**
     * The adapter gets the same list that was passed in, so tapping a card opens another
     * MovieFragment with that list as its related movies.
     */
    fun initRelatedSlider(view: View, movies: ArrayList<Movie>) {
        val layoutManager  = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false);
        val recyclerView: RecyclerView = view.findViewById(R.id.recyclerSliderMovieRelatedView)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = RecyclerMovieHorizontalSliderViewAdapter(view.context, movies)
    }
}
