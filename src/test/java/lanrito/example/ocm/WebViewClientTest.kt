/*
 * Robolectric tests of the WebViewClient set on MainActivity's WebView. Back navigation follows
 * the state reported by onPageFinished rather than live history. A repeated link is skipped until
 * its page finishes. Special schemes start their apps, or a web fallback in the browser. Unknown
 * schemes show a toast. Listed domains go to the browser only while
 * MainActivity.enableExternalBrowserForSpecificLinks is true. Each follow call imitates a
 * user-tapped main-frame GET link.
 */
package lanrito.example.ocm

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebViewClientTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.webView!!
    /**
     * The client is read once from the WebView that the activity built, so all tests exercise the
     * real client.
     */
    private val client = shadowOf(webView).webViewClient

    /** A link the page follows, as the WebView asks its client; true: the WebView does not load it. */
    private fun follow(url: String) = client.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    private fun assertStarted(action: String, url: String) {
        // Each call takes one started intent off the shadow's queue, so a second call checks the
        // next intent started.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(action, intent.action)
        assertEquals(Uri.parse(url), intent.data)
    }

    /**
     * Registers a fake activity for VIEW intents with the default category and this scheme, so
     * resolving such a link finds an app.
     */
    private fun installAppFor(scheme: String) {
        val app = ComponentName("app.$scheme", "app.$scheme.Main")
        shadowOf(activity.packageManager).addActivityIfNotPresent(app)
        shadowOf(activity.packageManager).addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
        })
    }

    @Test
    fun backGoesBackInHistoryOnlyWhenThePageReportedIt() {
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)

        val withHistory = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = withHistory.webView!!
        // History entries alone are not enough: no onPageFinished has reported canGoBack, so back
        // still finishes the activity and goBack is never called.
        shadowOf(view).pushEntryToHistory("https://web-app.example/")
        shadowOf(view).pushEntryToHistory("https://web-app.example/next")
        withHistory.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, shadowOf(view).goBackInvocations)
        assertTrue(withHistory.isFinishing)
    }

    @Test
    fun backAfterAFinishedPageWithHistoryGoesBack() {
        shadowOf(webView).pushEntryToHistory("https://web-app.example/")
        shadowOf(webView).pushEntryToHistory("https://web-app.example/next")
        // Finishing the page reports canGoBack true, and back then steps through WebView history
        // instead of closing.
        client.onPageFinished(webView, "https://web-app.example/next")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun duplicateLoadsAreSkipped() {
        assertFalse(follow("https://web-app.example/a"))
        // The same URL requested again right away is skipped (true), while a different URL loads.
        assertTrue(follow("https://web-app.example/a"))
        assertFalse(follow("https://web-app.example/b"))
        // Waiting past two seconds does not lift the skip for b. Only onPageFinished for b does,
        // and after it the same URL loads again at once.
        Thread.sleep(2100)
        assertTrue(follow("https://web-app.example/b"))
        client.onPageFinished(webView, "https://web-app.example/b")
        assertFalse(follow("https://web-app.example/b"))
    }

    @Test
    fun specialLinksOpenTheirApps() {
        // Dial, mail and SMS links are consumed and started with the link itself as the intent
        // data.
        for ((url, action) in listOf(
            "tel:+123" to Intent.ACTION_DIAL,
            "mailto:a@b.example" to Intent.ACTION_SENDTO,
            "sms:+123" to Intent.ACTION_SENDTO
        )) {
            assertTrue(follow(url))
            assertStarted(action, url)
        }
        installAppFor("tg")
        installAppFor("whatsapp")
        installAppFor("custom")
        // Once an app is registered for the scheme, the link is opened with VIEW exactly as
        // written.
        for (url in listOf("tg://resolve?domain=x", "whatsapp://send?phone=1", "custom://x")) {
            assertTrue(follow(url))
            assertStarted(Intent.ACTION_VIEW, url)
        }
    }

    @Test
    fun messengerLinksWithoutTheirAppOpenTheWebInTheBrowser() {
        // With no app installed, the path and query after the scheme are kept on the messenger's
        // web host. Both scheme spellings of the first messenger lead to the same host.
        assertTrue(follow("tg://resolve?domain=x"))
        assertStarted(Intent.ACTION_VIEW, "https://t.me/resolve?domain=x")
        assertTrue(follow("telegram://resolve?domain=y"))
        assertStarted(Intent.ACTION_VIEW, "https://t.me/resolve?domain=y")
        assertTrue(follow("whatsapp://send?phone=1"))
        assertStarted(Intent.ACTION_VIEW, "https://wa.me/send?phone=1")
    }

    @Test
    fun webAndJavascriptLinksStayInTheWebView() {
        assertFalse(follow("http://web-app.example/page"))
        // javascript: links are left to the WebView and start no activity.
        assertFalse(follow("javascript:void(0)"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aSchemeNoAppTakesShowsAToast() {
        // The return value is not checked here; the test covers only the toast text and that no
        // intent started.
        follow("unknown://x")
        assertEquals("No app found to open this link", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun externalDomainsOpenInTheBrowserOnlyWithTheFlagOn() {
        for (url in listOf("https://m.youtube.com/watch?v=1", "https://t.me/x")) {
            assertTrue(follow(url))
            assertStarted(Intent.ACTION_VIEW, url)
        }
        // The flag is static and shared by all tests in the JVM, so finally restores it to true
        // for later tests.
        MainActivity.enableExternalBrowserForSpecificLinks = false
        try {
            assertFalse(follow("https://www.youtube.com/watch?v=2"))
            assertNull(shadowOf(activity).nextStartedActivity)
        } finally {
            MainActivity.enableExternalBrowserForSpecificLinks = true
        }
    }
}
