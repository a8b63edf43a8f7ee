/*
 * The stream settings kept in the app's default shared preferences under the preferences_*_key
 * names: resolution, frame rate, bitrate (blank for the resolution's default), codec and whether
 * the stream screen shows only the touchpad. videoProfile turns the first four into what a stream
 * asks the console for.
 */
package com.belmeren.now.common

import android.content.Context
import com.belmeren.now.R
import com.belmeren.now.lib.Codec
import com.belmeren.now.lib.VideoProfile

class Preferences(context: Context) {
    enum class Resolution(val value: String, val title: Int, val width: Int, val height: Int, val bitrate: Int) {
        RES_360P("360p", R.string.preferences_resolution_title_360p, 640, 360, 2000),
        RES_540P("540p", R.string.preferences_resolution_title_540p, 960, 540, 6000),
        RES_720P("720p", R.string.preferences_resolution_title_720p, 1280, 720, 10000),
        RES_1080P("1080p", R.string.preferences_resolution_title_1080p, 1920, 1080, 15000),
    }

    enum class FPS(val value: Int, val title: Int) {
        FPS_30(30, R.string.preferences_fps_title_30),
        FPS_60(60, R.string.preferences_fps_title_60),
    }

    private val sharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    private val resolutionKey = context.getString(R.string.preferences_resolution_key)
    private val fpsKey = context.getString(R.string.preferences_fps_key)
    private val bitrateKey = context.getString(R.string.preferences_bitrate_key)
    private val codecKey = context.getString(R.string.preferences_codec_key)
    private val touchpadOnlyKey = context.getString(R.string.preferences_touchpad_only_enabled_key)

    var resolution: Resolution
        get() = sharedPreferences.getString(resolutionKey, null)
            .let { value -> Resolution.values().firstOrNull { it.value == value } } ?: Resolution.RES_720P
        set(value) = sharedPreferences.edit().putString(resolutionKey, value.value).apply()

    var fps: FPS
        get() = sharedPreferences.getString(fpsKey, null)
            .let { value -> FPS.values().firstOrNull { it.value.toString() == value } } ?: FPS.FPS_60
        set(value) = sharedPreferences.edit().putString(fpsKey, value.value.toString()).apply()

    /**
     * Kilobits per second, or null for the default of the chosen resolution.
     */
    var bitrate: Int?
        get() = sharedPreferences.getString(bitrateKey, null)?.toIntOrNull()?.takeIf { it > 0 }
        set(value) = sharedPreferences.edit().putString(bitrateKey, value?.toString() ?: "").apply()

    var codec: Codec
        get() = sharedPreferences.getString(codecKey, null)
            .let { value -> Codec.values().firstOrNull { it.name == value } } ?: Codec.H264
        set(value) = sharedPreferences.edit().putString(codecKey, value.name).apply()

    /** True when the stream screen shows only the touchpad instead of the whole controller. */
    var touchpadOnly: Boolean
        get() = sharedPreferences.getBoolean(touchpadOnlyKey, false)
        set(value) = sharedPreferences.edit().putBoolean(touchpadOnlyKey, value).apply()

    val videoProfile: VideoProfile
        get() {
            val resolution = resolution
            return VideoProfile(resolution.width, resolution.height, fps.value, bitrate ?: resolution.bitrate, codec)
        }
}
