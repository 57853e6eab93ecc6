/*
 * Keeps profiles in memory keyed by uid, with a second map from vid to uid for lookup by vid.
 * Profiles without a non-blank uid are skipped, and a later profile with the same uid or vid
 * replaces the earlier entry.
 */
package com.galvivo.social

import com.galvivo.SocialHive
import java.util.concurrent.ConcurrentHashMap

internal object HiveUserCache {
    private val uidToProfile: ConcurrentHashMap<String, SocialHive.ProfileHive> by lazy { ConcurrentHashMap<String, SocialHive.ProfileHive>() }
    private val vidToUid: ConcurrentHashMap<String, String> by lazy { ConcurrentHashMap<String, String>() }

    fun getAllUsers(): Array<SocialHive.ProfileHive> {
        return uidToProfile.values.toTypedArray()
    }

    fun addProfile(profile: SocialHive.ProfileHive?) {
        val uid = profile?.uid?.takeIf { it.isNotBlank() } ?: return
        uidToProfile.put(uid, profile)
        // A missing or blank vid still leaves the profile stored by uid, but it cannot then be
        // found through getProfileByVID.
        val vid = profile.vid?.takeIf { it.isNotBlank() } ?: return
        vidToUid.put(vid, uid)
    }

    fun addProfiles(profileList: List<SocialHive.ProfileHive>) {
        profileList.forEach {
            addProfile(it)
        }
    }

    fun getProfileByVID(vid: String): SocialHive.ProfileHive? {
        return vidToUid[vid]?.let { uidToProfile[it] }
    }
}
