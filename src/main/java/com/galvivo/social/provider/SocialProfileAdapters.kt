/*
 * Converts Facebook and Google profiles into the provider layer's SocialV4FacebookProfile and
 * SocialV4GoogleProfile. Each adapter is a stateless function object, so it can be passed wherever
 * a mapping function is expected, as in profiles.map(SocialGoogleProfileAdapter).
 */
package com.galvivo.social.provider

import com.galvivo.SocialFacebook
import com.galvivo.social.SocialGoogleImpl
import com.galvivo.social.provider.SocialV4ProviderAdapter.SocialV4FacebookProfile
import com.galvivo.social.provider.SocialV4ProviderAdapter.SocialV4GoogleProfile

/** A Facebook user as the providers' profile. */
object SocialFacebookProfileAdapter : (SocialFacebook.ProfileFacebook) -> SocialV4FacebookProfile {
    override fun invoke(profile: SocialFacebook.ProfileFacebook) =
        SocialV4FacebookProfile(profile.uid, profile.email, profile.username, profile.profileImageUrl)
}

/** A Google player as the providers' profile. */
object SocialGoogleProfileAdapter : (SocialGoogleImpl.ProfileGoogle) -> SocialV4GoogleProfile {
    /**
     * The Play Games player id goes into the first field, the user id.
     */
    override fun invoke(profile: SocialGoogleImpl.ProfileGoogle) =
        SocialV4GoogleProfile(profile.userId, profile.email, profile.displayName, profile.profileImageUrl)
}
