/*
 * Builds a full-screen notice that lists the permission groups behind
 * CheckPermission.shouldShowRationalePermissions, and supplies the title and description strings
 * for each group. At construction it picks the group list by API level: from Android Q on it uses
 * a fixed permission-to-group table, and below Q it asks the package manager for each permission's
 * group. Both paths fill permissionList with distinct group names and put one "Common" entry in
 * commonList when any group was found. When a finish listener is passed, the constructor also
 * inflates the popup layout, makes it the activity's content and calls resetUI to add one row per
 * group. The OK button, the back key and finish all end in the listener's onFinished.
 */
package com.galvivo.permission

import android.app.Activity
import android.content.Context
import android.content.pm.PermissionGroupInfo
import android.content.pm.PermissionInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.text.Html
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.galvivo.Permission
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect

@Deprecated("4.16.2, GCPSDK4-906")
class CheckPermissionLayoutV2 @JvmOverloads constructor(private val activity: Activity, private val finishedListener: OnFinishedListener? = null) : RelativeLayout(activity){

    /**
     * Application context. getTitleStr(res) and getContentsStr(res, ...) use it to resolve
     * resource identifiers in the package, while the text itself comes from the Resources the
     * caller passes.
     */
    private val mContext: Context = activity.applicationContext
    /**
     * View.inflate with this view as parent attaches the layout and returns that parent, so once
     * set this refers to this layout itself. It stays null until onConfigurationChanged when no
     * listener was given.
     */
    private var rootView :RelativeLayout? = null
    /**
     * Container that the group rows are added to. Only resetUI assigns it, so reading it before
     * resetUI has run throws UninitializedPropertyAccessException.
     */
    private lateinit var permissionLayoutContentView: LinearLayout

    private lateinit var permissionLayoutButtonOK: TextView
    /**
     * Distinct permission group names found at construction. Their order follows HashSet
     * iteration, not the order of the source permissions.
     */
    var permissionList = ArrayList<String>()
        private set
    /**
     * Holds "Common" once when permissionList is non-empty; otherwise it stays empty.
     */
    var commonList = ArrayList<String>()
        private set
    /**
     * Row layouts added in the last resetUI run, kept so that the next run can empty them before
     * it builds new rows.
     */
    private var textViewArr = ArrayList<LinearLayout>()


    /**
     * Callback that finish fires when the user taps OK or presses back.
     */
    interface OnFinishedListener {
        fun onFinished()
    }

    /**
     * Order matters here: the layout is inflated before the check, and resetUI runs only after
     * permissionList is filled, because it builds its rows from that list.
     */
    init {
        if (finishedListener != null) {
            val resViewId: Int =
                context.resources.getIdentifier("hive_permission_popup", "layout", context.packageName)
            rootView = inflate(activity, resViewId, this) as RelativeLayout
            // Setting this inflated root as the content view makes this layout the activity's
            // whole screen, replacing whatever the activity showed before.
            activity.setContentView(rootView)
        }

        // From Android Q on, permissions are mapped through the fixed table in
        // getOldPermissionGroup; older releases ask the package manager for each permission's
        // group.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            checkPermissionGroupAndroidQ(activity)
        } else {
            checkPermissionGroup(activity)
        }

