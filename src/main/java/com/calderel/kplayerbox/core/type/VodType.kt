package com.calderel.kplayerbox.core.type

/**
 * The entry names are the labels shown on the search cards.
 */
enum class VodType(val value: Int) {
    Filme(1),
    Série(2);

    companion object {
        fun nameOf(value: Int): String? = values().firstOrNull { it.value == value }?.name
    }
}
