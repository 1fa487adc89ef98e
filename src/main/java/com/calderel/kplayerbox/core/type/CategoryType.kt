/*
 * Category kinds NORMAL, FAVORITE, PENDDING, FINISHED and ALL, carrying no data.
 */
package com.calderel.kplayerbox.core.type

enum class CategoryType {
    NORMAL,
    FAVORITE,
    PENDDING,
    FINISHED,
    ALL
}
