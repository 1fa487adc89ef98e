/*
 * App section of the preference reply, with the stream base URL, logo, URL, name and the supported
 * stream format list.
 */
package com.calderel.kplayerbox.core.api.service

import com.fasterxml.jackson.annotation.JsonProperty

data class AppResult(
    @JsonProperty("stream_base_url")
    val streamBaseUrl: String,
    @JsonProperty("logo")
    val logo: String,
    @JsonProperty("url")
    val url: String,
    @JsonProperty("name")
    val name: String,
    @JsonProperty("supported_stream_formats")
    val supportedStreamFormats: Array<String>,
)
