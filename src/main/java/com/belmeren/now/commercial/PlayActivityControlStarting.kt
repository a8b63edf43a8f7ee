/*
 * Reports whether controlNavigation is still starting the console for the stored key.
 */
package com.belmeren.now.commercial

class PlayActivityControlStarting(
    private val activity: PlayActivity,
    private val key: String
) : Function0<Boolean> {

    override fun invoke(): Boolean = activity.controlNavigation.isStarting(key)
}
