/*
 * Bridges Content beans and the PictureLoader. It removes album pictures from the cache, shows a
 * content in an image view with a play sign for sound, and pre-loads the pictures of dialog
 * partners. Null loaders or lists make the methods do nothing, and contents without a URL are
 * skipped.
 */
package com.m123.chat.android.library.utils;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.view.PictureLoader;

import java.util.List;

/**
 * Picture utils
 */
public class PictureUtils {

    /** The type of a sound content. */
    private static final int CONTENT_TYPE_SOUND = 2;

    /**
     * Remove the pictures of contents, loaded at this size, from the cache
     */
    public static void removeContents(PictureLoader pictureLoader, List<Content> contents, int width, int height) {
        if (pictureLoader != null && contents != null) {
            for (Content content : contents) {
                // Null items and empty URLs are skipped, so the list may contain gaps.
                if (content != null && !TextUtils.isEmpty(content.getExternalUrl())) {
                    pictureLoader.removeAlbumPicture(content.getExternalUrl(), width, height);
                }
            }
        }
    }

    /**
     * Display a content: its picture, or the play sign for a sound
     */
    public static void displayContent(PictureLoader pictureLoader, Content content, int width, int height, ImageView imageView, ImageView imageViewPlay) {
        // A null type counts as not a sound; the content itself must not be null.
        boolean isSound = content.getType() != null && content.getType() == CONTENT_TYPE_SOUND;
        if (imageViewPlay != null) {
            imageViewPlay.setVisibility(isSound ? View.VISIBLE : View.GONE);
        }
        // A sound, a missing loader or a missing URL all clear the view, so it never keeps a
        // picture shown earlier.
        if (!isSound && pictureLoader != null && !TextUtils.isEmpty(content.getExternalUrl())) {
            pictureLoader.displayAlbumPicture(content.getExternalUrl(), width, height, imageView);
        } else {
            imageView.setImageDrawable(null);
        }
    }

    /**
     * Load in the cache the profile pictures of the other users of the dialogs
     * @param objects dialogs, native ads or null
     */
    public static void preLoadProfilePicture(PictureLoader pictureLoader, List<Object> objects, int size) {
        if (pictureLoader == null || objects == null) {
            return;
        }
        for (Object object : objects) {
            // Other objects, such as native ads or nulls, fail the instanceof check and are
            // skipped.
            if (object instanceof Dialog) {
                Dialog dialog = (Dialog) object;
                if (dialog.getOtherUser() != null && dialog.getOtherUser().getContent() != null
                        && !TextUtils.isEmpty(dialog.getOtherUser().getContent().getExternalUrl())) {
                    // Pictures are loaded square, size by size.
                    pictureLoader.preLoadPicture(dialog.getOtherUser().getContent().getExternalUrl(), size, size);
                }
            }
        }
    }
}
