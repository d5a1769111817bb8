/*
 * Immutable titled list of text lines forming one section of a digest.
 */
package com.rentemex.tod.data

data class DigestSection(
    val title: String,
    val lines: List<String>,
)
