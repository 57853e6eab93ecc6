package com.galvivo.permission

import android.content.res.Resources
import com.prilerex.hivecore.Configuration.HIVELanguage
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.ResultAPI
import java.util.Locale

/**
 * The texts of the SDK's permission notice (CheckPermissionLayoutV2) for the permissions that the
 * app requests, for an app that shows its own notice. Once the app has asked for them,
 * CheckPermission leaves the SDK's notice out.
 */
object PermissionImpl {
    private var calledRequestPermissionViewData = false

    fun hasCalledRequestPermissionViewData(): Boolean = calledRequestPermissionViewData

    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        // Set on every call, before the texts are built. CheckPermission reads this flag to leave
        // the SDK's own notice out.
        calledRequestPermissionViewData = true
        val activity = HiveActivity.getRecentActivity()
        // These texts follow the recent activity's current locale.
        listener.onPermissionViewData(ResultAPI(), permissionViewData(activity.resources))
    }

    /** The texts in [language]. */
    fun getPermissionViewData(language: HIVELanguage): Permission.PermissionViewData {
        val activity = HiveActivity.getRecentActivity()
        // A copy of the configuration is changed, so the activity's own resources keep their
        // locale.
        val config = android.content.res.Configuration(activity.resources.configuration)
        config.setLocale(Locale.forLanguageTag(language.value))
        return permissionViewData(activity.createConfigurationContext(config).resources)
    }

    private fun permissionViewData(res: Resources): Permission.PermissionViewData {
        // The layout is used only for its lists and lookups; the texts are read from res, so they
        // take res's locale.
        val layout = CheckPermissionLayoutV2(HiveActivity.getRecentActivity())
        // As on the notice, a group without texts (contacts) is left out.
        val permissions = layout.permissionList.filter { layout.getContentsStr(res, it, 0).isNotBlank() }.map {
            Permission.PermissionViewUnitData(layout.getContentsStr(res, it, 0), layout.getContentsStr(res, it, 1), it, layout.getPermissionViewCategory(it))
        }
        // Common entries are not filtered, so they are kept even when their texts are blank.
        val commons = layout.commonList.map {
            Permission.PermissionViewUnitData(layout.getCommonContentsStr(res, it, 0), layout.getCommonContentsStr(res, it, 1), it, layout.getPermissionViewCategory(it))
        }
        return Permission.PermissionViewData(layout.getTitleStr(res), ArrayList(permissions), ArrayList(commons))
    }
}
