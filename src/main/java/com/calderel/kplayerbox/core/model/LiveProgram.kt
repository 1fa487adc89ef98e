/*
 * Groups program entries under a name; both fields start empty and stay mutable.
 */
package com.calderel.kplayerbox.core.model

import java.util.ArrayList

data class LiveProgram(
    var name: String = "",
    var programme: ArrayList<Program> = ArrayList()
)
