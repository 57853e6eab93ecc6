package com.galvivo.auth

import android.app.Activity
import android.os.Bundle
import com.galvivo.permission.CheckPermission
import com.galvivo.permission.CheckPermissionLayoutV2

/**
 * Permission rationale screen started by CheckPermission (action CHECK_PERMISSION): it shows why
 * the app asks for its permissions; when the user closes it (OK or back) the check counts as done
 * and the permission flow goes on.
 */
class UserAgreeDialog : Activity() {

    private var permissionLayout: CheckPermissionLayoutV2? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Started with any other action, the activity closes at once, so only CheckPermission's
        // launch shows the screen.
        if (intent?.action != CheckPermission.CHECK_PERMISSION_ACTION) {
            finish()
            return
        }
        permissionLayout = CheckPermissionLayoutV2(this, object : CheckPermissionLayoutV2.OnFinishedListener {
            override fun onFinished() {
                // Marked checked before finishing and before the listener runs, so a listener that
                // checks again sees it done.
                CheckPermission.checked()
                finish()
                CheckPermission.getListener()?.onAuthCheckPermissionListener()
            }
        })
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The layout handles back once it exists. Without a layout the default back applies.
        permissionLayout?.onBackKeyDown() ?: super.onBackPressed()
    }

    override fun onDestroy() {
        // Released here because the activity can close through back as well as through onFinished.
        permissionLayout?.release()
        super.onDestroy()
    }
}
