/*
 * Pairs an input stream with a cache-control string for artwork.
 */
package com.belmeren.now.commercial

import java.io.InputStream

internal data class AmnArtworkImage(val stream: InputStream, val cacheControl: String)
