/*
 * Shares text or media through the system chooser and requests runtime permissions, relaying each
 * outcome to a listener kept in a field. share builds an ACTION_SEND or ACTION_SEND_MULTIPLE
 * intent from a PlatformShare and starts a chooser from the recent activity with
 * REQUEST_CODE_SHARE; the host activity must forward its onActivityResult here to deliver onShare.
 * requestUserPermissions stores its listener and calls requestPermissions with request code 29512,
 * the same value as CheckPermission.CHECK_PERMISSION_REQUEST_CODE; onRequestPermissionsResult must
 * be forwarded to complete it. Only one pending listener of each kind is kept, so a second call
 * before the first result replaces the earlier one.
 */
package com.galvivo.platformhelper

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.prilerex.hivecore.startActivityForResultCatching
import com.galvivo.HiveActivity
import com.galvivo.PlatformHelper
import com.galvivo.PlatformHelper.PlatformHelperListener
import com.galvivo.PlatformHelper.RequestUserPermissionsListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal object PlatformHelperImpl {

    private const val REQUEST_CODE_SHARE_TEXT = 1623
    private const val REQUEST_CODE_SHARE_MEDIA = 1624
    private const val REQUEST_CODE_SHARE = 1625
    var mPlatformHelperListener: PlatformHelperListener? = null
    private var requestUserPermissionsListener: RequestUserPermissionsListener? = null
    @Throws(NullPointerException::class)
    private fun urifromString( uriString:String): Uri? {
        return Uri.parse(uriString)
    }
    fun share(platformShare: PlatformShare?, listener: PlatformHelperListener) {
        // Stored before validation, so even a rejected call replaces the listener that
        // onActivityResult will notify.
        mPlatformHelperListener = listener
        if (platformShare == null) {
            listener.onShare(false)
            return
        }
        val shareType = platformShare.shareType
        var intent: Intent? = null
        // Any other type, including PlatformShare's default of 0, leaves intent null and reports
        // onShare(false).
        if (shareType == PlatformShare.SHARE_TEXT) {
            intent = shareText(platformShare)
        } else if (shareType == PlatformShare.SHARE_MEDIA) {
            intent = shareMedia(platformShare)
        }
        if (intent == null) {
            listener.onShare(false)
            return
        }
        // The trailing block reports a failed share with onShare(false) instead of waiting for an
        // activity result.
        HiveActivity.getRecentActivity().startActivityForResultCatching(Intent.createChooser(intent,"Share"), REQUEST_CODE_SHARE) {
            mPlatformHelperListener?.onShare(false)
        }
    }

    private fun shareText(platformShare: PlatformShare?): Intent {
        val shareIntent = Intent(Intent.ACTION_SEND)
        if (platformShare != null) {
            val shareSubject = platformShare!!.getSubject()
            val shareText = platformShare!!.getText()
            // PlatformShare getters return empty strings rather than null, so both extras are put
            // whenever a share object is given.
            if (shareSubject != null) {
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject)
            }
            if (shareText != null) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText)
            }
        }
        shareIntent.type = "text/plain"
        return shareIntent
    }

    private fun shareMedia(platformShare: PlatformShare?): Intent? {
        val shareIntent: Intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        if (platformShare != null) {
            val shareSubject = platformShare.getSubject()
            val shareText = platformShare.getText()
            if (shareSubject != null) {
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject)
            }
            if (shareText != null) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText)
            }
        }
        val uris: ArrayList<Uri> = arrayListOf()
        val mediaArray: Array<String>? = platformShare?.getMedia()
        // A string that makes parsing throw is printed and skipped; the rest are still shared, and
        // an empty media array still yields an intent with an empty stream list.
        mediaArray?.forEach { s ->
            try {
                val uri = urifromString(s)
                if(uri != null) {
                    uris.add(uri)
                }
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        }
        LoggerImpl.d("uris to string() : $uris")
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        shareIntent.type = "image/*"

        return shareIntent
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.d(
            PlatformHelper.TAG,
            "onActivityResult :: requestCode :  $requestCode, resultCode : $resultCode"
        )
        // share only uses REQUEST_CODE_SHARE, but the text and media codes are accepted too.
        if (requestCode == REQUEST_CODE_SHARE || requestCode == REQUEST_CODE_SHARE_TEXT || requestCode == REQUEST_CODE_SHARE_MEDIA) {
            if (mPlatformHelperListener != null) {
                // A canceled chooser is still reported as onShare(true); any other result code
                // gives false.
                if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                    mPlatformHelperListener?.onShare(true)
                } else {
                    mPlatformHelperListener?.onShare(false)
                }
            }
        }
    }

    fun requestUserPermissions(
        requests: List<String>,
        listListener: RequestUserPermissionsListener
    ) {
        // Each early exit answers synchronously with empty lists: INVALID_PARAM for an empty
        // request and NOT_SUPPORTED below API 23.
        if (requests.isEmpty()) {
            listListener.onRequestUserPermissions(
                ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.PlatformHelperEmptyPermissions),
                ArrayList(),
                ArrayList()
            )
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestUserPermissionsListener = listListener
            try {
                // On success the answer arrives later through onRequestPermissionsResult, which
                // looks for the listener stored above.
                HiveActivity.getRecentActivity().requestPermissions(
                    requests.toTypedArray(),
                    29512
                )
            } catch (e: Exception) {
                LoggerImpl.w(PlatformHelper.TAG, e.toString())
                listListener.onRequestUserPermissions(
                    ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.CommonUnknown),
                    ArrayList(),
                    ArrayList()
                )
                // Cleared so a later result with this request code does not reach a listener that
                // already got the CANCELED answer.
                requestUserPermissionsListener = null
            }
        } else {
            listListener.onRequestUserPermissions(
                ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.PlatformHelperOSVersionNotSupported),
                ArrayList(),
                ArrayList()
            )
        }
    }

    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        LoggerImpl.d(PlatformHelper.TAG, "requestUserPermissionResult")
        if (requestCode == 29512) {
            val granted = HashSet<String>()
            val denied = HashSet<String>()
            // grantResults is matched to permissions by index; the sets drop duplicates and do not
            // keep request order.
            permissions.forEachIndexed()  { index, it ->  
                LoggerImpl.d(PlatformHelper.TAG, "${it} : (${grantResults[index]}), "+
                        if (grantResults[index] == PackageManager.PERMISSION_GRANTED) "granted."
                        else "denied."
                )
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED)
                    granted.add(it)
                else
                    denied.add(it)
            }
            // The result is always SUCCESS, even when every permission was denied or both arrays
            // are empty.
            if (requestUserPermissionsListener != null) {
                requestUserPermissionsListener?.onRequestUserPermissions(
                    ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success),
                    ArrayList(granted),
                    ArrayList(denied)
                )
            }
            // Cleared after one delivery, so further results with this code are ignored until the
            // next request.
            requestUserPermissionsListener = null
        }
    }
}
