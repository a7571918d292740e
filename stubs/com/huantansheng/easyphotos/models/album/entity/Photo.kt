// Stand-in for EasyPhotos' Photo (the library is served by no registry here): a chosen or taken image.
package com.huantansheng.easyphotos.models.album.entity

import android.net.Uri

/**
 * Only a uri, unlike EasyPhotos' Photo.
 */
class Photo(val uri: Uri)
