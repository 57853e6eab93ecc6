/*
 * A non-cancelable dialog shows the conflicting provider's type value and asks whether to switch
 * players. Both buttons go through dismiss(Boolean), which closes the window and hands the answer
 * to the listener; ConflictDialogCallback then switches or resolves.
 */
package com.galvivo.authv4.helper

import android.app.Activity
import android.app.Dialog
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.galvivo.AuthV4
import com.galvivo.ui.R

/**
 * Asks whether to switch to the player that the provider account belongs to ("yes") or to keep
 * the current player ("no"). Each dialog answers its listener once.
 */
class AuthV4HelperConflictDialog(
    activity: Activity,
    providerType: AuthV4.ProviderType,
    private val listener: ConflictDialogListener
) : Dialog(activity) {

    interface ConflictDialogListener {
        fun onConflictDialogResult(switchAccount: Boolean)
    }

    /**
     * Ensures the listener hears only one answer, even if both buttons are tapped quickly.
     */
    private var answered = false

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.hive_authv4_helper_conflict_dialog)
        // Back and outside touches cannot close the dialog. Those would go through the plain
        // dismiss(), never reach the listener, and leave the flow without an answer.
        setCancelable(false)
        findViewById<TextView>(R.id.hive_authv4helper_dialog_message).text =
            "${context.getString(R.string.hive_authv4helper_dialog_conflictmsg1)} (${providerType.value})\n" +
                context.getString(R.string.hive_authv4helper_dialog_conflictmsg2)
        findViewById<TextView>(R.id.hive_authv4helper_dialog_warning).setText(R.string.hive_authv4helper_dialog_warningmsg)
        findViewById<Button>(R.id.hive_authv4helper_dialog_yes).setOnClickListener { dismiss(true) }
        findViewById<Button>(R.id.hive_authv4helper_dialog_no).setOnClickListener { dismiss(false) }
    }

    fun dismiss(switchAccount: Boolean) {
        // The window closes on every call, even a repeated one, but only the first call goes on to
        // notify the listener.
        if (isShowing) dismiss()
        if (answered) return
        answered = true
        listener.onConflictDialogResult(switchAccount)
    }
}
