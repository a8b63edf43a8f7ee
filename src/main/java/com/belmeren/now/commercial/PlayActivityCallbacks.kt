/*
 * Adapts PlayActivity's static handlers to the AndroidX callback interfaces, so one class can
 * stand in for several launchers and the insets listener, with the activity captured at
 * construction.
 */
package com.belmeren.now.commercial

import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/**
 * Shared callback for the activity's result launchers and its window insets listener;
 * [handler] selects which result handler receives the value.
 */
class PlayActivityCallbacks(
    val activity: PlayActivity,
    val handler: Int
) : ActivityResultCallback<Any?>, OnApplyWindowInsetsListener {

    override fun onActivityResult(result: Any?) {
        // Only id 1 expects a Boolean permission result; ids 2 to 4 and every other value,
        // including 0, expect an ActivityResult, and a mismatched value fails the cast with
        // ClassCastException.
        when (handler) {
            1 -> PlayActivity.onPermissionResult(activity, result as Boolean)
            2 -> PlayActivity.onPickerResult(activity, result as ActivityResult)
            3 -> PlayActivity.onDocumentResult(activity, result as ActivityResult)
            4 -> PlayActivity.onSettingsResult(activity, result as ActivityResult)
            else -> PlayActivity.onCaptureResult(activity, result as ActivityResult)
        }
    }

    /**
     * The insets returned by onApplyInsets are handed back to the view system as they come.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat =
        PlayActivity.onApplyInsets(activity, view, insets)
}
