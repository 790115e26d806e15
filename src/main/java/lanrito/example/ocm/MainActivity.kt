/*
 * Hosts a web app in a Compose-wrapped WebView and connects it to Android's back button,
 * lifecycle, status bar styling and the system file picker. Page loads pass through a throttle
 * that rejects a repeat of the same URL within two seconds, or while that URL is still loading. A
 * WebView file request enters through handleFileChooser, which stores the callback and params. It
 * then goes through the runtime permission check, possibly via requestPermissionLauncher, to
 * openFileChooser and finally onActivityResult. Each exit on that path answers filePathCallback
 * and then clears it.
 */
package lanrito.example.ocm

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowInsetsController
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.app.ActivityCompat

import lanrito.example.ocm.ui.theme.OCMTheme

/**
 * Deprecation warnings are suppressed class-wide because startActivityForResult, onActivityResult,
 * statusBarColor and systemUiVisibility are all used directly.
 */
@Suppress("DEPRECATION")
class MainActivity : ComponentActivity() {

    private val fileChooserResultCode = 1

    internal var webView: WebView? = null
    /**
     * Mirrors the WebView's history state through onBackStateChanged; the back handler also
     * re-checks webView.canGoBack() before acting on it.
     */
    internal var canGoBack = false
    /**
     * Set true when a load is allowed and cleared by onLoadFinished; together with lastLoadedUrl
     * it blocks re-requests of a URL that is mid-load.
     */
    internal var isLoadingInProgress = false
    internal var lastLoadedUrl: String? = null
    internal val TAG = "MainActivity"

    /**
     * The WebView's pending upload callback, which is answered and nulled on every result, cancel
     * or error path shown here.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Kept so openFileChooser can still build the picker intent after the permission result comes
     * back asynchronously.
     */
    private var storedFileChooserParams: WebChromeClient.FileChooserParams? = null

    /**
     * Milliseconds of the last allowed load per URL; an allowed load overwrites its entry, and
     * skipped requests leave it untouched.
     */
    val requestTimestamps = mutableMapOf<String, Long>()

    /**
     * Only REQUEST_CODE_FILE_CHOOSER is handled here. Cancellation answers the callback with null,
     * whereas the other error paths pass an empty array.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "onActivityResult: requestCode=$requestCode, resultCode=$resultCode")
        if (requestCode == REQUEST_CODE_FILE_CHOOSER) {
            if (resultCode != RESULT_OK) {
                Log.w(TAG, "User cancelled file picker")
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
                return
            }
            // parseResult turns the picker's returned intent into the Uri array that the WebView
            // expects.
            val results = WebChromeClient.FileChooserParams.parseResult(resultCode, data)
            filePathCallback?.onReceiveValue(results)
            filePathCallback = null
        }
    }

    private val requestMediaPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (!isGranted) {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.parse("package:$packageName")
            startActivity(intent)
        }
    }

    /**
     * If all requested permissions are granted, the chooser opens. Otherwise only the first
     * permission in the result map decides whether the app settings screen is shown. That happens
     * when no rationale should be shown, typically after a permanent denial.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions.all { it.value }) {
            openFileChooser()
        } else {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    permissions.keys.first()
                )
            ) {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = Uri.parse("package:$packageName")
                startActivity(intent)
            }
            // The denial is answered at once with an empty array, because nothing observes a
            // return from the settings screen.
            filePathCallback?.onReceiveValue(emptyArray())
            filePathCallback = null
        }
    }

    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (filePathCallback == null) {
                return@registerForActivityResult
            }
            val data = result.data
            val uris = try {
                if (data != null || result.resultCode == RESULT_OK) {
                    WebChromeClient.FileChooserParams.parseResult(result.resultCode, data)
                } else {
                    null
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to process file selection result", e)
                null
            }
            filePathCallback?.onReceiveValue(uris ?: emptyArray())
            filePathCallback = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate: Starting app with URL https://start-site.example")

        // Back navigates inside the WebView while it has history and otherwise closes the
        // activity.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (canGoBack && webView?.canGoBack() == true) {
                        webView?.goBack()
                    } else {
                        finish()
                    }
                }
            }
        )

        setContent {
            OCMTheme {
                NetworkUtil.isNetworkAvailable(this)

                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .systemBarsPadding(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The created WebView is kept in webView so that lifecycle, back and teardown
                    // calls can reach it.
                    WebViewScreen(
                        url = "https://web-app.example/",
                        onWebViewCreated = {
                            webView = it
                            Log.d(TAG, "WebView created and assigned")
                        },
                        onBackStateChanged = { canGoBack = it },
                        shouldOverrideUrlLoading = { url ->
                            Log.d(TAG, "Load started for URL: $url")
                            val currentTime = System.currentTimeMillis()
                            val lastRequestTime = requestTimestamps[url] ?: 0L
                            // Skip repeated requests for the same URL within two seconds or while it is still loading
                            if (currentTime - lastRequestTime < 2000 || (lastLoadedUrl == url && isLoadingInProgress)) {
                                Log.d(TAG, "Skipping duplicate load request for: $url")
                                true
                            } else {
                                // For example, if a URL is allowed at t=10000, a repeat at 11500
                                // is skipped (1500 < 2000). A repeat at 12500 passes unless that
                                // same URL is still loading. A URL's first request compares
                                // against 0, so only the in-progress check can block it.
                                requestTimestamps[url] = currentTime
                                lastLoadedUrl = url
                                isLoadingInProgress = true
                                Log.d(TAG, "Allowing load for URL: $url")
                                false
                            }
                        },
                        onLoadFinished = {
                            isLoadingInProgress = false
                            Log.d(TAG, "Load finished")
                        }
                    )
                }
            }
        }

        // In day mode the status bar becomes white with dark icons, via the insets controller on
        // API 30+ or via legacy UI flags below that. Night mode keeps the system default.
        if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(true)
                window.statusBarColor = Color.WHITE
                window.insetsController?.setSystemBarsAppearance(
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                )
            } else {
                window.statusBarColor = Color.WHITE
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }
        }
    }

    /**
     * pauseTimers halts JavaScript timers for all WebViews in the process, so onResume must call
     * resumeTimers to restart them.
     */
    override fun onPause() {
        webView?.onPause()
        webView?.pauseTimers()
        super.onPause()
    }

