/*
 * Checks MyImageLoader against real PNG and GIF files written with ImageIO: each load method must
 * put a drawable into an 8 by 4 ImageView, and getCacheBitmap must return a bitmap of the size
 * asked.
 */
package com.dravetia.faceh5

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.widget.ImageView
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyImageLoaderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val loader = MyImageLoader()

    /**
     * Writes an 8 by 4 RGB image in the given format to a temp file and returns its file uri.
     */
    private fun image(type: String) =
        Uri.fromFile(File.createTempFile("image", ".$type").apply { ImageIO.write(BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), type, this) })

    @Test
    fun drawsPhotoGifAndGifAsBitmapIntoImageView() {
        val png = image("png")
        val gif = image("gif")
        listOf(loader::loadPhoto to png, loader::loadGif to gif, loader::loadGifAsBitmap to gif).forEach { (load, uri) ->
            val view = ImageView(context).apply { layout(0, 0, 8, 4) }
            load(context, uri, view)
            // Polls up to 200 times, 10 ms apart (about 2 s), idling the main looper so results
            // posted back to it reach the view.
            repeat(200) { if (view.drawable == null) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() } }
            assertNotNull(view.drawable)
        }
    }

    @Test
    fun cacheBitmapHasTheSizeAsked() {
        var bitmap: Bitmap? = null
        // Called on a separate thread and joined before the size is checked.
        thread { bitmap = loader.getCacheBitmap(context, image("png"), 4, 2) }.join()
        assertEquals(4 to 2, bitmap!!.width to bitmap!!.height)
    }
}
