package com.galvivo.authv4.helper

import android.app.Activity
import com.galvivo.AuthV4
import com.galvivo.AuthV4.Helper.AuthV4HelperListener
import com.galvivo.ProviderGoogle
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.helper.AuthV4HelperImpl.AuthV4HelperResolveMode
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

/*
 * The steps of the AuthV4.Helper flows: each one receives the result of an AuthV4Impl call (or of
 * a provider) and hands it on to the next step or to the game's helper listener.
 */

/** Auto sign-in of Helper.signIn: the result is the sign-in result. */
internal class SignInCallback : AuthV4.AuthV4SignInListener {
    override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
        AuthV4HelperImpl.signInResult(result, playerInfo)
    }
}

/** Sign-in page of an explicit login. */
internal class ExplicitLoginCallback : AuthV4.AuthV4SignInListener {
    override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
        AuthV4HelperImpl.signInResult(result, playerInfo)
    }
}

/** Implicit Google login of a first start: a failure falls back to the explicit login. */
internal class InternalImplifiedLoginCallback : AuthV4.AuthV4SignInListener {
    override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
        // A failure is not passed on from here, because explicitLogin takes over and the result of
        // that login is the one reported.
        if (result.isSuccess) {
            AuthV4HelperImpl.signInResult(result, playerInfo)
        } else {
            AuthV4HelperImpl.explicitLogin()
        }
    }
}

/** Conflict selection UI: a chosen player ends the conflict. */
internal class ShowConflictCallback(private val listener: AuthV4HelperListener) : AuthV4.AuthV4SignInListener {
    override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
        // A failed selection leaves the stored conflict in place.
        if (result.isSuccess) AuthV4HelperImpl.cleanUpConflictInfo()
        listener.onAuthV4Helper(result, playerInfo)
    }
}

/** Switch to the conflicting player: on success the conflict is over. */
internal class InternalSwitchAccountCallback(private val listener: AuthV4HelperListener) : AuthV4.AuthV4SignInListener {
    override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
        if (result.isSuccess) AuthV4HelperImpl.cleanUpConflictInfo()
        listener.onAuthV4Helper(result, playerInfo)
    }
}

/**
 * The sign-out result is passed on without any player info.
 */
internal class InternalSignOutCallback(private val listener: AuthV4HelperListener) : AuthV4.AuthV4SignOutListener {
    override fun onAuthV4SignOut(result: ResultAPI) {
        listener.onAuthV4Helper(result)
    }
}

/** Helper.signOut: a signed-out player has no conflict left. */
internal class SignOutCallback(private val listener: AuthV4HelperListener) : AuthV4HelperListener {
    override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
        if (result.isSuccess) AuthV4HelperImpl.cleanUpConflictInfo()
        listener.onAuthV4Helper(result, playerInfo)
    }
}

/**
 * Deleting the player clears the conflict only on success, and the listener gets no player info.
 */
internal class PlayerDeleteCallback(private val listener: AuthV4HelperListener) : AuthV4.AuthV4SignOutListener {
    override fun onAuthV4SignOut(result: ResultAPI) {
        if (result.isSuccess) AuthV4HelperImpl.cleanUpConflictInfo()
        listener.onAuthV4Helper(result)
    }
}

/**
 * The player as AuthV4Impl holds it after the disconnect is reported, on success and on failure
 * alike.
 */
internal class DisconnectCallback(private val listener: AuthV4HelperListener) : AuthV4.AuthV4DisconnectListener {
    override fun onAuthV4Disconnect(result: ResultAPI) {
        listener.onAuthV4Helper(result, AuthV4Impl.playerInfo)
    }
}

/**
 * The conflict is cleared even when resolving fails, whereas the switch and selection callbacks
 * clear it only on success.
 */
internal class InternalResolveConflictCallback(private val listener: AuthV4HelperListener) : AuthV4.AuthV4ResolveConflictListener {
    override fun onAuthV4ResolveConflict(result: ResultAPI) {
        AuthV4HelperImpl.cleanUpConflictInfo()
        listener.onAuthV4Helper(result, AuthV4Impl.playerInfo)
    }
}

/** Helper.connect: the result goes to the stored connect listener. */
internal class ConnectCallback : AuthV4HelperListener {
    override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
        AuthV4HelperImpl.connectResult(result, playerInfo)
    }
}

/**
 * Result of AuthV4Impl.connect. A provider account that belongs to another player is kept as the
 * conflict; with the plug-in UI the caller decides, otherwise the conflict dialog does.
 */
