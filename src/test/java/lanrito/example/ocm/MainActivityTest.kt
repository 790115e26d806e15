/*
 * Robolectric tests of MainActivity. They cover the first page load, status bar styling in day and
 * night mode, NetworkUtil's check, and the calls the activity makes on its WebView across pause,
 * resume and destroy.
 */
package lanrito.example.ocm

import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.WindowInsetsController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() runs the activity through create, start and resume. The controller is returned, so
     * the lifecycle test can step it further.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    @Test
    fun startShowsTheWebAppWithAWhiteStatusBar() {
        val activity = start().get()
        val webView = activity.webView!!
        // Sharing the window's root view shows that the WebView is attached to the activity's
        // visible hierarchy.
        assertSame(activity.window.decorView, webView.rootView)
        assertEquals("lanrito.example.ocm", activity.packageName)
        assertEquals("https://web-app.example/", shadowOf(webView).lastLoadedUrl)
        assertEquals(Color.WHITE, activity.window.statusBarColor)
        // Only the light status bar bit is masked out and checked; other appearance bits may be
        // set.
        val appearance = activity.window.insetsController!!.systemBarsAppearance
        assertEquals(
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
            appearance and WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        )
    }

    @Test
    @Config(qualifiers = "night")
    fun nightModeKeepsTheThemeBars() {
        // Under the night qualifier the activity must leave the theme's bar color instead of
        // forcing white.
        assertNotEquals(Color.WHITE, start().get().window.statusBarColor)
    }

    @Test
    fun networkIsAvailableOnlyWithAnActiveNetwork() {
        val app = RuntimeEnvironment.getApplication()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Attaching internet capability to the current active network makes every check in
        // isNetworkAvailable pass.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
        assertTrue(NetworkUtil.isNetworkAvailable(app))
        // With no active network info, the same check must report false.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertFalse(NetworkUtil.isNetworkAvailable(app))
    }

    @Test
    fun lifecyclePausesResumesAndDestroysTheWebView() {
        val controller = start()
        val webView = shadowOf(controller.get().webView)
        controller.pause()
        assertTrue(webView.wasOnPauseCalled())
        // Only the later resume() in this test is expected to record a WebView onResume.
        assertFalse(webView.wasOnResumeCalled())
        controller.resume()
        assertTrue(webView.wasOnResumeCalled())
        // Full teardown must clear the cache and history and destroy the WebView, and the activity
        // must then drop its reference.
        controller.pause().stop().destroy()
        assertTrue(webView.wasClearCacheCalled() && webView.wasClearHistoryCalled() && webView.wasDestroyCalled())
        assertNull(controller.get().webView)
    }
}
