/*
 * Runs on the cover's queue after its first draw and loads the page behind it.
 */
package com.belmeren.now.commercial

class PlayActivityOnCreateCoverPost(private val activity: PlayActivity) : Runnable {

    override fun run() {
        if (!activity.isDestroyed) activity.loadPage()
    }
}