internal class InternalConnectCallback(
    private val listener: AuthV4HelperListener,
    private val playerInfo: AuthV4.PlayerInfo?,
    private val providerType: AuthV4.ProviderType,
    private val usePluginUI: Boolean
) : AuthV4.AuthV4ConnectListener {
    override fun onAuthV4Connect(result: ResultAPI, conflictPlayer: AuthV4.PlayerInfo) {
        // The conflict is stored before the listener or the dialog runs, so either one sees it
        // already recorded.
        if (result.errorCode == ResultAPI.CONFLICT_PLAYER) {
            AuthV4HelperImpl.conflictPlayerInfo = conflictPlayer
            AuthV4HelperImpl.conflictProviderType = providerType
            if (usePluginUI) {
                listener.onAuthV4Helper(result, conflictPlayer)
            } else {
                AuthV4HelperImpl.handleHiveConflict(conflictPlayer, AuthV4HelperResolveMode.SELECT, result, listener)
            }
        } else {
            // On success the listener gets the player as AuthV4Impl now holds it, and on failure
            // the player it was built with.
            listener.onAuthV4Helper(result, if (result.isSuccess) AuthV4Impl.playerInfo else playerInfo)
        }
    }
}

/**
 * Compares the account the provider has on the device with the one linked to the player. Another
 * account is connected to the player, which the server answers with a conflict when that account
 * belongs to another player.
 */
internal class CheckProviderCallback(
    private val providerInfo: AuthV4.ProviderInfo,
    private val playerInfo: AuthV4.PlayerInfo,
    private val providerType: AuthV4.ProviderType,
    private val listener: AuthV4HelperListener
) : AuthV4.AuthV4CheckProviderListener {
    override fun onDeviceProviderInfo(result: ResultAPI, providerInfo: AuthV4.ProviderInfo) {
        val deviceUserId = providerInfo.providerUserId
        // this.providerInfo is the linked account and the parameter of the same name is the
        // device's account. A blank device id or the same id needs no connect and is reported as a
        // default ResultAPI().
        when {
            result.isFailure -> listener.onAuthV4Helper(result, playerInfo)
            deviceUserId.isBlank() || deviceUserId == this.providerInfo.providerUserId -> listener.onAuthV4Helper(ResultAPI(), playerInfo)
            else -> AuthV4HelperImpl.internalConnect(providerType, true, listener)
        }
    }
}

/** Result of a sync: a conflict is handled as the resolve mode says. */
internal class SyncAccountCallback(
    private val useCustomUI: Boolean,
    private val listener: AuthV4HelperListener,
    private val resolveMode: AuthV4HelperResolveMode
) : AuthV4HelperListener {
    override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
        if (result.errorCode == ResultAPI.CONFLICT_PLAYER) {
            // Without a custom UI the conflict always goes to the selection dialog, whatever
            // resolveMode was asked for.
            AuthV4HelperImpl.handleHiveConflict(playerInfo, if (useCustomUI) resolveMode else AuthV4HelperResolveMode.SELECT, result, listener)
        } else {
            listener.onAuthV4Helper(result, playerInfo)
        }
    }
}

internal class HandleHiveConflictCallback(private val listener: AuthV4HelperListener) : AuthV4HelperListener {
    override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
        listener.onAuthV4Helper(result, playerInfo)
    }
}

internal class HandleHiveSwitchCallback(private val listener: AuthV4HelperListener) : AuthV4HelperListener {
    override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
        // Falls back to the current player when the switch reports none.
        listener.onAuthV4Helper(result, playerInfo ?: AuthV4Impl.playerInfo)
    }
}

/** The Google account check before an achievements or leaderboards screen. */
internal class GoogleAccountListener(private val listener: AuthV4HelperListener) : AuthV4HelperListener {
    override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
        listener.onAuthV4Helper(result, playerInfo)
    }
}

internal class ShowAchievementsCallback(private val listener: AuthV4HelperListener) : AuthV4HelperListener {
    override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
        // The Google screen opens only after the account check succeeded; a failed check is passed
        // on unchanged.
        if (result.isSuccess) {
            ProviderGoogle.showAchievements(object : ProviderGoogle.GoogleAchievementsListener {
                override fun onAchievementsResult(resultAPI: ResultAPI?) {
                    // A null result from the screen is reported as a default ResultAPI().
                    listener.onAuthV4Helper(resultAPI ?: ResultAPI(), playerInfo)
                }
            })
        } else {
            listener.onAuthV4Helper(result, playerInfo)
        }
    }
}

