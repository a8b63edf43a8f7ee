/*
 * On pre-draw, queues PlayActivityOnCreateCoverPost on the cover view's message queue; the view
 * field is never read.
 */
package com.belmeren.now.commercial

import android.view.View

class PlayActivityOnCreateDoOnPreDraw(
    val view: View,
    val cover: View,
    val activity: PlayActivity
) : Runnable {

    override fun run() {
        cover.post(PlayActivityOnCreateCoverPost(activity))
    }
}
