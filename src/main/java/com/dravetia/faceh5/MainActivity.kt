/*
 * Hosts one web app in a WebView, keeps its cookies across launches, and lets its file inputs use
 * the camera or the photo album. onCreate sets up the view and restores the cookie string that
 * onPause saved. It then loads the base url from a CookieManager callback. The view stays off
 * screen behind a background image until onPageFinished decides the page has settled. Each
 * finished URL is pushed onto deque, and onKeyDown reads it to choose between web back navigation
 * and the default back behaviour. File chooser requests wait in mFilePathCallback until
 * PhotoDialog and EasyPhotos produce a result or a cancel.
 */
package com.dravetia.faceh5

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.huantansheng.easyphotos.EasyPhotos
import com.huantansheng.easyphotos.callback.SelectCallback
import com.huantansheng.easyphotos.models.album.entity.Photo
import java.util.ArrayDeque
import java.util.ArrayList

class MainActivity : AppCompatActivity() {

    companion object {
        const val TAG = "MainActivity"
        private const val url = "http://webapp.example"
    }

    /**
     * Pending WebView file chooser callback. Every path through onDialogCallback and the
     * EasyPhotos callbacks answers it and then sets it to null, so the same callback is not
     * answered twice.
     */
    var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    private var webView: WebView? = null
    private lateinit var imageView: ImageView
    /**
     * Counts page finishes where view.url matched the finished url while the background image was
     * showing. The third such finish reveals the WebView.
     */
    private var mFinishCount = 0
    private lateinit var webContent: FrameLayout

    // 在这些页面按返回键时不再回退网页
    private var deque: ArrayDeque<String> = ArrayDeque<String>().apply { add("") }
    /**
     * Matched by exact string, so each page is listed with and without a trailing slash. The seed
     * "" in deque is listed too, so onKeyDown never pops it and deque.last always has an element.
     */
    private var urlList = listOf("", url, "$url/", "$url/my/myindex/", "$url/my/myindex", "$url/index", "$url/index/")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        webContent = findViewById(R.id.webContent);
        imageView = findViewById(R.id.bgImgView);
        // Created in code and not attached to the layout here. onPageFinished adds it to
        // webContent once the first page is ready.
        webView = WebView(this)

        val settings = webView!!.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.blockNetworkImage = false
        settings.loadsImagesAutomatically = true;
        settings.javaScriptCanOpenWindowsAutomatically = true;
        settings.useWideViewPort = true;
        settings.loadWithOverviewMode = true;
        settings.setSupportMultipleWindows(true);

        webView!!.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                Log.e(TAG, "shouldOverrideUrlLoading")
                val cookie = CookieManager.getInstance().getCookie(url)
                Log.e(TAG, "cookie = ${if (cookie == null) "null" else "***"}")
                Log.e(TAG, "url = ${view?.url} request.url = ${request?.url}")
                if (view != null) {
                    // Schemes other than http and https go to whatever app handles them.
                    // runCatching swallows the exception when no app does, and returning true
                    // keeps the WebView from loading them.
                    if (request?.url?.scheme != "http" && request?.url?.scheme != "https") {
                        runCatching { startActivity(Intent(Intent.ACTION_VIEW, request?.url)) }
                        return true
                    }
                    // http and https links load into this same view instead of leaving the app.
                    view.loadUrl((request?.url).toString())
                    return true
                }

                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Log.e(TAG, "onPageStarted")
                // In onPageStarted and onPageFinished, the url parameter shadows the companion
                // constant, so cookies are read for the page being loaded.
                val cookie = CookieManager.getInstance().getCookie(url)
                Log.e(TAG, "cookie = ${if (cookie == null) "null" else "***"}")
                Log.e(TAG, "view.url = ${view?.url} url = $url")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.e(TAG, "onPageFinished")
                val cookie = CookieManager.getInstance().getCookie(url)
                Log.e(TAG, "cookie = ${if (cookie == null) "null" else "***"}")
                Log.e(TAG, "target.url = ${view?.url} source.url = $url")

