/*
 * Robolectric tests that drive MainActivity through its lifecycle and reach its private webView by
 * reflection, then call the shadow WebView's recorded clients directly as a loading page would.
 * Every test calls start() first, because activity and webView are lateinit and all helpers read
 * them; a second start() rebinds both to a fresh activity. File chooser answers are appended to
 * results, so tests check the whole list in order. Dialog tests find buttons through
 * ShadowDialog's latest dialog.
 */
package com.dravetia.faceh5

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.GridView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val home = "http://webapp.example"
    private val cookies = CookieManager.getInstance()
    private val results = mutableListOf<Array<Uri>?>()
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView

    /**
     * setup() runs create, start and resume. The controller is returned so tests can pause, resume
     * or destroy later. Reading the private field named webView means renaming that field breaks
     * every test.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also {
        activity = it.get()
        webView = MainActivity::class.java.getDeclaredField("webView").apply { isAccessible = true }.get(activity) as WebView
    }

    private fun web() = shadowOf(webView)

    private fun finish(url: String) = web().webViewClient.onPageFinished(webView, url)

    /**
     * The web app counts as shown only when the splash view is gone and the WebView is attached to
     * a parent.
     */
    private fun webShown() = activity.findViewById<View>(R.id.bgImgView).visibility == View.GONE && webView.parent != null

    /**
     * Down and then up make one full Back press as the activity sees it.
     */
    private fun back() = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { activity.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }

    /**
     * Each answer the page would get, an array of uris or null, lands in results. Only the accept
     * type varies, and createIntent gives null.
     */
    private fun choose(accept: String) = web().webChromeClient.onShowFileChooser(webView, { results.add(it) }, object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(accept)
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = null
    })

    /**
     * Clicks a TextView in the most recently shown dialog; with no dialog shown this throws
     * instead of failing an assertion.
     */
    private fun action(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).performClick()

    @Test
    fun startOpensWebAppAndSplashGoesOnThirdFinishOrWhenPageLandsElsewhere() {
        start()
        assertEquals(home, web().lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled && webView.settings.useWideViewPort)
        // Two finishes of the home url keep the splash; the third hides it, while a fresh activity
        // whose first finish is another url hides it at once.
        repeat(2) { finish(home) }
        assertFalse(webShown())
        finish(home)
        assertTrue(webShown())
        start()
        finish("$home/login")
        assertTrue(webShown())
    }

    @Test
    fun linkLoadsInTheSameWebViewAndBackWalksHistoryUntilHome() {
        start()
        // History is login, home and then the link. After one goBack the shadow's current entry is
        // home, so the second Back finishes the activity instead of going back to login.
        listOf("$home/login", home).forEach { web().pushEntryToHistory(it); finish(it) }
        val link = "$home/item/1"
        // Returning true with the link now the last loaded url shows the activity loads links
        // itself in this WebView.
        assertTrue(web().webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(link)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }))
        assertEquals(link, web().lastLoadedUrl)
        web().pushEntryToHistory(link)
        finish(link)
        back()
        assertEquals(1, web().goBackInvocations)
        assertFalse(activity.isFinishing)
        back()
        assertEquals(1, web().goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cookieIsSavedOnPauseAndSetOnNextStartElseCleared() {
        // A cookie present before start is gone afterwards, so with nothing saved the start clears
        // cookies.
        cookies.setCookie(home, "old=1")
        val controller = start()
        assertNull(cookies.getCookie(home))
        assertEquals(home, web().lastLoadedUrl)
        controller.pause()
        // With no cookies at pause, an empty string is still saved under cookie in the web_app
        // preferences.
        assertEquals("", activity.getSharedPreferences("web_app", Context.MODE_PRIVATE).getString("cookie", null))
        cookies.setCookie(home, "token=abc")
        cookies.setCookie(home, "lang=zh")
        // A second pause saves both cookies; after wiping the manager, a new start restores them
        // as "token=abc; lang=zh" before loading home.
        controller.resume().pause()
        cookies.removeAllCookies(null)
        start()
        assertEquals("token=abc; lang=zh", cookies.getCookie(home))
        assertEquals(home, web().lastLoadedUrl)
    }

    @Test
    fun closeDestroysWebView() {
        val controller = start()
        finish("$home/login")
        controller.destroy()
        // Destroy loads empty data first, then clears history, destroys the WebView and detaches
        // it.
        assertEquals("", web().lastLoadDataWithBaseURL.data)
        assertTrue(web().wasClearHistoryCalled() && web().wasDestroyCalled() && webView.parent == null)
    }

    @Test
    fun cameraPhotoReachesPageAndCancelledCameraHandsNull() {
        start()
        choose("image/*")
        action(R.id.cameraAction)
        // TakePicture builds this capture intent with the output uri in EXTRA_OUTPUT, which comes
        // from the app's file provider authority.
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.dravetia.faceh5.fileProvider", photo.authority)
        // TakePicture reports success on RESULT_OK even with null data, so the page gets the photo
        // uri.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        choose("image/*")
        action(R.id.cameraAction)
        // RESULT_CANCELED makes TakePicture report false, which goes through onCancel to a null
        // answer.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(photo, null), results.map { it?.single() })
    }

    @Test
    fun albumImageReachesPage() {
        // Registering Media under the MediaStore authority makes the album's query on the external
        // images uri return its single row, id 7.
        Robolectric.setupContentProvider(Media::class.java, MediaStore.AUTHORITY)
        start()
        choose("image/*")
        action(R.id.albumAction)
        // setContentView puts the grid as the only child of the dialog's content frame.
        val grid = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as GridView
        assertEquals(1, grid.adapter.count)
        grid.performItemClick(null, 0, 0)
        assertEquals(Uri.parse("content://media/external/images/media/7"), results.single()!!.single())
    }

    @Test
    fun everyCancelHandsPageNull() {
        start()
        // Four ways out: the cancel button, Back on the dialog, an up touch at -100,-100 outside
        // it, and cancelling the album dialog, which runs its cancel listener.
        listOf<() -> Unit>(
            { action(R.id.cancelAction) },
            { ShadowDialog.getLatestDialog().onBackPressed() },
            { ShadowDialog.getLatestDialog().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -100f, -100f, 0)) },
            { action(R.id.albumAction); ShadowDialog.getLatestDialog().cancel() },
        ).forEach { cancel ->
            choose("image/*")
            cancel()
            // Dialog cancel and dismiss run through queued messages, so the main looper is idled
            // before the next choose.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf<Array<Uri>?>(null, null, null, null), results)
    }

    @Test
    fun inputNotAcceptingImagesOpensNoDialogAndGetsNull() {
        start()
        // An accept type without images shows no dialog and answers null at once.
        choose("application/pdf")
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(listOf<Array<Uri>?>(null), results)
    }

    /**
     * Ignores selection and order and always returns one row, 7 then "image/png", matching the
     * album's _ID and MIME_TYPE columns, so the item is not taken as a GIF.
     */
    class Media : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, columns: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(columns).apply { addRow(arrayOf<Any>(7, "image/png")) }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