    override fun onResume() {
        webView?.onResume()
        webView?.resumeTimers()
        super.onResume()
    }

    /**
     * Loading is stopped and the cache and history are cleared before the view is detached and
     * destroyed. Nulling the field then keeps later calls from touching the destroyed view.
     */
    override fun onDestroy() {
        webView?.apply {
            stopLoading()
            clearCache(true)
            clearHistory()
            onPause()
            removeAllViews()
            destroy()
        }
        webView = null
        super.onDestroy()
    }

    /**
     * API 33+ requests both granular media permissions. Every lower level, including the R branch,
     * requests READ_EXTERNAL_STORAGE.
     */
    private fun checkPermissionsAndOpenChooser() {
        val permissions = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> arrayOf(
                android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VIDEO
            )
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> arrayOf(
                android.Manifest.permission.READ_EXTERNAL_STORAGE
            )
            else -> arrayOf(
                android.Manifest.permission.READ_EXTERNAL_STORAGE
            )
        }

        // The request is skipped entirely when every permission is already held.
        if (permissions.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
            openFileChooser()
        } else {
            requestPermissionLauncher.launch(permissions)
        }
    }

    /**
     * The picker intent comes from the WebView's stored params, and its result returns through
     * onActivityResult. If launching throws, the user sees a toast and the page gets an empty
     * array.
     */
    private fun openFileChooser() {
        try {
            val intent = storedFileChooserParams?.createIntent()
            intent?.let {
                startActivityForResult(it, REQUEST_CODE_FILE_CHOOSER)
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Unable to open file chooser", Toast.LENGTH_SHORT).show()
            filePathCallback?.onReceiveValue(emptyArray())
            filePathCallback = null
        }
    }

    /**
     * Returns true once the request has been taken over. It returns false only after an exception,
     * by which point the callback has already been answered with an empty array.
     */
    fun handleFileChooser(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams
    ): Boolean {
        storedFileChooserParams = params
        // An earlier unanswered request is closed with an empty array before the new callback
        // replaces it.
        this.filePathCallback?.onReceiveValue(emptyArray())
        this.filePathCallback = callback

        return try {
            checkPermissionsAndOpenChooser()
            true
        } catch (e: Exception) {
            Toast.makeText(
                this,
                "File chooser initialization failed: ${e.localizedMessage}",
                Toast.LENGTH_SHORT
            ).show()
            this.filePathCallback?.onReceiveValue(emptyArray())
            this.filePathCallback = null
            false
        }
    }

    companion object {
        /**
         * This is the request code that onActivityResult matches to recognise the picker's result.
         */
        private const val REQUEST_CODE_FILE_CHOOSER = 1001
        /**
         * This flag lives in the companion, so it is shared by every instance of the activity and
         * can be changed from outside.
         */
        var enableExternalBrowserForSpecificLinks = true
    }
}
