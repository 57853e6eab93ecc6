/*
 * Shows a maintenance popup built from either a v1 or v4 auth maintenance description, and turns
 * the user's choice into an action once the popup is dismissed. Each constructor may first record
 * a blacklist dialog type and an HTML message, then calls a setup method that configures an
 * AuthMaintenancePopupDialog.Builder. The button callbacks act on nothing directly: they only
 * store the chosen action and url in the shared fields. The dismiss listener reads those fields
 * and hands them to executeButtonAction, which maps v4 actions onto v1 ones and then opens a URL,
 * resets auth memory and notifies the listener, or finishes the app.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.startActivityCatching
import com.galvivo.Auth
import com.galvivo.Auth.AuthMaintenanceActionType
import com.galvivo.Auth.AuthMaintenanceInfo
import com.galvivo.AuthV4.AuthV4MaintenanceActionType
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl.AuthMaintenanceInfoInternal
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Impl.AuthV4MaintenanceInfoInternal
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.dialog.HivePopupDialog.HivePopupDialogParams

internal class MaintenanceDialog {

    /**
     * The public v1 and v4 info types carry no HTML message or dialog type, so dialogs built
     * through these two constructors keep the DEFAULT type and the plain message.
     */
    constructor(
        activity: Activity,
        authMaintenanceInfo: AuthMaintenanceInfo,
        listener: OnDismissListener
    ) {
        setMaintenanceDialogAuthV1(activity, authMaintenanceInfo, listener)
    }

    constructor(
        activity: Activity,
        authV4MaintenanceInfo: AuthV4MaintenanceInfo,
        listener: OnDismissListener
    ) {
        setMaintenanceDialogAuthV4(activity, authV4MaintenanceInfo, listener)
    }

    constructor(
        activity: Activity,
        authMaintenanceInfoInternal: AuthMaintenanceInfoInternal,
        listener: OnDismissListener
    ) {
        // htmlMessage and dialogType must be assigned before the setup call, because the builder
        // reads them while it is being configured; a non-blacklist type leaves dialogType at
        // DEFAULT.
        htmlMessage = authMaintenanceInfoInternal.htmlMessage
        authMaintenanceInfoInternal.dialogType?.let {
            if (it == AuthMaintenanceInfoInternal.AuthMaintenanceDialogType.BLACKLIST)
                dialogType = HivePopupDialogParams.NativeDialogType.BLACKLIST
        }
        setMaintenanceDialogAuthV1(activity, authMaintenanceInfoInternal, listener)
    }

    constructor(
        activity: Activity,
        authV4MaintenanceInfoInternal: AuthV4MaintenanceInfoInternal,
        listener: OnDismissListener
    ) {
        htmlMessage = authV4MaintenanceInfoInternal.htmlMessage
        authV4MaintenanceInfoInternal.dialogType?.let {
            if (it == AuthV4MaintenanceInfoInternal.AuthV4MaintenanceDialogType.BLACKLIST)
                dialogType = HivePopupDialogParams.NativeDialogType.BLACKLIST
        }
        setMaintenanceDialogAuthV4(activity, authV4MaintenanceInfoInternal, listener)
    }

    /**
     * The property initializers below run before any secondary constructor body even though they
     * are declared later, so the values set in the constructors are not reset. Every constructor
     * ends by assigning this field through a setup method.
     */
    private lateinit var maintenanceDialog: AuthMaintenancePopupDialog
    /**
     * Holds the pending action for the v1 path. Button callbacks, cancel and timeout overwrite it,
     * and the dismiss listener reads its final value; actionV4 plays the same role for the v4
     * path.
     */
    private var actionV1 = AuthMaintenanceActionType.DONE
    private var actionV4 = AuthV4MaintenanceActionType.DONE
    /**
     * Shared by both paths; it starts as the info's url and is replaced by a button's url or by
     * the customer link when such a button is pressed.
     */
    private var url: String? = null
    private var dialogType: HivePopupDialogParams.NativeDialogType = HivePopupDialogParams.NativeDialogType.DEFAULT
    private var htmlMessage: String? = null

    /**
     * DONE is reported through the inherited onDismiss; exit-like actions come through
     * onDismissWithButtonAction, and only when exit events are enabled.
     */
    interface OnDismissListener : DialogInterface.OnDismissListener {
        fun onDismissWithButtonAction(
            dialog: DialogInterface?,
            buttonAction: AuthMaintenanceActionType
        )
    }

    private fun setMaintenanceDialogAuthV1(
        activity: Activity,
        info: AuthMaintenanceInfo,
        listener: OnDismissListener
    ) {
        // A null action falls back to DONE. Buttons with empty callbacks leave this value
        // untouched, so pressing them dismisses with the info's own action.
        actionV1 = info.action ?: AuthMaintenanceActionType.DONE
        url = info.url

        val builder = AuthMaintenancePopupDialog.Builder(activity).apply {
            setTitle(info.title)
            setMessage(info.message)
            setTimer(info.remainingTime)
            // The HTML message replaces the plain message only in blacklist mode, and only when it
            // is not blank.
            if (dialogType == HivePopupDialogParams.NativeDialogType.BLACKLIST) {
                setDialogType(dialogType)
                if (!htmlMessage.isNullOrBlank())
                    htmlMessage?.let { setMessage(it) }
            }

            // 고객센터 버튼이 설정되어 있다면 최우선 적용
            if (info.customerButton.isNotBlank() && info.customerLink.isNotBlank()) {
                setSubButton(info.customerButton) {
                    actionV1 = AuthMaintenanceActionType.OPEN_URL
                    url = info.customerLink
                }

                setMainButton(info.button) {}
            }
            // 고객센터 버튼이 없을 경우 index에 따라 버튼 위치 설정.
            // 0부터 시작하는 recommend_button의 index를 기본버튼(즉, info.button)의 위치와 같다고 보고,
            // 1 ~ 3 으로 버튼이 세팅안된 index 0, 1, 2에 따라 버튼의 위치를 조절한다.
            else if (!info.exButtons.isNullOrEmpty()) {
                // Null entries are dropped first, so positions shift: for example [null, a]
                // becomes [a], a one-element list, and a is shown as the main button. For two
                // entries, index 0 becomes the sub button and index 1 the main button; for three,
                // index 0 becomes the close button when its action is DONE, index 1 the sub button
                // and index 2 the main button.
                info.exButtons!!.filterNotNull().let {
                    // index 0.
                    if (it.isNotEmpty()) {
                        // The DONE check comes first, so a first entry whose action is DONE always
                        // becomes the close button, whatever the list size.
                        when {
                            // 기본 버튼을 Done 으로 설정.
                            it[0].action == AuthMaintenanceActionType.DONE -> {
                                setCloseButton(it[0].button) { _ ->
                                    actionV1 = it[0].action ?: AuthMaintenanceActionType.DONE
                                    url = it[0].url
                                }
                            }
                            it.size == 2 -> {
                                setSubButton(it[0].button) { _ ->
                                    actionV1 = it[0].action ?: AuthMaintenanceActionType.DONE
                                    url = it[0].url
                                }
                            }
                            it.size == 1 -> {
                                setMainButton(it[0].button) { _ ->
                                    actionV1 = it[0].action ?: AuthMaintenanceActionType.DONE
                                    url = it[0].url
                                }
                            }
                        }
                    }

                    // index 1
                    if (it.size >= 2) {
                        if (it.size == 3) {
                            setSubButton(it[1].button) { _ ->
                                actionV1 = it[1].action ?: AuthMaintenanceActionType.DONE
                                url = it[1].url
                            }
                        } else {
                            setMainButton(it[1].button) { _ ->
                                actionV1 = it[1].action ?: AuthMaintenanceActionType.DONE
                                url = it[1].url
                            }
                        }
                    }

                    // index 2
                    if (it.size == 3) {
                        setMainButton(it[2].button) { _ ->
                            actionV1 = it[2].action ?: AuthMaintenanceActionType.DONE
                            url = it[2].url
                        }
                    }
                }
            } else {
                // With no customer pair and no extra buttons, one button is shown: a close button
                // when the action is DONE, otherwise a main button. Either way its callback is
                // empty, so the dismiss uses info.action.
                when (info.action) {
                    AuthMaintenanceActionType.DONE -> setCloseButton(info.button) { }
                    else -> setMainButton(info.button) { }
                }
            }
            // On cancel, the pending action is raised to the highest-valued action among the extra
            // buttons, with EXIT as the floor. For example, if actionV1 is DONE and its value is
            // below EXIT's, cancelling turns it into EXIT or into any extra-button action whose
            // value is higher still.
            setCancelListener {
                LoggerImpl.d("maintenanceDialog", "=== onCancel ===")

                var higherActionType = AuthMaintenanceActionType.EXIT

                // Null entries and null actions are skipped here, matching the null filtering used
                // for the button layout.
                info.exButtons?.let {
                    for (btn in it) {
                        btn?.action?.let { action ->
                            if (higherActionType.value < action.value)
                                higherActionType = action
                        }
                    }
                }

                if(actionV1.value < higherActionType.value) {
                    actionV1 = higherActionType
                }
            }

            setDissmissListener {
                LoggerImpl.d("maintenanceDialog", "=== onDismiss ===")
                // An expired countdown overrides whatever button was pressed, so the listener
                // receives TIMEOVER.
                if (timer == AuthMaintenancePopupDialog.REMAINING_TIME_OVER)
                    actionV1 = AuthMaintenanceActionType.TIMEOVER

                executeButtonAction(activity, actionV1, url, listener)
            }
        }
        maintenanceDialog = builder.create()
    }

    private fun setMaintenanceDialogAuthV4(
        activity: Activity,
        info: AuthV4MaintenanceInfo,
        listener: OnDismissListener
    ) {
        actionV4 = info.action
        url = info.url

        val builder = AuthMaintenancePopupDialog.Builder(activity)
        // When both dates are present, the message is prefixed with the range and a blank line,
        // for example "start - end", an empty line, then the message text. If either date is
        // blank, only the message is shown.
        val buffer = StringBuffer()

        if (info.startDate.isNotBlank() && info.endDate.isNotBlank()) {
            buffer.append(info.startDate).append(" - ").append(info.endDate)
                .append("\n\n").append(info.message)
        } else {
            buffer.append(info.message)
        }

        builder.apply {
            setTitle(info.title)
            setMessage(buffer.toString())
            setTimer(info.remainingTime)
            // In blacklist mode a non-blank HTML message replaces the whole composed text,
            // including the date prefix.
            if (dialogType == HivePopupDialogParams.NativeDialogType.BLACKLIST) {
                setDialogType(dialogType)
                if (!htmlMessage.isNullOrBlank())
                    htmlMessage?.let { setMessage(it) }
            }

            // 고객센터 버튼이 설정되어 있다면 최우선 적용
            if (info.customerButton.isNotBlank() && info.customerLink.isNotBlank()) {
                setSubButton(info.customerButton) {
                    actionV4 = AuthV4MaintenanceActionType.OPEN_URL
                    url = info.customerLink
                }

                setMainButton(info.button) {}
            }
            // 고객센터 버튼이 없을 경우 index에 따라 버튼 위치 설정.
            // 0부터 시작하는 recommend_button의 index를 기본버튼(즉, info.button)의 위치와 같다고 보고,
            // 1 ~ 3 으로 버튼이 세팅안된 index 0, 1, 2에 따라 버튼의 위치를 조절한다.
            else if (!info.exButtons.isNullOrEmpty()) {
                // Unlike the v1 path, there is no null filtering here. The list elements and their
                // actions are used as they are, and positions follow the same rules as in v1.
                info.exButtons!!.let {
                    // index 0
                    if (it.isNotEmpty()) {
                        when {
                            it[0].action == AuthV4MaintenanceActionType.DONE -> {
                                setCloseButton(it[0].button) { _ ->
                                    actionV4 = it[0].action
                                    url = it[0].url
                                }
                            }
                            it.size == 2 -> {
                                setSubButton(it[0].button) { _ ->
                                    actionV4 = it[0].action
                                    url = it[0].url
                                }
                            }
                            it.size == 1 -> {
                                setMainButton(it[0].button) { _ ->
                                    actionV4 = it[0].action
                                    url = it[0].url
                                }
                            }
                        }
                    }

                    // index 1
                    if (it.size >= 2) {
                        if (it.size == 3) {
                            setSubButton(it[1].button) { _ ->
                                actionV4 = it[1].action
                                url = it[1].url
                            }
                        } else {
                            setMainButton(it[1].button) { _ ->
                                actionV4 = it[1].action
                                url = it[1].url
                            }
                        }
                    }

                    // index 2
                    if (it.size == 3) {
                        setMainButton(it[2].button) { _ ->
                            actionV4 = it[2].action
                            url = it[2].url
                        }
                    }
                }
            } else {
                when (info.action) {
                    AuthV4MaintenanceActionType.DONE -> setCloseButton(info.button) { }
                    else -> setMainButton(info.button) { }
                }
            }

            // Same escalation as in v1, applied to AuthV4MaintenanceActionType values.
            setCancelListener {
                LoggerImpl.d("maintenanceDialog", "=== onCancel ===")

                var higherActionType = AuthV4MaintenanceActionType.EXIT

                info.exButtons?.let {
                    for (btn in it) {
                        btn.action?.let { action ->
                            if (higherActionType.value < action.value)
                                higherActionType = action
                        }
                    }
                }

                if(actionV4.value < higherActionType.value) {
                    actionV4 = higherActionType
                }
            }
            setDissmissListener {
                LoggerImpl.d("maintenanceDialog", "=== onDismiss ===")

                if (timer == AuthMaintenancePopupDialog.REMAINING_TIME_OVER)
                    actionV4 = AuthV4MaintenanceActionType.TIMEOVER

                executeButtonAction(activity, actionV4, url, listener)
            }
        }
        maintenanceDialog = builder.create()
    }

    fun show() {
        // Posting to the main looper lets callers on any thread ask for the popup, because the
        // dialog itself is shown on the UI thread.
        Handler(Looper.getMainLooper()).post {
            maintenanceDialog.show()
        }
    }

    fun dismiss() {
        // The guard makes dismiss a no-op if setup never assigned the dialog.
        if (::maintenanceDialog.isInitialized)
            maintenanceDialog.dismiss()
    }

    /**
     * Each handled v4 action is mapped to the v1 action of the same name and processed by the v1
     * overload. Any other v4 value falls into the empty branch, so nothing happens and the
     * listener is not called.
     */
    private fun executeButtonAction(activity: Activity, actionType: AuthV4MaintenanceActionType, url: String?, listener: OnDismissListener?) {
        when (actionType) {
            AuthV4MaintenanceActionType.UNDEFINED -> executeButtonAction(
                activity,
                AuthMaintenanceActionType.UNDEFINED,
                url,
                listener
            )
            AuthV4MaintenanceActionType.TIMEOVER -> executeButtonAction(
                activity,
                AuthMaintenanceActionType.TIMEOVER,
                url,
                listener
            )
            AuthV4MaintenanceActionType.OPEN_URL -> executeButtonAction(
                activity,
                AuthMaintenanceActionType.OPEN_URL,
                url,
                listener
            )
            AuthV4MaintenanceActionType.EXIT -> executeButtonAction(
                activity,
                AuthMaintenanceActionType.EXIT,
                url,
                listener
            )
            AuthV4MaintenanceActionType.DONE -> executeButtonAction(
                activity,
                AuthMaintenanceActionType.DONE,
                url,
                listener
            )
            else -> {}
        }
    }

    private fun executeButtonAction(activity: Activity, actionType: AuthMaintenanceActionType, url: String?, listener: OnDismissListener?) {
        LoggerImpl.w(Auth.TAG, "[MaintenanceDialog] executeButtonAction - actionType : $actionType")

        when (actionType) {
            AuthMaintenanceActionType.TIMEOVER -> {
                // A timeout does nothing unless exit events are enabled and a listener exists;
                // unlike EXIT, it never finishes the app.
                if(ConfigurationImpl.exitEventEnabled && listener != null) {
                    // Both auth implementations are reset before notifying, so the listener sees
                    // the cleared state.
                    AuthImpl.memoryReset()
                    AuthV4Impl.memoryReset()

                    listener.onDismissWithButtonAction(
                        maintenanceDialog,
                        actionType
                    )
                }
            }
            AuthMaintenanceActionType.OPEN_URL -> {
                // A null or blank url skips the browser launch, but the exit or notify step below
                // still runs.
                if (url != null && url.isNotBlank()) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                        // The view intent is started as a new task, and the call is given an empty
                        // block for the failure case.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    activity.startActivityCatching(intent) { }
                }

                // Without exit events or a listener, opening the URL is followed by finishing the
                // app.
                if(ConfigurationImpl.exitEventEnabled && listener != null) {
                    AuthImpl.memoryReset()
                    AuthV4Impl.memoryReset()

                    listener.onDismissWithButtonAction(
                        maintenanceDialog,
                        actionType
                    )
                }
                else {
                    Android.finish()
                }
            }
            AuthMaintenanceActionType.EXIT -> {
                if(ConfigurationImpl.exitEventEnabled && listener != null) {
                    AuthImpl.memoryReset()
                    AuthV4Impl.memoryReset()

                    listener.onDismissWithButtonAction(
                        maintenanceDialog,
                        actionType
                    )
                }
                else {
                    Android.finish()
                }
            }
            AuthMaintenanceActionType.DONE -> {
                // DONE only reports a plain dismiss through onDismiss. It does not reset memory
                // and never finishes the app.
                if(listener != null) {
                    listener.onDismiss(maintenanceDialog)
                }
            }
            else -> {
                // wrong case.  exit
                if(ConfigurationImpl.exitEventEnabled && listener != null) {
                    // Unknown actions, such as UNDEFINED, are handled like EXIT. The listener is
                    // told EXIT rather than the original action.
                    AuthImpl.memoryReset()
                    AuthV4Impl.memoryReset()

                    listener.onDismissWithButtonAction(
                        maintenanceDialog,
                        AuthMaintenanceActionType.EXIT
                    )
                }
                else {
                    Android.finish()
                }
            }
        }
    }
}
