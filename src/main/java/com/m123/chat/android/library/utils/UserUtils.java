/*
 * Helpers on users. They read the profile id out of a persistent id, trim pseudos for display, and
 * fill a RoundedImageView with the profile picture or, when there is none, an avatar chosen by
 * sex.
 */
package com.m123.chat.android.library.utils;

import android.text.TextUtils;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.view.PictureLoader;
import com.m123.chat.android.library.view.RoundedImageView;

/**
 * User utils.
 * A persistent id is "P" followed by the profile id for a profile (VIP user), or "L" followed by
 * the volatile id for a user only known by the live.
 */
public class UserUtils {

    /** Prefix of the persistent id of a profile. */
    private static final String PROFILE_PREFIX = "P";

    /**
     * Get the profile id encoded in a persistent id
     * @return the profile id, 0 when the persistent id is not the one of a profile
     */
    public static int getProfileId(String persistentId) {
        int profileId = 0;
        // Only ids starting with "P" are parsed; e.g. "L55" gives 0 without parsing.
        if (!TextUtils.isEmpty(persistentId) && persistentId.startsWith(PROFILE_PREFIX)) {
            try {
                // "P123" gives 123. "P" or "Pabc" fail to parse and give 0, while "P-5" gives -5
                // because parseInt accepts a sign.
                profileId = Integer.parseInt(persistentId.substring(PROFILE_PREFIX.length()));
            } catch (NumberFormatException e) {
                profileId = 0;
            }
        }
        return profileId;
    }

    /**
     * Get the pseudo as displayed to the user
     * @return the trimmed pseudo, an empty string when there is none
     */
    public static String getPseudoToDisplay(String pseudo) {
        return (pseudo != null) ? pseudo.trim() : "";
    }

    /**
     * Display the profile picture of the user, or the avatar when there is none
     */
    public static void updateProfilePictureImageView(User user, int size, PictureLoader pictureLoader, RoundedImageView imageView) {
        // user and imageView must not be null; a null loader also falls back to the avatar.
        if (user.getContent() != null && !TextUtils.isEmpty(user.getContent().getExternalUrl()) && pictureLoader != null) {
            pictureLoader.displayPicture(user.getContent().getExternalUrl(), size, size, imageView);
        } else {
            updateProfileWithAvatarImageView(user, imageView);
        }
    }

    /**
     * Display the avatar matching the sex of the user (0 = man, 1 = woman)
     */
    public static void updateProfileWithAvatarImageView(User user, RoundedImageView imageView) {
        // A null sex, or any value other than 1, shows the man avatar.
        boolean isWoman = user.getSex() != null && user.getSex() == 1;
        imageView.setImageResource(isWoman ? R.drawable.avatar_woman : R.drawable.avatar_man);
    }
}
