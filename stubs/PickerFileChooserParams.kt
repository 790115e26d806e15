package lanrito.example.ocm

import android.content.Intent
import android.webkit.WebChromeClient

/**
 * Stand-in for the FileChooserParams that the system WebView hands to onShowFileChooser for a
 * page's file input: createIntent gives the picker intent for the accepted types.
 */
class PickerFileChooserParams(private val types: Array<String>) : WebChromeClient.FileChooserParams() {
    override fun getMode() = MODE_OPEN_MULTIPLE
    override fun getAcceptTypes() = types
    override fun isCaptureEnabled() = false
    override fun getTitle(): CharSequence? = null
    override fun getFilenameHint(): String? = null
    override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = types.singleOrNull() ?: "*/*"
        if (types.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, types)
        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    }
}
