/*
 * Carries the name, version and url fields returned by the update endpoint.
 */
package com.calderel.kplayerbox.core.api.service

data class UpdateResult(
    val name: String,
    val version: String,
    val url: String
)
