/*
 * Shows a swipeable viewer over a list of album contents, with dot indicators and a button to
 * report abuse about another user. newInstance packs the user, the list, the start position and
 * the origin into arguments. onCreate restores them, and onCreateView then builds the dots, the
 * handler and the ViewPager2, in that order. The report button first asks MenuActivity for a
 * reCAPTCHA check and passes it the handler. When MSG_VERIFIED_RECAPTCHA comes back, updateView
 * opens ReportAbuseDialogFragment for either the user or the page on screen, depending on
 * originContent, and the list's loaded images are released when the view is destroyed.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.AlbumFragment;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AlbumDialogFragment extends DialogFragment {

    /**
     * arg1 value that updateView acts on after verification; any other value is ignored.
     */
    private static final int MSG_VERIFIED_RECAPTCHA = 999018;

    /**
     * Index of the page on screen. It starts from POSITION, changes on each page selection and
     * picks the item to report.
     */
    private int currentPosition;
    private Button buttonAbuse;
    private LinearLayout linearLayoutDot;

    private ViewPager2 pager;

    /**
     * One indicator view per item; stays null when the list holds a single item.
     */
    private ArrayList<View> dotViews;


    private ArrayList<Content> contentAlbums;

    private User user;

    private Manager manager;

    /**
     * Chooses what a report covers: 1 reports the user without content, 2 reports the current
     * item, and any other value opens no report.
     */
    private int originContent = 0;

    private WeakRefHandler weakRefHandler;

    /**
     * newInstance
     *
     * @return the AlbumDialogFragment object.
     */
    public static AlbumDialogFragment newInstance(User user, ArrayList<Content> contentAlbums, int position, int originContent) {
        AlbumDialogFragment albumDialogFragment = new AlbumDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("USER", user);
        // The whole list is passed as Parcelables, so it is restored as a new list in onCreate
        // rather than shared with the caller's list.
        args.putParcelableArrayList("LIST_ALBUM", contentAlbums);
        args.putInt("POSITION", position);
        args.putInt("ORIGIN_CONTENT", originContent);
        albumDialogFragment.setArguments(args);
        return albumDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            user = getArguments().getParcelable("USER");
            contentAlbums = getArguments().getParcelableArrayList("LIST_ALBUM");
            // getInt returns 0 for a missing key, so a missing position opens the first page and a
            // missing origin opens no report.
            currentPosition = getArguments().getInt("POSITION");
            originContent = getArguments().getInt("ORIGIN_CONTENT");
        }
        manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            if (getDialog() != null && getDialog().getWindow() != null)
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (NullPointerException e) {

        }

        View view = inflater.inflate(R.layout.dialog_fragment_album, container);
        initComponents(view);
        initHandler();
        initViewPager();
        onClickListener();
        return view;
    }

    /**
     * initComponents
     */
    private void initComponents(View view) {

        LinearLayout linearLayoutRoot = view.findViewById(R.id.linearLayoutRoot);
        linearLayoutDot = view.findViewById(R.id.linearLayoutDot);
        pager = view.findViewById(R.id.pager);
        buttonAbuse = view.findViewById(R.id.buttonAbuse);
        // Hidden when the album belongs to the current user, as decided by User.equals, so users
        // cannot report their own content.
        buttonAbuse.setVisibility((user.equals(manager.getUser())) ? View.GONE : View.VISIBLE);
        // With a single item the dots are hidden and dotViews stays null, which onPageSelected
        // checks for.
        if (contentAlbums.size() == 1) {
            linearLayoutDot.setVisibility(View.GONE);
        } else {
            initLayoutDot();
        }
        linearLayoutRoot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * initHandler
     */
    private void initHandler() {
        if (weakRefHandler == null)
            weakRefHandler = new WeakRefHandler(this);
        else
            weakRefHandler.setTarget(this);
    }


    private void initViewPager() {

        // Built with this fragment, so the page fragments live in its child fragment manager and
        // follow its lifecycle.
        AlbumPagerAdapter adapter = new AlbumPagerAdapter(this);
        pager.setAdapter(adapter);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Only the new page's dot gets the selected drawable; every other dot is reset to
                // normal.
                currentPosition = position;
                if (dotViews != null && dotViews.size() > 0) {
                    for (int i = 0; i < dotViews.size(); i++) {
                        dotViews.get(i).setBackgroundResource((i == position) ? R.drawable.pageindicator_selected : R.drawable.pageindicator_normal);
                    }
                }
            }
        });

        // The callback is registered before this jump, so it sees the change of page.
        pager.setCurrentItem(currentPosition);
    }

    private void onClickListener() {
        buttonAbuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler passed here is how the verification result reaches updateView; the
                // remaining arguments are forwarded unchanged.
                if (getActivity() != null)
                    ((MenuActivity) getActivity()).recaptchaVerification(buttonAbuse, weakRefHandler, false, true, false, null, null);
            }
        });
    }

    private void initLayoutDot() {
        dotViews = new ArrayList<>();
        for (int i = 0; i < contentAlbums.size(); i++) {
            View view = new View(getActivity());
            // Dots are 10 and gaps 5 times the density in pixels, but the density is cast to int
            // before multiplying. Density 2.0 gives 20 px dots and 10 px gaps, while 1.5 gives 10
            // px dots, not 15.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams((int) MobileUtils.getScreenDensity() * 10, (int) MobileUtils.getScreenDensity() * 10);
            // Only dots after the first get a left margin, so the spacing falls between dots.
            if (i > 0)
                param.setMargins((int) MobileUtils.getScreenDensity() * 5, 0, 0, 0);
            view.setLayoutParams(param);
            // The first dot starts selected; the page callback in initViewPager moves the
            // highlight.
            view.setBackgroundResource((i == 0) ? R.drawable.pageindicator_selected : R.drawable.pageindicator_normal);
            linearLayoutDot.addView(view);
            dotViews.add(view);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the images loaded for this list, with the same 450 and 450 arguments that
        // AlbumContentSelectDialogFragment uses.
        PictureUtils.removeContents(PictureLoader.getInstance(getActivity()), contentAlbums, 450, 450);
    }

    private void updateView(Message msg) {
        if (msg != null) {
            switch (msg.arg1) {
                case MSG_VERIFIED_RECAPTCHA:
                    if (originContent == 1) {
                        // With origin 1, the report is about the user and carries no content.
                        DialogFragment reportAbuseFragment = ReportAbuseDialogFragment.newInstance(user, null);
                        if (getActivity() != null) {
                            try {
                                // Any exception from show is caught, and the report then simply
                                // does not open.
                                reportAbuseFragment.show(getActivity().getSupportFragmentManager(), "fragment_reportabuse_profile");
                            } catch (Exception e) {

                            }
                        }
                    } else if (originContent == 2) {
                        if (getActivity() != null) {
                            try {
                                FragmentManager fm = getActivity().getSupportFragmentManager();
                                // With origin 2, the report carries the item on screen, taken at
                                // currentPosition.
                                DialogFragment reportAbuseFragment = ReportAbuseDialogFragment.newInstance(user, contentAlbums.get(currentPosition));
                                reportAbuseFragment.show(fm, "fragment_reportabuse_media");
                            } catch (Exception e) {

                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Weak reference so that a verification result arriving late does not keep a closed viewer
     * alive; such a result is dropped.
     */
    private static class WeakRefHandler extends Handler {
        private WeakReference<AlbumDialogFragment> weakReference;

        private WeakRefHandler(AlbumDialogFragment albumDialogFragment) {
            // Main looper, so the report dialog is shown from the UI thread.
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(albumDialogFragment);
        }

        private void setTarget(AlbumDialogFragment albumDialogFragment) {
            // The old reference is cleared before it is replaced, so only the current fragment
            // receives results.
            weakReference.clear();
            weakReference = new WeakReference<>(albumDialogFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            AlbumDialogFragment fragment = weakReference.get();
            if (fragment != null) {
                fragment.updateView(msg);
            }
        }
    }

    /**
     * An inner class so that it can read contentAlbums directly; each page is an AlbumFragment
     * built from one item.
     */
    public class AlbumPagerAdapter extends FragmentStateAdapter {

        public AlbumPagerAdapter(Fragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return AlbumFragment.create(contentAlbums.get(position));
        }

        @Override
        public int getItemCount() {
            // A null list yields no pages.
            return contentAlbums != null ? contentAlbums.size() : 0;
        }
    }

}
