/*
 * Hosts the page in a WebView created once by the AndroidView factory and filling the available
 * space. Each navigation goes first to UrlHandlerUtil and then to the caller's callback. When a
 * page finishes, the caller hears about it and about whether the WebView can go back. Page file
 * inputs go to MainActivity when the view's context is one. The caller receives the WebView before
 * the first URL loads.
 */
package lanrito.example.ocm

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Shows [url] in a WebView. Links go to other apps or the external browser through
 * [UrlHandlerUtil] first; the rest are left to [shouldOverrideUrlLoading], whose true answer
 * keeps the WebView from loading them.
 */
@Composable
fun WebViewScreen(
    url: String,
    onWebViewCreated: (WebView) -> Unit,
    onBackStateChanged: (Boolean) -> Unit,
    shouldOverrideUrlLoading: (String) -> Boolean,
    onLoadFinished: () -> Unit
) {
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { context ->
            WebView(context).apply {
                // JavaScript is switched on before loadUrl below, so the first page already runs
                // with it.
                settings.javaScriptEnabled = true
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        request: WebResourceRequest
                    ): Boolean {
                        val link = request.url.toString()
                        // Both parts must hold: a link marked for external opening counts as
                        // handled only when openInExternalBrowser reports success. Otherwise the
                        // link falls through to handleUrl.
                        if (UrlHandlerUtil.shouldOpenExternally(link) &&
                            UrlHandlerUtil.openInExternalBrowser(context, link)
                        ) {
                            return true
                        }
                        if (UrlHandlerUtil.handleUrl(context, link)) {
                            return true
                        }
                        // Reached only when neither helper took the link; false here lets the
                        // WebView load it.
                        return shouldOverrideUrlLoading(link)
                    }

                    override fun onPageFinished(view: WebView, url: String?) {
                        // Back state is read after the page finished, so canGoBack already counts
                        // the page that just loaded.
                        super.onPageFinished(view, url)
                        onLoadFinished()
                        onBackStateChanged(view.canGoBack())
                    }
                }
                webChromeClient = object : WebChromeClient() {
                    // Without a MainActivity context this returns false, which tells the WebView
                    // that no chooser was shown.
                    override fun onShowFileChooser(
                        webView: WebView,
                        filePathCallback: ValueCallback<Array<Uri>>,
                        fileChooserParams: FileChooserParams
                    ): Boolean =
                        (context as? MainActivity)?.handleFileChooser(filePathCallback, fileChooserParams)
                            ?: false
                }
                // The caller gets the view before loadUrl, so it holds a reference before any
                // client callback for the first page.
                onWebViewCreated(this)
                loadUrl(url)
            }
        }
    )
}
