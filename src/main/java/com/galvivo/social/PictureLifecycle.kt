/*
 * Runs one picture pick inside a HiveUiActivity: onCreate starts the picker, onActivityResult
 * turns the answer into a verdict and an encoded picture, and onDestroy covers the activity ending
 * early. Every path goes through report(), which lets only the first outcome reach the listener,
 * so the later onDestroy after a normal finish stays silent. Subclasses supply just the picker
 * intent and where the picked picture is found. The camera variant also owns a temporary file that
 * lives from pickIntent until the activity is destroyed.
 */
package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.FileProvider
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource
import java.io.File

/**
 * Picks a picture in its own activity and hands it, scaled and encoded (HivePicture), to the
 * listener once; a cancel, a failure or the activity going away first reports no picture.
 */
abstract class PictureLifecycle(
    private val listener: HivePicture.HivePictureResultListener,
    private val maxLongSize: Int,
    private val outputFileType: String,
    private val quality: Int
) : OnActivityLifecycle() {

    /**
     * Cleared by the first report(); every later report is dropped.
     */
    private var isInProgress = true

    /** The picker to start. */
    abstract fun pickIntent(activity: Activity): Intent

    /** The picture the picker gave back. */
    abstract fun pickedUri(data: Intent?): Uri?

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        try {
            // Any exception here (no app to handle the intent, or the camera's file failing to be
            // created) is reported as a failure and ends the activity.
            activity.startActivityForResult(pickIntent(activity), REQUEST_CODE)
        } catch (e: Exception) {
            LoggerImpl.w("[HivePicture] ${e.message}")
            Toast.makeText(activity, Resource.getString("hive_social_allow_camera_album"), Toast.LENGTH_SHORT).show()
            report(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromChooser, e.localizedMessage), null)
            activity.finish()
        }
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Results of other requests that reach this activity are ignored and do not end it.
        if (requestCode != REQUEST_CODE) return
        val uri = pickedUri(data)
        when {
            // The result code is checked before the uri, so a canceled camera shot reports
            // CANCELED even though the camera variant always has a file uri.
            resultCode != Activity.RESULT_OK -> report(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromChooser), null)
            uri == null -> report(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromChooser, "no picture"), null)
            else -> try {
                // Reading and scaling the picture can throw (an unreadable or empty file), so a
                // failure there becomes UNKNOWN rather than crashing the activity.
                report(ResultAPI(), HivePicture.getPictureCallback(activity, uri, maxLongSize, outputFileType, quality))
            } catch (e: Exception) {
                report(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromChooser, e.localizedMessage), null)
            }
        }
        // finish() leads to onDestroy, whose report is then dropped because one has already been
        // made.
        activity.finish()
    }

    override fun onDestroy(activity: Activity) {
        // Reaches the listener only when nothing was reported before, such as when the system
        // destroys the activity while the picker is open.
        report(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromChooser, "HiveUiActivity destroy"), null)
        super.onDestroy(activity)
    }

    private fun report(result: ResultAPI, base64: String?) {
        if (!isInProgress) return
        isInProgress = false
        listener.onHivePictureResult(result, base64)
    }

    companion object {
        /**
         * Both picker variants use the same request code, since each runs in its own activity.
         */
        private const val REQUEST_CODE = 47615
    }
}

/** A picture from the gallery. */
class GalleryPictureLifecycle(listener: HivePicture.HivePictureResultListener, maxLongSize: Int, outputFileType: String, quality: Int) :
    PictureLifecycle(listener, maxLongSize, outputFileType, quality) {

    override fun pickIntent(activity: Activity): Intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*")

    override fun pickedUri(data: Intent?): Uri? = data?.data
}

/** A photo the camera takes into a file of the app; the file goes once read. */
class CameraPictureLifecycle(listener: HivePicture.HivePictureResultListener, maxLongSize: Int, outputFileType: String, quality: Int) :
    PictureLifecycle(listener, maxLongSize, outputFileType, quality) {

    private var photo: File? = null

    override fun pickIntent(activity: Activity): Intent {
        // The photo file is created in the app's external files directory before the camera
        // starts, and the camera writes into it.
        val file = File.createTempFile("tmp_", ".jpeg", activity.getExternalFilesDir(null)).also { photo = it }
        // The authority must match a FileProvider declared in the manifest as
        // "<package>.provider", or getUriForFile throws, and onCreate reports that throw as a
        // failure.
        val uri = FileProvider.getUriForFile(activity, "${activity.applicationContext.packageName}.provider", file)
        // The write grant lets the camera app write into the file behind the content uri.
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    }

    /**
     * The camera gives back no data of its own here, so the picture is always the file created in
     * pickIntent, whatever data holds.
     */
    override fun pickedUri(data: Intent?): Uri? = photo?.let { Uri.fromFile(it) }

    override fun onDestroy(activity: Activity) {
        // super reports first; the file is deleted only afterwards, since it was already read in
        // onActivityResult before finish().
        super.onDestroy(activity)
        photo?.delete()
    }
}
