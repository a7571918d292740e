// Stand-in for EasyPhotos (the library is served by no registry here), with only what the app calls:
// the camera is the device's camera intent, the album a dialog with a grid of the device's images.
package com.huantansheng.easyphotos

import android.app.Dialog
import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import com.huantansheng.easyphotos.callback.SelectCallback
import com.huantansheng.easyphotos.engine.ImageEngine
import com.huantansheng.easyphotos.models.album.entity.Photo
import java.io.File

object EasyPhotos {
    fun createCamera(activity: ComponentActivity, useWidth: Boolean) = AlbumBuilder(activity, null)

    /**
     * isShowCamera and useWidth are ignored, so this album never offers a camera cell, unlike
     * EasyPhotos, whose album screen shows one when isShowCamera is true.
     */
    fun createAlbum(activity: ComponentActivity, isShowCamera: Boolean, useWidth: Boolean, imageEngine: ImageEngine) =
        AlbumBuilder(activity, imageEngine)
}

// The camera when it has no ImageEngine, else the album.
class AlbumBuilder(private val activity: ComponentActivity, private val imageEngine: ImageEngine?) {
    private var authority = ""

    fun setFileProviderAuthority(authority: String) = apply { this.authority = authority }

    fun start(callback: SelectCallback) {
        if (imageEngine == null) startCamera(callback) else startAlbum(imageEngine, callback)
    }

    private fun startCamera(callback: SelectCallback) {
        val uri = FileProvider.getUriForFile(activity, authority, File(activity.cacheDir, "IMG_${System.currentTimeMillis()}.jpg"))
        lateinit var launcher: ActivityResultLauncher<Uri>
        launcher = activity.activityResultRegistry.register("easyphotos.camera", ActivityResultContracts.TakePicture()) { taken ->
            launcher.unregister()
            if (taken) callback.onResult(arrayListOf(Photo(uri)), false) else callback.onCancel()
        }
        launcher.launch(uri)
    }

    private fun startAlbum(engine: ImageEngine, callback: SelectCallback) {
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val photos = ArrayList<Pair<Uri, Boolean>>() // an image's uri, and whether it is a GIF
        activity.contentResolver.query(images, arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE), null, null, null)?.use {
            while (it.moveToNext()) photos.add(ContentUris.withAppendedId(images, it.getLong(0)) to (it.getString(1) == "image/gif"))
        }
        val grid = GridView(activity).apply { numColumns = 3 }
        val dialog = Dialog(activity).apply {
            setContentView(grid)
            setOnCancelListener { callback.onCancel() }
        }
        grid.adapter = object : ArrayAdapter<Pair<Uri, Boolean>>(activity, 0, photos) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView as? ImageView ?: ImageView(activity).apply {
                    layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300)
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }
                val (uri, gif) = photos[position]
                if (gif) engine.loadGifAsBitmap(activity, uri, view) else engine.loadPhoto(activity, uri, view)
                return view
            }
        }
        grid.setOnItemClickListener { _, _, position, _ ->
            dialog.dismiss()
            callback.onResult(arrayListOf(Photo(photos[position].first)), false)
        }
        dialog.show()
    }
}
