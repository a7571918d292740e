/*
 * Gives EasyPhotos an image engine backed by Glide, which the album picker started from
 * MainActivity uses to draw and fetch pictures by uri.
 */
package com.dravetia.faceh5

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.huantansheng.easyphotos.engine.ImageEngine
import java.util.concurrent.ExecutionException

// 自定义图片加载引擎
class MyImageLoader : ImageEngine {
    /**
     * Blocks the calling thread until Glide decodes the uri at width by height. An interruption or
     * a failed load comes out as the declared exceptions.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    override fun getCacheBitmap(context: Context, uri: Uri, width: Int, height: Int): Bitmap {
        return Glide.with(context).asBitmap().load(uri).submit(width, height).get()
    }

    override fun loadGif(context: Context, gifUri: Uri, imageView: ImageView) {
        Glide.with(context).asGif().load(gifUri)
            .transition(DrawableTransitionOptions.withCrossFade()).into(imageView)
    }

    /**
     * Fades the picture in when the load completes.
     */
    override fun loadPhoto(context: Context, uri: Uri, imageView: ImageView) {
        Glide.with(context).load(uri)
            .transition(DrawableTransitionOptions.withCrossFade()).into(imageView)
    }

    /**
     * asBitmap makes the GIF show as one still image instead of animating.
     */
    override fun loadGifAsBitmap(context: Context, gifUri: Uri, imageView: ImageView) {
        Glide.with(context).asBitmap().load(gifUri).into(imageView)
    }
}
