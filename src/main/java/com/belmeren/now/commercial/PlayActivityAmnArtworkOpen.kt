/*
 * Opens the named file from the wrapped AssetManager and returns the stream.
 */
package com.belmeren.now.commercial

import android.content.res.AssetManager
import java.io.InputStream

class PlayActivityAmnArtworkOpen(private val assetManager: AssetManager) : Function1<String, InputStream> {

    override fun invoke(name: String): InputStream = assetManager.open(name)
}