        if (finishedListener != null) {
            // A fresh list before the first resetUI, so no rows carry over into it.
            textViewArr = ArrayList()
            resetUI()
        }
    }

    /**
     * Does nothing when the view was built without a listener.
     */
    fun finish(){
        finishedListener?.onFinished()
    }

    /**
     * Rebuilds the screen for the new configuration. The old children are removed, the popup
     * layout is inflated and set as content again, and resetUI rebuilds the rows from the
     * permissionList computed at construction. The permission check is not run again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        rootView?.removeAllViews()
        val resViewId: Int =
            context.resources.getIdentifier("hive_permission_popup", "layout", context.packageName)
        rootView = inflate(activity, resViewId, this) as RelativeLayout
        activity.setContentView(rootView)
        resetUI()
    }

        /**
         * Looks up the content container and the OK button by resource name in the layout just
         * inflated, and wires the button to finish. It then adds one row for each group that has
         * both a non-blank title and a non-blank description. A group with no strings in
         * getContentsStr, such as CONTACTS, gets no row.
         */
        private fun resetUI() {
            val resContentId: Int =
                context.resources.getIdentifier("hive_permission_scroll_content_linear", "id", context.packageName)
            permissionLayoutContentView = findViewById<View>(resContentId) as LinearLayout

            val resButtonOKId: Int =
                context.resources.getIdentifier("hive_permission_dialog_main_button", "id", context.packageName)
            permissionLayoutButtonOK = findViewById<View>(resButtonOKId) as TextView

            // The handler is set again on every resetUI call. It only calls finish, so tapping OK
            // hands control back through the listener.
            permissionLayoutButtonOK.setTouchEffect {
                finish()
            }

            // Empties the rows left by an earlier run and forgets them, so repeated calls keep no
            // stale row references.
            for (child in textViewArr) {
                child.removeAllViews()
            }
            textViewArr.clear()

            if (permissionList.size > 0) {
                for (i in permissionList.indices) {
                    // Each group is resolved twice here and twice more below. A group whose title
                    // or description is blank is skipped without any log.
                    if (getContentsStr(permissionList[i], 0).isNotBlank() &&
                        getContentsStr(permissionList[i], 1).isNotBlank()
                    ) {

                        val resLayoutId: Int =
                            context.resources.getIdentifier("hive_permission_content", "layout", context.packageName)
                        // Inflated with no parent; it is attached to the content container further
                        // down.
                        val permissionLayout = inflate(activity, resLayoutId, null) as LinearLayout
                        val resTextViewId: Int = context.resources.getIdentifier(
                            "hive_permission_string_text_view",
                            "id",
                            context.packageName
                        )
                        val textView = permissionLayout.findViewById<TextView>(resTextViewId)

                        val contentsStr1 = getContentsStr(permissionList[i], 0)
                        val contentsStr2 = getContentsStr(permissionList[i], 1)

                        // The title colour follows the app theme: the dark value for the light
                        // theme and white for any other theme.
                        val colorStr =
                            if (com.galvivo.ui.Configuration.hiveTheme == com.galvivo.ui.Configuration.HiveTheme.hiveLight) {
                                "#2d3137"
                            } else {
                                "#ffffff"
                            }
                        // Builds the row text as HTML: a bold coloured title, a line break, then
                        // the description. The two-argument form is used from Android N, where the
                        // one-argument form is deprecated.
                        textView.text =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Html.fromHtml("<font face='sans-serif' color='$colorStr'> <b> $contentsStr1 </b></font> <br> $contentsStr2",
                                Html.FROM_HTML_MODE_LEGACY)
                            } else {
                                Html.fromHtml("<font face='sans-serif' color='$colorStr'> <b> $contentsStr1 </b></font> <br> $contentsStr2")
                            }

                        // the last item has no margins
                        if (i == permissionList.size - 1) {
                            // The index is compared with the full list size. With three groups,
                            // the row at index 2 loses its margins. If that last group was skipped
                            // for missing strings, no row has its margins cleared.
                            val params: LinearLayout.LayoutParams =
                                textView.layoutParams as LinearLayout.LayoutParams
                            params.setMargins(0, 0, 0, 0)
                        }

                        textViewArr.add(permissionLayout)
                        // The row is remembered in textViewArr before it is shown, so the next
                        // resetUI can empty it.
                        permissionLayoutContentView.addView(permissionLayout)
                    }
                }
            }

            // Makes the message view visible only when at least one group was found; with an empty
            // list its visibility stays as the layout defines it.
            if (permissionList.size > 0) {
                val resMessage: Int =
                    context.resources.getIdentifier("hive_permission_dialog_message", "id", context.packageName)
                val textMsg = findViewById<TextView>(resMessage)
                textMsg.visibility = View.VISIBLE
            }

            permissionLayoutButtonOK.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    permissionLayoutButtonOK.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })

        }

        /**
         * Static table from a permission name to the platform group it is shown under. Any
         * permission that is not listed maps to the empty string.
         */
        private fun getOldPermissionGroup(p: String): String {
            return when(p) {
                "android.permission.READ_CONTACTS",
                "android.permission.WRITE_CONTACTS",
                "android.permission.GET_ACCOUNTS" -> "android.permission-group.CONTACTS"

                "android.permission.ACCEPT_HANDOVER",
                "android.permission.ACCESS_UCE_OPTIONS_SERVICE",
                "android.permission.ACCESS_UCE_PRESENCE_SERVICE",
                "android.permission.ANSWER_PHONE_CALLS",
                "android.permission.CALL_PHONE",
                "android.permission.READ_PHONE_NUMBERS",
                "android.permission.READ_PHONE_STATE",
                "android.permission.USE_SIP" -> "android.permission-group.PHONE"

                "android.permission.READ_CALENDAR",
                "android.permission.WRITE_CALENDAR" -> "android.permission-group.CALENDAR"

                "android.permission.CAMERA" -> "android.permission-group.CAMERA"

                "android.permission.BODY_SENSORS",
                "android.permission.USE_BIOMETRIC",
                "android.permission.USE_FINGERPRINT" -> "android.permission-group.SENSORS"

                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION" -> "android.permission-group.LOCATION"

                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE" -> "android.permission-group.STORAGE"

                "android.permission.RECORD_AUDIO" -> "android.permission-group.MICROPHONE"

                "android.permission.READ_CELL_BROADCASTS",
                "android.permission.READ_SMS",
                "android.permission.RECEIVE_MMS",
                "android.permission.RECEIVE_SMS",
                "android.permission.RECEIVE_WAP_PUSH",
                "android.permission.SEND_SMS" -> "android.permission-group.SMS"

                else -> ""
            }
        }

        /**
         * Rebuilds permissionList from the rationale permissions using the static table. Only the
         * nine group names matched below are added; the empty string returned for an unknown
         * permission falls through to the else branch.
         */
        private fun checkPermissionGroupAndroidQ(context: Context) {
            val callContactsName = "android.permission-group.CONTACTS"
            val callPhoneName = "android.permission-group.PHONE"
            val callCalendarName = "android.permission-group.CALENDAR"
            val callStorageName = "android.permission-group.STORAGE"
            val callCameraName = "android.permission-group.CAMERA"
            val callSensorsName = "android.permission-group.SENSORS"
            val callLocationName = "android.permission-group.LOCATION"
            val callMicroPhoneName = "android.permission-group.MICROPHONE"
            val callSmsName = "android.permission-group.SMS"

            // The property gets a new list rather than being cleared, so code still holding the
            // previous list object keeps its old contents.
            permissionList = ArrayList()

            // An exception anywhere in the loop is logged and ends the loop; groups already added
            // are kept.
            try {
                // This local shadows the property. The loop reads the local, while
                // this.permissionList below is the property being filled.
                val permissionList: List<String> = CheckPermission.shouldShowRationalePermissions
                for (permission in permissionList) {
                    // For example, CAMERA maps to the CAMERA group, while an unlisted permission
                    // such as INTERNET maps to "" and is dropped.
                    val name = getOldPermissionGroup(permission)

                    when (name) {
                        callContactsName -> if (name.isNotBlank()) {
                            this.permissionList.add(callContactsName)
                        }
                        callPhoneName -> if (name.isNotBlank()) {
                            this.permissionList.add(callPhoneName)
                        }
                        callCalendarName -> if (name.isNotBlank()) {
                            this.permissionList.add(callCalendarName)
                        }
                        callCameraName -> if (name.isNotBlank()) {
                            this.permissionList.add(callCameraName)
                        }
                        callSensorsName -> if (name.isNotBlank()) {
                            this.permissionList.add(callSensorsName)
                        }
                        callStorageName -> if (name.isNotBlank()) {
                            this.permissionList.add(callStorageName)
                        }
                        callLocationName -> if (name.isNotBlank()) {
                            this.permissionList.add(callLocationName)
                        }
                        callMicroPhoneName -> if (name.isNotBlank()) {
                            this.permissionList.add(callMicroPhoneName)
                        }
                        callSmsName -> if (name.isNotBlank()) {
                            this.permissionList.add(callSmsName)
                        }
                        else -> {
                        } // do nothing
                    }
                }
            } catch (e: Exception) {
                LoggerImpl.w(e.toString())
            }

            // remove duplicate item
            val tmpSet: MutableSet<String> = HashSet(permissionList)
            // Several permissions can share a group; READ_CONTACTS and WRITE_CONTACTS both give
            // CONTACTS. Passing the list through a HashSet keeps one copy of each name but loses
            // the original order.
            permissionList.clear()
            permissionList.addAll(tmpSet)

            if (permissionList.size > 0) {
                // A new list is created here, so commonList ends up holding exactly one "Common"
                // whatever it held before.
                commonList = ArrayList()
                commonList.add("Common")
            }
        }


        /**
         * Gives the same kind of result as the Q path, but each permission's group comes from the
         * PackageManager in three steps: permission info, then its group name, then the group
         * info. A null at any step skips that permission through continue.
         */
        private fun checkPermissionGroup(context: Context) {
            val callContactsName = "android.permission-group.CONTACTS"
            val callPhoneName = "android.permission-group.PHONE"
            val callCalendarName = "android.permission-group.CALENDAR"
            val callStorageName = "android.permission-group.STORAGE"
            val callCameraName = "android.permission-group.CAMERA"
            val callSensorsName = "android.permission-group.SENSORS"
            val callLocationName = "android.permission-group.LOCATION"
            val callMicroPhoneName = "android.permission-group.MICROPHONE"
            val callSmsName = "android.permission-group.SMS"

            // Clears the list in place, whereas the Q path replaces it with a new one.
            permissionList.clear()

            try {
                val permissionList: List<String> = CheckPermission.shouldShowRationalePermissions
                for (permission in permissionList) {
                    // Each permission has its own try. A failed lookup, such as
                    // NameNotFoundException for a permission the device does not define, is logged
                    // with the permission name and the loop moves on to the next one.
                    try {
                        val pinfo: PermissionInfo =
                            activity.packageManager.getPermissionInfo(permission, 0) ?: continue
                        // Permissions that declare no group are skipped.
                        val groupName: String = pinfo.group ?: continue
                        val group: PermissionGroupInfo =
                            activity.packageManager.getPermissionGroupInfo(groupName, 0)
                                ?: continue
                        val name: String = group.name ?: continue

                        // Only the nine group names listed are kept; any other group name the
                        // system reports is ignored.
                        when (name) {
                            callContactsName -> if (name.isNotBlank()) {
                                this.permissionList.add(callContactsName)
                            }
                            callPhoneName -> if (name.isNotBlank()) {
                                this.permissionList.add(callPhoneName)
                            }
                            callCalendarName -> if (name.isNotBlank()) {
                                this.permissionList.add(callCalendarName)
                            }
                            callCameraName -> if (name.isNotBlank()) {
                                this.permissionList.add(callCameraName)
                            }
                            callSensorsName -> if (name.isNotBlank()) {
                                this.permissionList.add(callSensorsName)
                            }
                            callStorageName -> if (name.isNotBlank()) {
                                this.permissionList.add(callStorageName)
                            }
                            callLocationName -> if (name.isNotBlank()) {
                                this.permissionList.add(callLocationName)
                            }
                            callMicroPhoneName -> if (name.isNotBlank()) {
                                this.permissionList.add(callMicroPhoneName)
                            }
                            callSmsName -> if (name.isNotBlank()) {
                                this.permissionList.add(callSmsName)
                            }
                            else -> {
                            } // do nothing
                        }
                    } catch (e: Exception) {
                        LoggerImpl.w("[CheckPermissionLayoutV2] $permission Exception : $e")
                    }
                }
            } catch (e: java.lang.Exception) {
                // This outer catch covers failures outside the per-permission block, such as
                // reading the rationale list. Groups added so far are kept.
                LoggerImpl.w("[CheckPermissionLayoutV2] $e")
            }

            // remove duplicate item
            val tmpSet: MutableSet<String> = HashSet(permissionList)
            permissionList.clear()
            permissionList.addAll(tmpSet)

            if (permissionList.size > 0) {
                // Appends to the existing list. Because init runs this once, while the list is
                // still empty, it ends with a single entry.
                commonList.add("Common")
            }
        }

        /**
         * Maps a group name or "Common" to a category. Six names have their own category;
         * CALENDAR, SENSORS, SMS, any other string and null all give Other.
         */
        fun getPermissionViewCategory(permissionName: String?): Permission.PermissionCategory {
            val permissionCategory: Permission.PermissionCategory
            permissionCategory = if (permissionName != null) {
                when (permissionName) {
                    "android.permission-group.CONTACTS" -> Permission.PermissionCategory.Contacts
                    "android.permission-group.PHONE" -> Permission.PermissionCategory.Phone
                    "android.permission-group.CAMERA" -> Permission.PermissionCategory.Camera
                    "android.permission-group.LOCATION" -> Permission.PermissionCategory.Location
                    "android.permission-group.STORAGE" -> Permission.PermissionCategory.Storage
                    "android.permission-group.MICROPHONE" -> Permission.PermissionCategory.Microphone
                    "Common" -> Permission.PermissionCategory.Common
                    else -> Permission.PermissionCategory.Other
                }
            } else {
                Permission.PermissionCategory.Other
            }
            return permissionCategory
        }

        /***
         * if activity string resource R.string context.resources.getString(R.string.hive_permission_ui_title);
         */
        fun getTitleStr(): String {
            var contentsStr = Resource.getString("hive_permission_ui_title")
            // A missing string gives the empty string instead of null.
            if (contentsStr == null) contentsStr = ""
            return contentsStr
        }

        /***
         * if activity string resource R.string context.resources.getString(R.string.hive_permission_ui_title);
         */
        fun getTitleStr(res: Resources): String {
            // Resolves the identifier by name in the application package, then reads the text from
            // the given Resources. If the name is not found, getIdentifier returns 0 and getString
            // throws Resources.NotFoundException.
            var contentsStr: String
            val resTextId = mContext.resources.getIdentifier(
                "hive_permission_ui_title",
                "string",
                mContext.packageName
            )
            contentsStr = res.getString(resTextId)
            return contentsStr
        }

        /***
         * if activity string resource R.string context.resources.getString(R.string.hive_permission_ui_title);
         *
         * @param index  0: title String  1: desc String
         * @return title & contents String
         */
        fun getContentsStr(groupName: String, index: Int): String {
            // Fetches both strings, then index picks one: 0 gives the title, 1 the description,
            // and any other index throws IndexOutOfBoundsException. A group with no branch,
            // CONTACTS among them, returns the empty string, and so does a missing resource.
            var contentsStr1 = ""
            var contentsStr2 = ""
            val stringList = ArrayList<String>()

            when (groupName) {
                "android.permission-group.PHONE" -> {
                    contentsStr1 = Resource.getString("hive_permission_phone_title") ?: ""
                    contentsStr2 = Resource.getString("hive_permission_phone_desc") ?: ""
                }
                "android.permission-group.CALENDAR" -> {
                    contentsStr1 = Resource.getString("hive_permission_calendar_title") ?: ""
                    contentsStr2 = Resource.getString("hive_permission_calendar_desc") ?: ""
                }
                "android.permission-group.CAMERA" -> {
                    contentsStr1 = Resource.getString("hive_permission_camera_title") ?: ""
                    contentsStr2 = Resource.getString("hive_permission_camera_desc") ?: ""
                }
                "android.permission-group.SENSORS" -> {
                    contentsStr1 = Resource.getString("hive_permission_sensors_title") ?: ""
                    contentsStr2 = Resource.getString("hive_permission_sensors_desc") ?: ""
                }
                "android.permission-group.LOCATION" -> {
                    contentsStr1 = Resource.getString("hive_permission_location_title") ?: ""
                    contentsStr2 = Resource.getString("hive_permission_location_desc") ?: ""
                }
                "android.permission-group.STORAGE" -> {
                    contentsStr1 = Resource.getString("hive_permission_storage_title") ?: ""
                    contentsStr2 = Resource.getString("hive_permission_storage_desc") ?: ""
                }
                "android.permission-group.MICROPHONE" -> {
                    contentsStr1 = Resource.getString("hive_permission_microphone_title") ?: ""
                    contentsStr2 = Resource.getString("hive_permission_microphone_desc") ?: ""
                }
                "android.permission-group.SMS" -> {
                    contentsStr1 = Resource.getString("hive_permission_sms_title") ?: ""
                    contentsStr2 = Resource.getString("hive_permission_sms_desc") ?: ""
                }
            }

            stringList.add(contentsStr1)
            stringList.add(contentsStr2)
            return stringList[index]
        }

        /***
         * if activity string resource R.string context.resources.getString(R.string.hive_permission_ui_title);
         *
         * @param index  0: title String  1: desc String
         * @return contents String
         */
        fun getContentsStr(res: Resources, groupName: String, index: Int): String {
            // Identifiers come from the application package and the text from res. Unlike the
            // overload above, a missing string does not become "": getIdentifier returns 0 and
            // getString throws Resources.NotFoundException. A group with no branch still returns
            // the empty string.
            var contentsStr1 = ""
            var contentsStr2 = ""
            var resTextId1: Int
            var resTextId2: Int

            val stringList = ArrayList<String>()

            when (groupName) {
                "android.permission-group.PHONE" -> {
                    resTextId1 = mContext.resources.getIdentifier(
                        "hive_permission_phone_title",
                        "string",
                        mContext.packageName
                    )
                    contentsStr1 = res.getString(resTextId1)
                    resTextId2 = mContext.resources.getIdentifier(
                        "hive_permission_phone_desc",
                        "string",
                        mContext.packageName
                    )
                    contentsStr2 = res.getString(resTextId2)
                }
                "android.permission-group.CALENDAR" -> {
                    resTextId1 = mContext.resources.getIdentifier(
                        "hive_permission_calendar_title",
                        "string",
                        mContext.packageName
                    )
                    contentsStr1 = res.getString(resTextId1)
                    resTextId2 = mContext.resources.getIdentifier(
                        "hive_permission_calendar_desc",
                        "string",
                        mContext.packageName
                    )
                    contentsStr2 = res.getString(resTextId2)
                }
                "android.permission-group.CAMERA" -> {
                    resTextId1 = mContext.resources.getIdentifier(
                        "hive_permission_camera_title",
                        "string",
                        mContext.packageName
                    )
                    contentsStr1 = res.getString(resTextId1)
                    resTextId2 = mContext.resources.getIdentifier(
                        "hive_permission_camera_desc",
                        "string",
                        mContext.packageName
                    )
                    contentsStr2 = res.getString(resTextId2)
                }
                "android.permission-group.SENSORS" -> {
                    resTextId1 = mContext.resources.getIdentifier(
                        "hive_permission_sensors_title",
                        "string",
                        mContext.packageName
                    )
                    contentsStr1 = res.getString(resTextId1)
                    resTextId2 = mContext.resources.getIdentifier(
                        "hive_permission_sensors_desc",
                        "string",
                        mContext.packageName
                    )
                    contentsStr2 = res.getString(resTextId2)
                }
                "android.permission-group.LOCATION" -> {
                    resTextId1 = mContext.resources.getIdentifier(
                        "hive_permission_location_title",
                        "string",
                        mContext.packageName
                    )
                    contentsStr1 = res.getString(resTextId1)
                    resTextId2 = mContext.resources.getIdentifier(
                        "hive_permission_location_desc",
                        "string",
                        mContext.packageName
                    )
                    contentsStr2 = res.getString(resTextId2)
                }
                "android.permission-group.STORAGE" -> {
                    resTextId1 = mContext.resources.getIdentifier(
                        "hive_permission_storage_title",
                        "string",
                        mContext.packageName
                    )
                    contentsStr1 = res.getString(resTextId1)
                    resTextId2 = mContext.resources.getIdentifier(
                        "hive_permission_storage_desc",
                        "string",
                        mContext.packageName
                    )
                    contentsStr2 = res.getString(resTextId2)
                }
                "android.permission-group.MICROPHONE" -> {
                    resTextId1 = mContext.resources.getIdentifier(
                        "hive_permission_microphone_title",
                        "string",
                        mContext.packageName
                    )
                    contentsStr1 = res.getString(resTextId1)
                    resTextId2 = mContext.resources.getIdentifier(
                        "hive_permission_microphone_desc",
                        "string",
                        mContext.packageName
                    )
                    contentsStr2 = res.getString(resTextId2)
                }
                "android.permission-group.SMS" -> {
                    resTextId1 = mContext.resources.getIdentifier(
                            "hive_permission_sms_title",
                            "string",
                            mContext.packageName
                    )
                    contentsStr1 = res.getString(resTextId1)
                    resTextId2 = mContext.resources.getIdentifier(
                            "hive_permission_sms_desc",
                            "string",
                            mContext.packageName
                    )
                    contentsStr2 = res.getString(resTextId2)
                }
            }

            stringList.add(contentsStr1)
            stringList.add(contentsStr2)
            // For example, (res, "android.permission-group.CAMERA", 1) returns the camera
            // description, and index 0 would return its title.
            return stringList[index]
        }

        /**
         * @param commonName Common
         * @param index 0: 타이틀, 1: 해당 권한 설명
         * @return permission string title or desc
         */
        fun getCommonContentsStr(commonName: String, index: Int): String {
            // Only "Common" yields text. Any other name returns the empty string for both indexes,
            // and a missing resource gives the empty string too.
            var contentsStr1 = ""
            var contentsStr2 = ""
            val stringList = ArrayList<String>()

            when (commonName) {
                "Common" -> {
                    contentsStr1 = Resource.getString("hive_permission_common_title") ?: ""
                    contentsStr2 = Resource.getString("hive_permission_common_desc") ?: ""
                }
            }
            stringList.add(contentsStr1)
            stringList.add(contentsStr2)
            return stringList[index]
        }

        /**
         * @param res context resources
         * @param commonName Common
         * @param index 0: 타이틀, 1: 해당 권한 설명
         * @return permission string title or desc
         */
        fun getCommonContentsStr(res: Resources, commonName: String, index: Int): String {
            var contentsStr1 = ""
            var contentsStr2 = ""
            val stringList = ArrayList<String>()

            when (commonName) {
                "Common" -> {
                    // Looked up through the view's own context, the activity, instead of mContext.
                    // A name that is not found gives 0, and getString then throws
                    // Resources.NotFoundException.
                    val resTextId1: Int = context.resources.getIdentifier(
                        "hive_permission_common_title",
                        "string",
                        context.packageName
                    )
                    contentsStr1 = res.getString(resTextId1)
                    val resTextId2: Int = context.resources.getIdentifier(
                        "hive_permission_common_desc",
                        "string",
                        context.packageName
                    )
                    contentsStr2 = res.getString(resTextId2)
                }
            }
            stringList.add(contentsStr1)
            stringList.add(contentsStr2)
            return stringList[index]
        }

        /**
         * Removes the inflated popup content from this layout. It does nothing while rootView is
         * still null, that is, when no listener was given and no configuration change has inflated
         * the layout.
         */
        fun release() {
            rootView?.removeAllViews()
        }

        /**
         * Treats the back key like the OK button: both go through finish to the listener.
         */
        fun onBackKeyDown() {
            finish()
        }
}
