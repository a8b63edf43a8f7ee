/*
 * Forwards the system splash screen's exit-animation callback to PlayActivity.onSplashExit,
 * passing the splash view through unchanged.
 */
package com.belmeren.now.commercial

import android.window.SplashScreen
import android.window.SplashScreenView

class PlayActivitySplashExit : SplashScreen.OnExitAnimationListener {

    override fun onSplashScreenExit(splashScreenView: SplashScreenView) {
        PlayActivity.onSplashExit(splashScreenView)
    }
}
