/*
 * Turns a gallery or camera photo into a Base64 string, or lets the user pick one through a system
 * chooser and hands back its Uri. Each public entry point launches HiveUiActivity on the most
 * recent activity with a lifecycle object that does the work. For the chooser, that object starts
 * the chooser in onCreate, resolves the returned Uri in onActivityResult, reports through the
 * listener and finishes the host. getPictureCallback reads the image bounds and rotation, decodes
 * it scaled down so its longer side fits maxLongSize (at most 8192), rotates it upright and
 * compresses it through getByteArrFromBitmap before encoding.
 */
package com.galvivo.social

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import android.util.DisplayMetrics
import android.os.Build
import android.os.Bundle
import android.content.Intent
import android.os.Parcelable
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.FileProvider
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale

/**
 * @mkdoc
 * 앨범 또는 카메라에서 사진을 받아옴.
 * 옵션 : <br/> 1. 이미지의 사이즈를 지정한 크기에 다시 만들어서 리턴.
 * 				       <br/> 2. 내보내기 포맷(jpg, png 또는 webp)
 */
object HivePicture {

    /**
     * @mkdoc
     * 이 콜백을 통해서 앨범의 Bitmap이 반환.
     */
    interface HivePictureResultListener {
        /**
         * @mkdoc
         * @param result [ResultAPI]
         * @param base64encodeString String: 앨범/카메라의 Bitmap을 ByteArray로 변환후 base64를 이용해서 String으로 만든것.
         */
        fun onHivePictureResult(result: ResultAPI, base64encodeString: String?)
    }

    /**
     * Receives the chooser outcome: on success the Uri of the picked or captured image, which may
     * still be null; on failure or cancel the Uri is always null.
     */
    interface ChooserResultListener {
        fun onChooserResult(result: ResultAPI, uri: Uri?)
    }

    // 앨범에서 사진 가져오기.
    fun getPictureFromGallery(maxLongSize: Int, outputFileType: String, quality: Int, listener: HivePictureResultListener) {
        HiveUiActivity.launch(HiveActivity.recentActivity, GalleryPictureLifecycle(listener, maxLongSize, outputFileType, quality))
    }

    // 카메라에서 사진 가져오기.
    fun getPictureFromCamera(maxLongSize: Int, outputFileType: String, quality: Int, listener: HivePictureResultListener) {
        HiveUiActivity.launch(HiveActivity.recentActivity, CameraPictureLifecycle(listener, maxLongSize, outputFileType, quality))
    }

    // 선택기에서 앨범 이나 카메라 사진 선택하기.
    fun getPictureFromChooser(listener: ChooserResultListener) {
        // The anonymous lifecycle keeps the chooser state across onCreate, onActivityResult and
        // onDestroy of the hosted activity.
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
            private val REQUEST_CODE_PICK_FROM_CHOOSER = 47616
            private val IMAGE_TYPE = "image/*"
            // Stays true until a result or a launch failure has been reported, so onDestroy sends
            // a failure only when nothing else was sent.
            private var isInProgress = true
            // Where a camera app is asked to write its photo; it becomes the result when the
            // chooser returns no data Uri.
            var mImageCaptureUri: Uri? = null

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                try {
                    val actionImageIntents = arrayListOf<Parcelable>()

                    // The temp file is placed in the app's external files directory so the camera
                    // app can write to it through the Uri built below.
                    val imagePath = File.createTempFile("tmp_", ".jpeg", activity.getExternalFilesDir(null))

                    mImageCaptureUri = if (Build.VERSION.SDK_INT >= 24) {
                        FileProvider.getUriForFile(activity, "${activity.applicationContext.packageName}.provider", imagePath)
                    } else {
                        Uri.fromFile(imagePath)
                    }
                    imagePath.deleteOnExit()

                    // The capture intent is not matched by the pick intent, so it is added to the
                    // chooser separately as an extra initial entry.
                    val capture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    capture.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri)
                    actionImageIntents.add(capture)

                    // Lookup all other available apps for images
                    val pickImageIntent = Intent(Intent.ACTION_GET_CONTENT)

                    pickImageIntent.addCategory(Intent.CATEGORY_OPENABLE)
                    pickImageIntent.type = IMAGE_TYPE

                    // EXTRA_INTENT supplies the apps that answer GET_CONTENT for images, and
                    // EXTRA_INITIAL_INTENTS puts the camera entry in front of them.
                    val chooser = Intent(Intent.ACTION_CHOOSER)
                    chooser.putExtra(Intent.EXTRA_INTENT, pickImageIntent)
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, actionImageIntents.toTypedArray())

