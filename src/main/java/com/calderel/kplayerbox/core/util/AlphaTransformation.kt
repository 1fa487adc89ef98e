/*
 * Redraws each image Picasso loads onto a new ARGB_8888 bitmap through a Paint carrying the given
 * alpha, so the whole image comes out uniformly faded.
 */
package com.calderel.kplayerbox.core.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import com.squareup.picasso.Transformation

/**
 * Draws the image with the given alpha (0-255).
 */
class AlphaTransformation(private val alpha: Int) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val result = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint()
        paint.alpha = alpha
        Canvas(result).drawBitmap(source, 0f, 0f, paint)
        // Picasso expects a transformation that returns a new bitmap to recycle the source bitmap
        // it was given.
        source.recycle()
        return result
    }

    /**
     * Picasso caches transformed images by this key, so each alpha level gets its own cache entry.
     */
    override fun key(): String = "alpha($alpha)"
}