                // Every finish is recorded, redirects included, and onKeyDown pops one entry per
                // web back step.
                deque.addLast(view?.url ?: "")
                if (imageView.visibility == View.VISIBLE) {
                    // Here url is the parameter. A mismatch with view.url reveals the page at
                    // once. Otherwise the page is revealed after three matching finishes.
                    if (view?.url != url) {
                        imageView.visibility = View.GONE
                        Log.e("DebugTrace", "gone")
                        webContent.addView(webView, 0)
                    } else {
                        mFinishCount++
                    }
                    // Reached only while the image is still visible, so the view is added to
                    // webContent at most once. Index 0 makes it the first child drawn, beneath the
                    // others.
                    if (mFinishCount == 3) {
                        imageView.visibility = View.GONE
                        Log.e("DebugTrace", "gone")
                        webContent.addView(webView, 0)
                    }
                }
            }
        }

        webView!!.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                mFilePathCallback = filePathCallback
                val acceptTypes: Array<String>? = fileChooserParams?.acceptTypes
                if (acceptTypes != null && acceptTypes.contains("image/*")) {
                    PhotoDialog(this@MainActivity) { index -> onDialogCallback(index) }.show()
                } else {
                    onDialogCallback(0)
                }
                return true
            }
        }

        val cookie = CookieManager.getInstance().getCookie(url)
        Log.e(TAG, "cookie = ${if (cookie == null) "null" else "***"}")

        // The saved string has the "name=value; name=value" form that getCookie returned in
        // onPause. All pieces but the last are set directly. The last is set with a callback that
        // loads the page, so loading waits for the final cookie. For "a=1; b=2; c=3" the loop sets
        // a=1 and b=2, and the callback call sets c=3. For a lone "a=1" the loop sets nothing, and
        // substringAfterLast returns the whole string.
        val preferenceStr = getSharedPreferences("web_app", MODE_PRIVATE).getString("cookie", "")
        if (!preferenceStr.isNullOrEmpty()) {
            CookieManager.getInstance().setAcceptCookie(true)
            preferenceStr.split("; ").dropLast(1).forEach { CookieManager.getInstance().setCookie(url, it) }
            CookieManager.getInstance()
                .setCookie(url, preferenceStr.substringAfterLast("; "),
                    object : ValueCallback<Boolean> {
                        override fun onReceiveValue(b: Boolean?) {
                            Log.e(TAG, "cookie set $b")
                            webView!!.loadUrl(url)
                            Log.e(TAG, "loadUrl")
                        }
                    }
                )
        } else {
            // With no saved cookies, the store is wiped and the page loads only after the removal
            // callback fires.
            CookieManager.getInstance().setAcceptCookie(true)
            CookieManager.getInstance().removeAllCookies(
                object : ValueCallback<Boolean> {
                    override fun onReceiveValue(b: Boolean?) {
                        Log.e("DebugTrace", "cookie remove $b")
                        webView!!.loadUrl(url)
                        Log.e(TAG, "loadUrl")
                    }
                }
            )
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back steps through web history only while the last recorded page is not listed in
        // urlList. Otherwise, or when there is no history, super handles the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && !urlList.contains(deque.last)) {
            if (webView != null && webView!!.canGoBack()) {
                // Drops the current page's entry. The page goBack shows is then appended again by
                // onPageFinished.
                deque.removeLast()
                webView!!.goBack() // 返回上一页面
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        Log.e(TAG, "onPause")
        val cookie = CookieManager.getInstance().getCookie(url)
        Log.e(TAG, "cookie = ${if (cookie == null) "null" else "***"}")
        // A null cookie stores an empty string, which sends the next onCreate down the
        // removeAllCookies path.
        if (cookie == null) {
            getSharedPreferences("web_app", MODE_PRIVATE).edit().apply {
                putString("cookie", "")
                Log.e(TAG, "cookie clear")
                apply()
            }
        } else {
            getSharedPreferences("web_app", MODE_PRIVATE).edit().apply {
                putString("cookie", cookie)
                Log.e(TAG, "cookie save")
                apply()
            }
        }
    }

    override fun onDestroy() {
        webView?.apply {
            // Blanks the content and clears history before the view is detached and destroyed.
            loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
            clearHistory()
            webContent.removeView(webView)
            destroy()
        }
        webView = null
        Log.e(TAG, "onDestroy")
        val cookie = CookieManager.getInstance().getCookie(url)
        Log.e(TAG, "cookie = ${if (cookie == null) "null" else "***"}")
        super.onDestroy()
    }

    /**
     * The index comes from PhotoDialog: 1 is camera and 2 is album. 0, or any other value, answers
     * the chooser with null so the page sees a cancelled pick.
     */
    fun onDialogCallback(index: Int) {
        when (index) {
            1 -> dispatchTakePhoto()
            2 -> dispatchSelectPhoto()
            else -> {
                mFilePathCallback?.onReceiveValue(null)
                mFilePathCallback = null
            }
        }
    }

    /**
     * Only the first photo's uri is passed back, so the page gets at most one file. An empty
     * result or a cancel returns null, and every branch clears the callback.
     */
    private fun dispatchTakePhoto() {
        EasyPhotos.createCamera(this, false)
            .setFileProviderAuthority("com.dravetia.faceh5.fileProvider")
            .start(object : SelectCallback() {
                override fun onResult(photos: ArrayList<Photo>?, isOriginal: Boolean) {
                    if (!photos.isNullOrEmpty()) {
                        mFilePathCallback?.onReceiveValue(arrayOf(photos[0].uri))
                    } else {
                        mFilePathCallback?.onReceiveValue(null)
                    }
                    mFilePathCallback = null
                }

                override fun onCancel() {
                    mFilePathCallback?.onReceiveValue(null)
                    mFilePathCallback = null
                }
            })
    }

    /**
     * Same result handling as dispatchTakePhoto, but picks from the album, with images drawn by
     * MyImageLoader.
     */
    private fun dispatchSelectPhoto() {
        EasyPhotos.createAlbum(this, false, false, MyImageLoader())
            .setFileProviderAuthority("com.dravetia.faceh5.fileProvider")
            .start(object : SelectCallback() {
                override fun onResult(photos: ArrayList<Photo>?, isOriginal: Boolean) {
                    if (!photos.isNullOrEmpty()) {
                        mFilePathCallback?.onReceiveValue(arrayOf(photos[0].uri))
                    } else {
                        mFilePathCallback?.onReceiveValue(null)
                    }
                    mFilePathCallback = null
                }

                override fun onCancel() {
                    mFilePathCallback?.onReceiveValue(null)
                    mFilePathCallback = null
                }
            })
    }

}
