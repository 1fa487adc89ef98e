/*
 * Immutable Vod summary of id, title, image, type and age, compared by value.
 */
package com.calderel.kplayerbox.core.model

data class Vod(
    val id: Int,
    val title: String,
    val img: String,
    val type: Int,
    val age: Int
)
