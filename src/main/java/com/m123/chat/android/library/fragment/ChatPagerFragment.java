/*
 * Pages through a list of conversations with ViewPager2 and keeps the Manager's current dialog and
 * every child ChatFragment in step with the page shown. The dialogs and the start position come
 * from the arguments. onCreateView sets the adapter, listens for page selections and moves to the
 * start page, and every selection passes through updateVisiblePage. Each new page reads
 * getVisiblePosition when it is created, and updateVisiblePage pushes later changes to the pages
 * that already exist. Destroying the view clears the current dialog.
 */
package com.m123.chat.android.library.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AnalyticsUtils;

import java.util.ArrayList;

/**
 * Pages through conversations, one {@link ChatFragment} a page. The visible page's dialog is the
 * manager's current dialog, which the send handlers write to.
 */
public class ChatPagerFragment extends Fragment {

    /**
     * Null when the fragment has no arguments; the adapter then reports no pages, and
     * updateVisiblePage sets no current dialog.
     */
    private ArrayList<Dialog> dialogs;

    /**
     * The page shown first, then the visible page.
     */
    private int visiblePosition;

    private ViewPager2 pager;

    private Manager manager;

    /**
     * newInstance
     *
     * @param dialogs      the dialogs to page through
     * @param position     the page shown first
     * @param rootFragment the screen the pager was opened from (6: new messages)
     * @param type         the kind of pager ("CHAT")
     * @return the ChatPagerFragment object.
     */
    public static ChatPagerFragment newInstance(ArrayList<Dialog> dialogs, int position, int rootFragment, String type) {
        ChatPagerFragment chatPagerFragment = new ChatPagerFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("DIALOGS", dialogs);
        args.putInt("POSITION", position);
        chatPagerFragment.setArguments(args);
        return chatPagerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            dialogs = getArguments().getParcelableArrayList("DIALOGS");
            visiblePosition = getArguments().getInt("POSITION");
        }
        manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_pager, container, false);

        pager = view.findViewById(R.id.pagerChat);
        pager.setAdapter(new ChatPagerAdapter(this));
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updateVisiblePage(position);
            }
        });
        // With false the pager jumps to the start page without the scroll animation.
        pager.setCurrentItem(visiblePosition, false);
        // The first page raises no selection when it is already the pager's item.
        updateVisiblePage(visiblePosition);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            // The screen is tracked and the title set on every resume, including a return from
            // another screen.
            AnalyticsUtils.trackScreenView(((MenuActivity) getActivity()).getFirebaseAnalytics(), "Chat", getClass().getSimpleName());
            getActivity().setTitle(Html.fromHtml(ChatApplication.getInstance().getString(R.string.chatFragmentTitle)));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // No conversation is open any more, so its new messages count as unread again.
        manager.setCurrentDialog(null);
    }

    /**
     * Makes the dialog at this position the current one and tells every page which one is shown,
     * so that only the shown page marks messages as read.
     *
     * @param position the visible page
     */
    private void updateVisiblePage(int position) {
        visiblePosition = position;
        // A position past the end of the list leaves the current dialog unchanged.
        if (dialogs != null && position < dialogs.size()) {
            manager.setCurrentDialog(dialogs.get(position));
        }
        // Only pages that already exist get the new position here; pages created later read it
        // through getVisiblePosition in their onCreate.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof ChatFragment) {
                ((ChatFragment) fragment).updateVisibleDialogPosition(position);
            }
        }
    }

    /**
     * @return the position of the page shown
     */
    public int getVisiblePosition() {
        // Read by each ChatFragment in its onCreate, so a page created while swiping starts with
        // the right visible position.
        return visiblePosition;
    }

    /**
     * One ChatFragment a dialog. Built with this fragment, so the pages are its children.
     */
    public class ChatPagerAdapter extends FragmentStateAdapter {

        public ChatPagerAdapter(Fragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // ViewPager2 asks only for positions below getItemCount, so dialogs is non-null
            // whenever this runs.
            return ChatFragment.newInstance(dialogs.get(position), position);
        }

        @Override
        public int getItemCount() {
            return dialogs != null ? dialogs.size() : 0;
        }
    }
}