                    // The result comes back to onActivityResult below, which does not check
                    // requestCode.
                    activity.startActivityForResult(chooser, REQUEST_CODE_PICK_FROM_CHOOSER)
                } catch (e: Exception) {
                    // Any failure while preparing, such as creating the temp file or resolving the
                    // provider, shows a toast, reports a failure and closes the host. isInProgress
                    // is cleared first so onDestroy does not report a second time.
                    isInProgress = false
                    e.printStackTrace()
                    Toast.makeText(activity, Resource.getString("hive_social_allow_camera_album"), Toast.LENGTH_SHORT).show()
                    listener.onChooserResult(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromChooser, e.localizedMessage), null)
                    activity.finish()
                }
            }

            override fun onDestroy(activity: Activity) {
                // Reports a failure only when the host is destroyed before any result was
                // delivered, for example when it is closed while the chooser is open.
                if (isInProgress) {
                    listener.onChooserResult(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromChooser, "HiveUiActivity destroy"), null)
                }
                super.onDestroy(activity)
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                // Cleared first so the later onDestroy adds no second callback.
                isInProgress = false
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // Order of choice: a storage-framework document Uri is copied to a private
                        // temp file, any other returned data Uri is used as is, with no data the
                        // camera output Uri is used, and otherwise null is returned.
                        val uri: Uri? = when {
                            data?.data != null && DocumentsContract.isDocumentUri(activity, data.data) -> {
                                    LoggerImpl.d("[HivePicture] getPictureFromChooser return newUri")
                                    convertDocumentUriToContentUri(activity, data.data)
                                }
                            data?.data != null && !DocumentsContract.isDocumentUri(activity, data.data) -> {
                                    LoggerImpl.d("[HivePicture] getPictureFromChooser return data.data")
                                    data.data
                                }
                            mImageCaptureUri != null -> {
                                    LoggerImpl.d("[HivePicture] getPictureFromChooser return mImageCaptureUri")
                                    mImageCaptureUri
                                }
                            else -> {
                                    LoggerImpl.d("[HivePicture] getPictureFromChooser return null")
                                    null
                                }
                        }

                        // Reported as success even when uri is null.
                        listener.onChooserResult(ResultAPI(), uri)
                    } catch (e: Exception) {
                        LoggerImpl.w("Chooser Failed : ${e.localizedMessage}")
                        listener.onChooserResult(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromChooser, e.localizedMessage), null)
                    }
                } else {
                    LoggerImpl.d(null, "Chooser Canceled : ")
                    // Any result code other than RESULT_OK, including the user backing out, is
                    // reported as CANCELED.
                    listener.onChooserResult(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromChooser), null)
                }
                // After the result is delivered, tries to delete the file named by the capture
                // Uri's path and logs whether it existed.
                mImageCaptureUri?.apply {
                    this.path?.let { File(it) }?.run {
                        LoggerImpl.d("file.exists() : ${this.exists()}")
                        LoggerImpl.d("file.delete() : ${this.delete()}")
                    }
                }

                activity.finish()
            }

            // Copies the document's bytes into a new temp file in the default temp directory and
            // returns a Uri for it, built the same way as the capture Uri. Returns null for a null
            // Uri or on any exception, and the caller then reports success with that null Uri.
            private fun convertDocumentUriToContentUri(activity: Activity, documentUri: Uri?): Uri? {
                if (documentUri == null) {
                    LoggerImpl.d("[HivePicture] convertDocumentUriToContentUri param's documentUri is null")
                    return null
                }

                var contentUri: Uri? = null
                try {
                    val input: InputStream? = activity.contentResolver.openInputStream(documentUri)

                    if (input != null) {
                        val outputFile = File.createTempFile("tmp_", ".jpeg")
                        FileOutputStream(outputFile).use { output ->
                            val bytes = ByteArray(1024)
                            // Copies in 1024-byte chunks; read returns -1 at end of stream, and a
                            // return of 0 also ends the loop.
                            while (true) {
                                val size = input.read(bytes)
                                if (size <= 0) {
                                    break
                                }
                                output.write(bytes, 0, size)
                            }
                        }

                        contentUri = if (Build.VERSION.SDK_INT >= 24) {
                            FileProvider.getUriForFile(activity, "${activity.applicationContext.packageName}.provider", outputFile)
                        } else {
                            Uri.fromFile(outputFile)
                        }
                    }
                } catch (e: Exception) {
                    LoggerImpl.w("[HivePicture] convertDocumentUriToContentUri exception: ${e.message}")
                    return null
                }

                if (contentUri == null) {
                    LoggerImpl.w("[HivePicture] convertDocumentUriToContentUri is null")
                }

                return contentUri
            }

        })
    }

    /**
     * Returns the Base64 (NO_WRAP) text of the image at uri after it is decoded, scaled down to
     * fit maxLongSize on its longer side and rotated upright. Only content and file schemes are
     * accepted. An unknown scheme, a null query cursor or an undecodable stream throws, so callers
     * must catch.
     */
    internal fun getPictureCallback(activity: Activity, uri: Uri, maxLongSize: Int, outputFileType: String, quality: Int): String {
        LoggerImpl.d("$uri")

        var exifDegree = 0
        val bitmapOptions = BitmapFactory.Options()

        // 앨범에서 가져온 이미지.
        if (uri.scheme?.contains("content") == true) {

            // For content Uris the rotation comes from the MediaStore ORIENTATION column.
            val proj = arrayOf(
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT
            )
            activity.contentResolver.query(uri, proj, null, null, null)?.run {
                this.use {
                    it.moveToFirst()
                    it.getLong(it.getColumnIndex(MediaStore.Images.Media.SIZE))
                    it.getString(it.getColumnIndex(MediaStore.Images.Media.MIME_TYPE))
                    exifDegree = it.getInt(it.getColumnIndex(MediaStore.Images.Media.ORIENTATION))

                    if (bitmapOptions.outWidth == 0 || bitmapOptions.outHeight == 0) {
                        // Bounds-only decode: with inJustDecodeBounds set, outWidth and outHeight
                        // are filled without allocating pixels.
                        activity.contentResolver.openInputStream(uri)?.let {iStream ->
                            iStream.use {input ->
                                bitmapOptions.inJustDecodeBounds = true
                                BitmapFactory.decodeStream(input, null, bitmapOptions)
                            }
                        }
                    }
                }
            } ?: throw Exception("not found image.")

        } else if (uri.scheme?.contains("file") == true) {

            // For file Uris the bounds come from the file itself and the rotation from its EXIF
            // Orientation tag.
            bitmapOptions.inJustDecodeBounds = true
            BitmapFactory.decodeFile(uri.path, bitmapOptions)

            exifDegree = uri.path?.let { ExifInterface(it).let{ exif ->
                val exifOrientation = exif.getAttributeInt("Orientation", 1)
                val exifWidth = exif.getAttributeInt("ImageWidth", 0)
                val exifHeight = exif.getAttributeInt("ImageLength", 0)

                // BitmapFactory leaves -1 in outWidth and outHeight when it cannot read the
                // bounds, and the EXIF ImageWidth and ImageLength values are used instead.
                if (bitmapOptions.outWidth == -1) {
                    bitmapOptions.outWidth = exifWidth
                }

                if (bitmapOptions.outHeight == -1) {
                    bitmapOptions.outHeight = exifHeight
                }

                getDegreeFromOrientation(exifOrientation)
            } } ?: 0

        } else {
            throw Exception("unknwon uri scheme.$uri")
        }

        LoggerImpl.d("Bitmap original w : ${bitmapOptions.outWidth} h :${bitmapOptions.outHeight}")

        // The requested long side is capped at 8192, and values below 1 are raised to 1.
        val maxBitmapSize = 8192
        var destWidth = if(maxLongSize >= maxBitmapSize) maxBitmapSize else maxLongSize
        if (destWidth < 1)
            destWidth = 1
        val wScaleRatio = destWidth.toFloat() / bitmapOptions.outWidth.toFloat()
        val hScaleRatio = destWidth.toFloat() / bitmapOptions.outHeight.toFloat()

        // The smaller ratio wins so the longer side lands on destWidth: a 4000x3000 image with
        // maxLongSize 1000 gives ratios 0.25 and 0.333, so the scale is 0.25 and the result is
        // about 1000x750.
        val scale: Float = if (hScaleRatio < wScaleRatio) hScaleRatio else wScaleRatio

        // BitmapFactory scales by inTargetDensity/inDensity while decoding, so a scale of 0.25
        // becomes 2500/10000 and the pixels are decoded straight to the smaller size. A scale of 1
        // or more keeps the original size, so images are never enlarged.
        if (scale < 1) {
            bitmapOptions.inDensity = 10000
            bitmapOptions.inTargetDensity = (bitmapOptions.inDensity * scale).toInt()
        }

        // Must be reset, or the next decode would again return only bounds and inputBitmap would
        // be null.
        bitmapOptions.inJustDecodeBounds = false

        // The pixels are decoded from a stream opened through the content resolver for both
        // schemes.
        val inputBitmap = activity.contentResolver.openInputStream(uri)?.let { stream ->
            return@let BitmapFactory.decodeStream(stream, null, bitmapOptions).also {
                stream.close()
            }
        }

        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)

        if (inputBitmap == null) {
            throw Exception("invalid bitmap.")
        }

        val densityDpi = displayMetrics.densityDpi

        // Only the density tag changes; the pixel size stays as decoded.
        inputBitmap.setDensity(densityDpi)

        LoggerImpl.d("Bitmap (w:${inputBitmap.width}, h:${inputBitmap.height}) ${inputBitmap.rowBytes * inputBitmap.height} bytes, Density : ${inputBitmap.density} Picture Orientation is $exifDegree")

        // Rotation happens only when the source reported a non-zero angle.
        val byteArray = getByteArrFromBitmap(if (exifDegree != 0)
            getRotatedBitmap(inputBitmap, exifDegree) else inputBitmap, outputFileType, quality)

        return String(Base64.encode(byteArray, Base64.NO_WRAP))
    }

    /**
     * Maps outputFileType case-insensitively to a compress format, using JPEG for blank or unknown
     * names. It clamps quality to 0..100 (150 becomes 100, -5 becomes 0), though PNG ignores
     * quality. Returns null for a null bitmap. An IOException leaves the result null, and any
     * other exception gives an empty array.
     */
    private fun getByteArrFromBitmap(bitmap: Bitmap?, outputFileType: String, quality: Int): ByteArray? {
        var byteArray: ByteArray? = null
        var compressType = Bitmap.CompressFormat.JPEG

        if (outputFileType.isNotBlank()) {
            compressType = when (outputFileType.uppercase(Locale.US)) {
                "JPG", "JPEG" -> {
                    Bitmap.CompressFormat.JPEG
                }
                "PNG" -> {
                    Bitmap.CompressFormat.PNG
                }
                "WEBP" -> {
                    Bitmap.CompressFormat.WEBP
                }
                else -> {
                    Bitmap.CompressFormat.JPEG
                }
            }
        }

        val _quality = when {
            quality > 100 -> {
                100
            }
            quality < 0 -> {
                0
            }
            else -> {
                quality
            }
        }

        try {
            if (bitmap != null) {
                val stream = ByteArrayOutputStream()

                bitmap.let {
                    it.compress(compressType, _quality, stream)
                    byteArray = stream.toByteArray()
                }

                stream.close()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            byteArray = ByteArray(0)
        }
        return byteArray
    }

    /**
     * Rotates about the bitmap centre; createBitmap with the matrix sizes the result to the
     * rotated bounds, so 90 or 270 degrees swaps width and height. The source is recycled only
     * when a new bitmap was made, and on OutOfMemoryError the unrotated input is returned.
     */
    private fun getRotatedBitmap(bitmap: Bitmap?, degrees: Int): Bitmap? {
        if (degrees != 0 && bitmap != null) {
            val m = Matrix()
            m.setRotate(degrees.toFloat(), bitmap.width.toFloat() / 2, bitmap.height.toFloat() / 2)

            try {
                val converted = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
                if (bitmap != converted) {
                    bitmap.recycle()
                }
                return converted
            } catch (ex: OutOfMemoryError) {
                LoggerImpl.w("getRotatedBitmap Failed. out if Memory")
            }
        }
        return bitmap
    }

    /**
     * EXIF orientations 6, 3 and 8 map to 90, 180 and 270 degrees; all other values, including
     * mirrored ones, mean no rotation.
     */
    private fun getDegreeFromOrientation(exifOrientation: Int): Int {
        return when (exifOrientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                90
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                180
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                270
            }
            else -> {
                0
            }
        }
    }
}
