/*
 * Shows one album content as a page of the album viewer. create packs the content into the
 * fragment arguments, onCreate reads it back, and onCreateView hands it to PictureUtils along with
 * the page's picture view and play-icon view.
 */
package com.m123.chat.android.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.view.PictureLoader;

/**
 * One page of the album viewer: a single album content.
 */
public class AlbumFragment extends Fragment {

    /**
     * Read from the arguments in onCreate. It stays null when no arguments were set, and is passed
     * to PictureUtils as it is.
     */
    private Content content;

    /**
     * create
     *
     * @param content the content shown on this page
     * @return the AlbumFragment object.
     */
    public static AlbumFragment create(Content content) {
        AlbumFragment albumFragment = new AlbumFragment();
        Bundle args = new Bundle();
        // Kept in the arguments rather than only in a field, so the system can rebuild the page
        // with the same content when it recreates the fragment.
        args.putParcelable("CONTENT", content);
        albumFragment.setArguments(args);
        return albumFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            content = getArguments().getParcelable("CONTENT");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is match_parent in both directions, as ViewPager2 requires of its pages.
        View view = inflater.inflate(R.layout.fragment_album, container, false);

        ImageView imageViewAlbumContent = view.findViewById(R.id.imageViewAlbumContent);
        ImageView imageViewAlbumContentPlay = view.findViewById(R.id.imageViewAlbumContentPlay);

        // Loaded at the 450x450 size that the album viewer releases when it closes.
        PictureUtils.displayContent(PictureLoader.getInstance(getActivity()), content, 450, 450, imageViewAlbumContent, imageViewAlbumContentPlay);

        return view;
    }
}
