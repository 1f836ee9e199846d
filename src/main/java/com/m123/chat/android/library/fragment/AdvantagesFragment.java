/*
 * Shows the user's purchasable advantages inside MenuActivity as a one-column list built from the
 * manager's billing SKU details, plus texts and links about terms and unsubscribing. onCreateView
 * finds the views and sets up the handler. onResume runs after it and builds a fresh layout
 * manager and adapter each time from the current SKU map. The adapter is given a main-thread
 * handler, and a message with arg1 100 reaching that handler makes updateView report the purchase
 * to the activity and redraw the list.
 */
package com.m123.chat.android.library.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.AdvAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.NavigationUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class AdvantagesFragment extends Fragment {

    TextView textCGU, textUnsubscribeLink;

    private Manager manager;
    /**
     * Replaced on every resume; updateView redraws whichever adapter is current.
     */
    private AdvAdapter advAdpater;
    /**
     * Kept across view recreation; initHandler retargets it instead of creating a new one.
     */
    private WeakRefHandler weakRefHandler;

    /**
     * Set in initComponents, so onResume relies on onCreateView having run first.
     */
    private RecyclerView recyclerViewAdv;

    /**
     * Constructor
     */
    public static AdvantagesFragment newInstance() {
        return new AdvantagesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = ChatApplication.getInstance().getManager();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void onResume() {
        super.onResume();

        // Re-read so the SKU list below comes from the manager the application currently holds.
        manager = ChatApplication.getInstance().getManager();

        if (getActivity() != null) {
            AnalyticsUtils.trackScreenView(((MenuActivity) getActivity()).getFirebaseAnalytics(),
                    "Advantages", getClass().getSimpleName());
            getActivity().setTitle(NavigationUtils.getBoldAndUpperCaseScreenTitle(ChatApplication.getInstance().getString(R.string.myAdvantagesMenu)));

            ((MenuActivity) getActivity()).isRatingDialogReady();
            ((MenuActivity) getActivity()).manageBannerAdVisibility();
            ((MenuActivity) getActivity()).displayInterstitial();
        }

        // Single-column vertical grid with no reverse layout; the list is
        // scrolled back to the top on each resume.
        final GridLayoutManager gridLayoutManagerAdv = new GridLayoutManager(getActivity(), 1, RecyclerView.VERTICAL, false);
        recyclerViewAdv.setLayoutManager(gridLayoutManagerAdv);
        if (recyclerViewAdv.getLayoutManager() != null) {
            recyclerViewAdv.getLayoutManager().scrollToPosition(0);
        }

        // Collects the map's values in its iteration order, one row per SKU; a null map gives an
        // empty list.
        final ArrayList list = new ArrayList();
        if (manager.getBillingSkusDetails() != null) {
            for (Object entry : manager.getBillingSkusDetails().entrySet()) {
                list.add(((Map.Entry) entry).getValue());
            }
        }
        // Passing getHandler() gives the adapter a way to post messages that reach updateView on
        // this fragment.
        advAdpater = new AdvAdapter(list, (MenuActivity) getActivity(), manager, getHandler());
        recyclerViewAdv.setAdapter(advAdpater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.frag_advantages, container, false);

        setHasOptionsMenu(true);

        initComponents(root);
        // Must run before onResume, which hands getHandler() to the new adapter.
        initHandler();

        onClickListener();

        return root;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (getActivity() != null)
            ((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, false);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Init component
     */
    private void initComponents(ViewGroup root) {

        TextView textIntro = root.findViewById(R.id.textIntro);
        TextView textTerms = root.findViewById(R.id.textTerms);
        textUnsubscribeLink = root.findViewById(R.id.textUnsubscribeLink);
        textCGU = root.findViewById(R.id.textCGU);
        recyclerViewAdv = root.findViewById(R.id.recyclerViewAdv);

        // adv_intro is a format string whose placeholder takes the app name.
        textIntro.setText(String.format(ChatApplication.getInstance().getString(R.string.adv_intro), ChatApplication.getInstance().getString(R.string.app_name)));
        textTerms.setText(Html.fromHtml(getString(R.string.adv_terms)));
        textUnsubscribeLink.setText(Html.fromHtml(getString(R.string.adv_unsubscribeLink)));
        textCGU.setText(Html.fromHtml(getString(R.string.adv_CGU)));

        final ArrayList<TextView> textViews = new ArrayList<TextView>(Arrays.asList(textIntro, textTerms,
                textUnsubscribeLink, textCGU));
        ViewUtils.updateTypeFace(textViews);
        textViews.clear();
    }

    /**
     * Init Handler
     */
    private void initHandler() {

        // When the fragment recreates its view, it keeps the same handler and only points it at
        // this instance.
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(this);
        } else {
            weakRefHandler.setTarget(this);
        }
    }

    /**
     * Update view
     *
     * @param msg {@link Message}
     */
    private void updateView(Message msg) {
        // Only arg1 100 is handled; other messages are ignored. When obj is present it is cast to
        // Purchase, and a null obj is passed on as null.
        if (msg != null && msg.arg1 == 100) {
            if (getActivity() != null) {
                ((MenuActivity) getActivity()).updateAdvantagePurchased(msg.obj != null ?
                        (Purchase) msg.obj : null);
            }
            // Runs whether or not the activity is attached, using the adapter set on the last
            // resume.
            advAdpater.notifyDataSetChanged();
        }
    }

    /**
     * onClickListener
     */
    private void onClickListener() {

        textUnsubscribeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The help page language follows the language from MobileUtils, appended as the hl
                // query value.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.google.com/googleplay/answer/7018481?hl=" + MobileUtils.getLanguage()));
                startActivity(browserIntent);
            }
        });

        textCGU.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String link = getString(R.string.cgu_link);

                // The placeholder is only replaced when the link is non-empty.
                if (!TextUtils.isEmpty(link))
                    link = link.replace("{app_name}", getString(R.string.app_name));

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(browserIntent);
            }
        });
    }

    private Handler getHandler() {
        return weakRefHandler;
    }

    /**
     * Static, so it holds no implicit reference to the fragment. The weak reference lets the
     * fragment be collected while messages are still queued.
     */
    private static class WeakRefHandler extends Handler {
        private WeakReference<AdvantagesFragment> weakReference;

        private WeakRefHandler(AdvantagesFragment fragment) {
            // Bound to the main looper, so handleMessage and updateView run on the UI thread
            // whichever thread sends the message.
            super(Looper.getMainLooper());
            weakReference = new WeakReference<AdvantagesFragment>(fragment);
        }

        private void setTarget(AdvantagesFragment fragment) {
            // The old reference is cleared before being replaced, so it no longer returns the
            // earlier fragment.
            weakReference.clear();
            weakReference = new WeakReference<AdvantagesFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            AdvantagesFragment fragment = weakReference.get();
            // Messages that arrive after the fragment has been collected are dropped.
            if (fragment != null) {
                fragment.updateView(msg);
            }
        }
    }

}