internal class ShowLeaderboardCallback(private val listener: AuthV4HelperListener) : AuthV4HelperListener {
    override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
        if (result.isSuccess) {
            ProviderGoogle.showLeaderboards(object : ProviderGoogle.GoogleLeaderboardsListener {
                override fun onLeaderboardsResult(resultAPI: ResultAPI?) {
                    listener.onAuthV4Helper(resultAPI ?: ResultAPI(), playerInfo)
                }
            })
        } else {
            listener.onAuthV4Helper(result, playerInfo)
        }
    }
}

/** Google logged in again: the linked account is synced, a conflict goes to the dialog. */
internal class GoogleLoginCallback(
    private val googleAccountListener: GoogleAccountListener,
    private val listener: AuthV4HelperListener
) : AuthV4ProviderAdapter.ProviderLoginListener {
    override fun onProviderLoginListener(result: ResultAPI) {
        if (result.isSuccess) {
            // The sync goes to googleAccountListener. With SELECT, a conflict goes to the dialog
            // unless the achievement custom UI is in use.
            AuthV4HelperImpl.syncAccount(AuthV4.ProviderType.GOOGLE, AuthV4HelperImpl.useAchievementCustomUI(), AuthV4HelperResolveMode.SELECT, googleAccountListener)
        } else {
            listener.onAuthV4Helper(result, AuthV4Impl.playerInfo)
        }
    }
}

/** Google logged in for a player without a Google link: the account is connected. */
internal class GoogleLoginFallbackCallback(
    private val googleAccountListener: GoogleAccountListener,
    private val listener: AuthV4HelperListener
) : AuthV4ProviderAdapter.ProviderLoginListener {
    override fun onProviderLoginListener(result: ResultAPI) {
        if (result.isSuccess) {
            AuthV4HelperImpl.internalConnect(AuthV4.ProviderType.GOOGLE, AuthV4HelperImpl.useAchievementCustomUI(), googleAccountListener)
        } else {
            listener.onAuthV4Helper(result, AuthV4Impl.playerInfo)
        }
    }
}

/**
 * A null result is reported as a default ResultAPI() together with the current player. The three
 * achievement callbacks below do the same.
 */
internal class LeaderboardsSubmitScoreCallback(private val listener: AuthV4HelperListener) : ProviderGoogle.GoogleLeaderboardsListener {
    override fun onLeaderboardsResult(resultAPI: ResultAPI?) {
        listener.onAuthV4Helper(resultAPI ?: ResultAPI(), AuthV4Impl.playerInfo)
    }
}

internal class AchievementsRevealCallback(private val listener: AuthV4HelperListener) : ProviderGoogle.GoogleAchievementsListener {
    override fun onAchievementsResult(resultAPI: ResultAPI?) {
        listener.onAuthV4Helper(resultAPI ?: ResultAPI(), AuthV4Impl.playerInfo)
    }
}

internal class AchievementsUnlockCallback(private val listener: AuthV4HelperListener) : ProviderGoogle.GoogleAchievementsListener {
    override fun onAchievementsResult(resultAPI: ResultAPI?) {
        listener.onAuthV4Helper(resultAPI ?: ResultAPI(), AuthV4Impl.playerInfo)
    }
}

internal class AchievementsIncrementCallback(private val listener: AuthV4HelperListener) : ProviderGoogle.GoogleAchievementsListener {
    override fun onAchievementsResult(resultAPI: ResultAPI?) {
        listener.onAuthV4Helper(resultAPI ?: ResultAPI(), AuthV4Impl.playerInfo)
    }
}

/**
 * Answer of the conflict dialog: switch to the conflicting player, or keep the current one. The
 * dialog's activity is closed either way.
 */
internal class ConflictDialogCallback(
    private val activity: Activity,
    private val listener: AuthV4HelperListener
) : AuthV4HelperConflictDialog.ConflictDialogListener {
    override fun onConflictDialogResult(switchAccount: Boolean) {
        if (switchAccount) {
            AuthV4HelperImpl.switchAccount(listener)
        } else {
            AuthV4HelperImpl.resolveConflict(listener)
        }
        // The activity is finished as soon as the switch or resolve call has been made, not when
        // that call answers. The isFinishing check avoids a second finish.
        if (!activity.isFinishing) activity.finish()
    }
}
