/*
 * Works out which runtime permissions from a fixed list the app's manifest requests, then either
 * shows a consent screen or asks the system directly, and finally calls back a stored listener.
 * launchFlow is the entry point: it stores the listener, finishes at once below API 23 or when
 * nothing is denied, and otherwise chooses between requestPermission, which starts
 * UserAgreeDialog, and requestPermissionWithoutPermissionDescription, which hands
 * shouldRequestPermissions to PlatformHelperImpl.requestUserPermissions. The list properties are
 * rebuilt on every read from PackageManager, the recent activity and the persisted
 * IS_CHECKED_PERMISSION flag that checked() sets. HIVE_PERMISSIONS stays empty until
 * setEnableRequestStoragePermission adds a storage permission.
 */
package com.galvivo.permission

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import com.prilerex.hivecore.startActivityCatching
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.auth.UserAgreeDialog
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.platformhelper.PlatformHelperImpl

@Deprecated(message = "4.16.2, GCPSDK4-906")
object CheckPermission {
    const val TAG = "CheckPermission"
    /**
     * Shared by launchFlow, setListener and the permission callback; each launchFlow call replaces
     * it.
     */
    internal var listener: OnAuthCheckPermissionListener? = null
    const val CHECK_PERMISSION_REQUEST_CODE = 29512
    const val SETTING_ACTION_REQUEST_CODE = 31112
    const val CHECK_PERMISSION_ACTION = "com.galvivo.auth.CHECK_PERMISSION"
    private var isEnableRequestStoragePermission = false
    /**
     * Only filled by setEnableRequestStoragePermission, so shouldRequestPermissions is empty until
     * that has been called.
     */
    private val HIVE_PERMISSIONS = arrayListOf<String>()
    private val HIVE_RATIONALE_PERMISSIONS = arrayListOf(
        "android.permission.WRITE_CONTACTS",
        "android.permission.READ_CONTACTS",
        "android.permission.GET_ACCOUNTS",
        "android.permission.READ_PHONE_STATE",
        "android.permission.CALL_PHONE",
        "android.permission.ACCEPT_HANDOVER",
        "android.permission.USE_SIP",
        "android.permission.ACCESS_UCE_OPTIONS_SERVICE",
        "android.permission.ANSWER_PHONE_CALLS",
        "android.permission.READ_PHONE_NUMBERS",
        "android.permission.ACCESS_UCE_PRESENCE_SERVICE",
        "android.permission.READ_CALENDAR",
        "android.permission.WRITE_CALENDAR",
        "android.permission.CAMERA",
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION",
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.RECORD_AUDIO",
        "android.permission.READ_SMS",
        "android.permission.RECEIVE_WAP_PUSH",
        "android.permission.RECEIVE_MMS",
        "android.permission.RECEIVE_SMS",
        "android.permission.SEND_SMS",
        "android.permission.READ_CELL_BROADCASTS",
        "android.permission.BODY_SENSORS",
        "android.permission.USE_FINGERPRINT",
        "android.permission.USE_BIOMETRIC"
    )

    // Manifest-requested permissions that belong to the rationale list, rebuilt on every access
    private val PERMISSIONS_THAT_NEED_CHECK = arrayListOf<String>()
        get() {
            // The getter reuses one backing list, so it must be cleared or each read would append
            // the same entries again; a list a caller kept from an earlier read also changes on
            // the next read.
            field.clear()
            val context = Configuration.getContext()

            val manifestPermissions = context.applicationContext.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_PERMISSIONS
            ).requestedPermissions

