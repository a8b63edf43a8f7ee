/*
 * Checks that the app has exactly two launcher activities, the portal and the play shop, and that
 * each opens on its first screen. The portal starts with its phone input shown and its home
 * section gone; the play activity shows the recovery cover and has loaded PAGE in its web view.
 */
package com.belmeren.now

import android.content.Intent
import android.os.Looper
import android.view.View
import com.belmeren.now.commercial.PlayActivity
import com.belmeren.now.portal.ui.PortalActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @Test
    fun launcherActivitiesShowTheirFirstScreens() {
        val app = RuntimeEnvironment.getApplication()
        val launchers = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0
        ).map { it.activityInfo.name }.toSet()
        // Set equality fails on an extra launcher as well as on a missing one.
        assertEquals(setOf(PortalActivity::class.java.name, PlayActivity::class.java.name), launchers)

        val portal = Robolectric.buildActivity(PortalActivity::class.java, launcher(PortalActivity::class.java)).setup().get()
        assertEquals(View.VISIBLE, portal.findViewById<View>(R.id.phoneInput).visibility)
        assertEquals(View.GONE, portal.findViewById<View>(R.id.homeSection).visibility)

        val play = Robolectric.buildActivity(PlayActivity::class.java, launcher(PlayActivity::class.java)).setup().get()
        // Runs the main-looper work queued during setup before the views are checked.
        shadowOf(Looper.getMainLooper()).idle()
        // The cover is the parent of the recovery stub, and it must share the web view's parent.
        val cover = play.findViewById<View>(R.id.amnLaunchRecoveryStub).parent as View
        assertEquals(View.VISIBLE, cover.visibility)
        assertTrue(cover.parent === play.web.parent)
        assertEquals(PlayActivity.PAGE, shadowOf(play.web).lastLoadedUrl)
    }

    /**
     * An explicit class name, so each activity is built from a launcher intent aimed at it alone.
     */
    private fun launcher(type: Class<*>) =
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(RuntimeEnvironment.getApplication(), type.name)
}
