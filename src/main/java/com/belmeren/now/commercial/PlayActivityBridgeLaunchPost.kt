/*
 * A Runnable whose task picks what it runs: the bridge post hand-off to PlayActivity.Bridge.launchPost
 * (task 0). The private constructor stores
 * everything in generic fields, and the public constructors fix which field holds which value, so
 * run() casts them back in the same layout.
 */
package com.belmeren.now.commercial

/**
 * Runnable for the bridge's post hand-off (task 0).
 */
class PlayActivityBridgeLaunchPost private constructor(
    private val task: Int,
    private val owner: Any,
    private val argument: Any,
    private val extra: Any,
    private val number: Int
) : Runnable {

    /**
     * Sets task 0, with the action in argument, the encoded text in extra and the id in number.
     */
    constructor(activity: PlayActivity, action: String, encoded: String, id: Int) :
        this(0, activity, action, encoded, id)

    override fun run() {
        when (task) {
            0 -> PlayActivity.Bridge.launchPost(owner as PlayActivity, argument as String, extra as String, number)
        }
    }
}