            // Keeps manifest order and only names found in HIVE_RATIONALE_PERMISSIONS; a manifest
            // requesting CAMERA and INTERNET yields just CAMERA.
            manifestPermissions.forEach {
                if (HIVE_RATIONALE_PERMISSIONS.contains(it)) {
                    field.add(it)
                }
            }
            return field
        }

    val shouldShowRationalePermissions = arrayListOf<String>()
        get() {
            field.clear()

            // Once consent has been recorded, a permission is listed only when the recent activity
            // reports that a rationale should be shown; before that, every denied permission from
            // the manifest subset is listed.
            if(TextUtils.equals("true", Property.INSTANCE.getValue(AuthKeys.IS_CHECKED_PERMISSION))) {
                PERMISSIONS_THAT_NEED_CHECK.forEach {
                    // A failure for one permission, for example when no recent activity is
                    // available, is printed and that permission is left out instead of ending the
                    // loop.
                    try {
                        val isCheck = HiveActivity.getRecentActivity()
                            .shouldShowRequestPermissionRationale(it)
                        LoggerImpl.d(TAG, "[CheckPermission] isChecked: Show a rationale? $isCheck ($it)")
                        if (isCheck) {
                            field.add(it)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            else {
                field.addAll(getDeniedPermissions(PERMISSIONS_THAT_NEED_CHECK))
            }

            return field
        }

    val shouldRequestPermissions = arrayListOf<String>()
        get() {
            field.clear()
            // Returns the denied entries of HIVE_PERMISSIONS as a fresh copy on every read.
            field.addAll(getDeniedPermissions(HIVE_PERMISSIONS))
            return field
        }

    init {
        LoggerImpl.d(TAG, "[CheckPermission] create")
    }

    /**
     * Declared as a fun interface so callers can pass a lambda.
     */
    fun interface OnAuthCheckPermissionListener {
        fun onAuthCheckPermissionListener()
    }

    fun setEnableRequestStoragePermission() {
        LoggerImpl.d(TAG, "[CheckPermission] setEnableRequestStoragePermission")
        // The flag makes repeated calls add the storage permission only once; API 29 and above get
        // READ_EXTERNAL_STORAGE, older versions WRITE_EXTERNAL_STORAGE.
        if (!isEnableRequestStoragePermission) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                HIVE_PERMISSIONS.add("android.permission.READ_EXTERNAL_STORAGE")
            } else {
                HIVE_PERMISSIONS.add("android.permission.WRITE_EXTERNAL_STORAGE")
            }
            LoggerImpl.d(TAG, "[CheckPermission] storage and Permission List : $HIVE_PERMISSIONS")
        }
        isEnableRequestStoragePermission = true
    }

    fun setListener(listener: OnAuthCheckPermissionListener) {
        LoggerImpl.d(TAG, "[CheckPermission] setParam")
        this.listener = listener
    }

    fun getListener(): OnAuthCheckPermissionListener? {
        return listener
    }

    /**
     * Returns true when no listed permission is denied, including when the manifest requests none
     * of the listed permissions, so such an app skips straight to the callback.
     */
    private fun isPermissionAlreadyGranted(): Boolean {
        val context = Configuration.getContext()
        for (perm in PERMISSIONS_THAT_NEED_CHECK) {
            if (context.checkSelfPermission(perm) == PackageManager.PERMISSION_DENIED) {
                return false
            }
        }
        return true
    }

    private fun getDeniedPermissions(permissions: ArrayList<String>): Array<String> {
        LoggerImpl.d(TAG, "[CheckPermission] getDeniedPermissions")
        val mContext: Context = Configuration.getContext()
        val arrayListPermission = arrayListOf<String>()
        // An empty input gives an empty array without querying the context.
        if (permissions.isEmpty()) {
            LoggerImpl.d(TAG, "[CheckPermission] getDeniedPermissions() parameter is empty")
            return arrayListPermission.toTypedArray()
        }
        permissions.forEach {
            if (mContext.checkSelfPermission(it) == PackageManager.PERMISSION_DENIED) {
                arrayListPermission.add(it)
            }
        }
        return arrayListPermission.toTypedArray()
    }

    fun launchFlow(
        context: Context,
        listener: OnAuthCheckPermissionListener
    ) {
        this.listener = listener

        // Below API 23 there are no runtime permission prompts, so the listener runs
        // synchronously.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            LoggerImpl.d(TAG, "[CheckPermission] launchFlow() Build.VERSION.SDK_INT < Build.VERSION_CODES.M")
            listener.onAuthCheckPermissionListener()
        } else {
            if (isPermissionAlreadyGranted()) {
                LoggerImpl.d(TAG, "[CheckPermission] launchFlow() isPermissionAlreadyGranted")
                listener.onAuthCheckPermissionListener()
            } else {
                if(shouldShowRationalePermissions.isNotEmpty()) {
                    // True when PermissionImpl reports that request-permission view data was
                    // requested or when the built-in permission view is switched off in
                    // ConfigurationImpl; in both cases the consent dialog is skipped.
                    val didCustomRationale =
                        PermissionImpl.hasCalledRequestPermissionViewData() || !ConfigurationImpl.getHivePermissionViewOn()
                    LoggerImpl.d(
                        TAG,
                        "[CheckPermission] launchFlow() shouldShowRationalePermissions.isNotEmpty() didCustomRationale: $didCustomRationale"
                    )

                    if (didCustomRationale) {
                        requestPermissionWithoutPermissionDescription(context)
                    } else {
                        requestPermission(context)
                    }
                }
                else {
                    if (shouldShowRationalePermissions.isEmpty()) {
                        LoggerImpl.d(TAG, "[CheckPermission] launchFlow() shouldShowRationalePermissions.isEmpty()")
                        requestPermissionWithoutPermissionDescription(context)
                    }
                }
            }
        }
    }

    fun requestPermission(context: Context) {
        LoggerImpl.d(TAG, "[CheckPermission] requestPermission.")
        // Posting to the main looper means the activity is started on the main thread whichever
        // thread called this method.
        Handler(context.mainLooper).post {
            val intent = Intent(context, UserAgreeDialog::class.java)
            intent.action = CHECK_PERMISSION_ACTION
            // This path does not invoke the listener itself; it stays in the listener field.
            context.startActivityCatching(intent)
        }
    }

    private fun requestPermissionWithoutPermissionDescription(context: Context) {
        LoggerImpl.d(TAG, "[CheckPermission] requestPermissionWithoutPermissionDescription.")
        // Requests shouldRequestPermissions, not the rationale list; if HIVE_PERMISSIONS is empty,
        // requestUserPermissions answers at once with an INVALID_PARAM result, which still reaches
        // the listener below.
        PlatformHelperImpl.requestUserPermissions(
            shouldRequestPermissions.toList(),
            object : PlatformHelper.RequestUserPermissionsListener {
                override fun onRequestUserPermissions(
                    result: ResultAPI?,
                    granted: List<String?>?,
                    denied: List<String?>?
                ) {
                    // Uses the stored field and ignores result, granted and denied, so the
                    // listener runs for success, failure and the empty-list case alike.
                    listener?.onAuthCheckPermissionListener()
                }
            }
        )
    }

    fun isChecked(): Boolean {
        // True when no permission currently needs a rationale; this rereads the activity or the
        // denied state on every call.
        return shouldShowRationalePermissions.isNullOrEmpty()
    }

    fun checked() {
        LoggerImpl.d(TAG, "[CheckPermission] checked")
        // Persisting "true" switches shouldShowRationalePermissions to the rationale check on
        // later reads, and writeProperties stores it.
        Property.INSTANCE.setValue(AuthKeys.IS_CHECKED_PERMISSION, "true")
        Property.INSTANCE.writeProperties()
    }
}
