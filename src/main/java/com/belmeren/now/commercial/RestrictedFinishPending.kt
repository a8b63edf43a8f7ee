/*
 * Adapts the controller's finishPending into a suspend function returning its result.
 */
package com.belmeren.now.commercial

internal class RestrictedFinishPending(private val controller: PlayController) : suspend () -> Any? {
    override suspend fun invoke(): Any? = controller.finishPending()
}
