/*
 * Robolectric tests of the file upload path. Each test asks the chrome client on the activity's
 * WebView for a file chooser, as a page's file input would. MainActivity then either requests the
 * two media permissions or starts a content picker. Whatever it answers reaches the page's
 * ValueCallback, which the tests record in answers. ShadowFileChooserParams supplies parseResult,
 * so picker results become URI arrays or null.
 */
package lanrito.example.ocm

import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.provider.Settings
import android.webkit.ValueCallback
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class FileUploadTest {

    /**
     * JUnit creates a new instance per test, so each test gets its own set-up activity and an
     * empty answers list.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Holds one entry per callback answer, with null for a cancelled pick. Tests use single() to
     * prove that exactly one answer arrived.
     */
    private val answers = mutableListOf<Array<Uri>?>()

    /** The page's file input, as the WebView reports it to its WebChromeClient. */
    private fun chooseFile(): Boolean {
        val webView = activity.webView!!
        // Returns the client's answer; true means the activity took the request and will answer
        // through the callback.
        return shadowOf(webView).webChromeClient.onShowFileChooser(
            webView, ValueCallback { answers.add(it) }, PickerFileChooserParams(arrayOf("image/*"))
        )
    }

    /**
     * With both permissions granted up front, choosing a file goes straight to the picker without
     * a permission request.
     */
    private fun grantMedia() = shadowOf(activity.application).grantPermissions(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO)

    private fun answerPermissions(result: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO), request.requestedPermissions)
        shadowOf(activity).nextStartedActivity // the system's permission dialog
        // Both permissions get the same result, as though the user answered the dialog once.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result, result))
    }

    private fun pickerResult(result: Int, data: Intent?) {
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        assertTrue(started.intent.hasCategory(Intent.CATEGORY_OPENABLE))
        assertEquals("image/*", started.intent.type)
        shadowOf(activity).receiveResult(started.intent, result, data)
    }

    @Test
    fun pickedFilesReachThePage() {
        grantMedia()
        assertTrue(chooseFile())
        val a = Uri.parse("content://media/1")
        val b = Uri.parse("content://media/2")
        // The two URIs travel as clip data, as a multiple pick returns them. The assertion below
        // expects them in the same order.
        val data = Intent().apply { clipData = ClipData.newRawUri(null, a).apply { addItem(ClipData.Item(b)) } }
        pickerResult(Activity.RESULT_OK, data)
        assertEquals(listOf(a, b), answers.single()!!.toList())
    }

    @Test
    fun cancelledPickGivesNull() {
        grantMedia()
        chooseFile()
        pickerResult(Activity.RESULT_CANCELED, null)
        // A cancelled pick reaches the page as null, not as an empty array.
        assertNull(answers.single())
    }

    @Test
    fun grantedPermissionsOpenThePicker() {
        // No grantMedia here, so the chooser request must first ask for the permissions.
        chooseFile()
        answerPermissions(PERMISSION_GRANTED)
        pickerResult(Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/3")))
        assertEquals(listOf(Uri.parse("content://media/3")), answers.single()!!.toList())
    }

    @Test
    fun deniedPermissionsGiveAnEmptyArrayAndTheSettingsScreen() {
        chooseFile()
        answerPermissions(PERMISSION_DENIED)
        // Denial answers the page at once with an empty array, so its file input is released
        // without a pick.
        assertEquals(0, answers.single()!!.size)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:lanrito.example.ocm"), settings.data)
    }

    @Test
    fun deniedWithRationaleStaysInTheApp() {
        // Once the system says a rationale should be shown, the denial must not send the user to
        // the settings screen.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(READ_MEDIA_IMAGES, true)
        chooseFile()
        answerPermissions(PERMISSION_DENIED)
        assertEquals(0, answers.single()!!.size)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun secondChooserAnswersTheFirstWithAnEmptyArray() {
        grantMedia()
        chooseFile()
        chooseFile()
        // The second request arrives while the first is still open. The only recorded answer is an
        // empty array, and the second request stays waiting for its picker.
        assertEquals(0, answers.single()!!.size)
    }
}
