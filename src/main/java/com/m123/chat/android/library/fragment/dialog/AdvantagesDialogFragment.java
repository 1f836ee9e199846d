/*
 * Shows a dialog listing purchasable advantage offers and, once a purchase result arrives, passes
 * it to the hosting MenuActivity and closes. newInstance stores an SKU in the arguments, and
 * onCreate reads it back and takes the shared Manager. onCreateView then sets up the views, the
 * handler, the offer list and the link clicks, in that order, because loadGridView hands the
 * handler to the adapter. Results come back as Messages on the main looper through WeakRefHandler,
 * which forwards them to updateView only while the fragment is still reachable.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.m123.chat.android.library.billing.BillingSkuDetails;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.AdvAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class AdvantagesDialogFragment extends DialogFragment {

    /**
     * Value of Message.arg1 that updateView treats as a finished purchase; a message with any
     * other arg1 is ignored.
     */
    private static final int MSG_UPDATE_PURCHASED = 100;

    /**
     * Survives view re-creation on the same instance: initHandler re-targets it instead of
     * replacing it, so the handler passed to the adapter keeps delivering.
     */
    private WeakRefHandler weakRefHandler;
    /**
     * SKU read from the SKU_PRODUCT argument; loadGridView lists its details after the
     * subscription entry.
     */
    private String skuProduct;

    private Manager manager;

    TextView textUnsubscribeLink;
    TextView textCGU;

    private RecyclerView recyclerViewAdv;

    /**
     * newInstance
     *
     * @return the AdvantagesDialogFragment object.
     */
    public static AdvantagesDialogFragment newInstance(String skuProduct) {
        // The SKU goes through the arguments Bundle so that it survives the system re-creating the
        // fragment; onCreate reads it back from there.
        AdvantagesDialogFragment advantagesDialogFragment = new AdvantagesDialogFragment();
        Bundle args = new Bundle();
        args.putString("SKU_PRODUCT", skuProduct);
        advantagesDialogFragment.setArguments(args);
        return advantagesDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are absent only when the fragment was built without newInstance; skuProduct
        // then stays null.
        if (getArguments() != null) {
            skuProduct = getArguments().getString("SKU_PRODUCT");
        }
        manager = ChatApplication.getInstance().getManager();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            // The no-title feature has to be requested before the dialog content is set, so it
            // happens before inflating. The null checks skip it when the fragment is not shown as
            // a dialog.
            if (getDialog() != null && getDialog().getWindow() != null)
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (NullPointerException e) {

        }

        View view = inflater.inflate(R.layout.frag_advantages, container);
        // initHandler must run before loadGridView, which passes getHandler() to the adapter; in
        // the reverse order the adapter would get null.
        initComponents(view);
        initHandler();
        loadGridView();
        onClickListener();
        return view;
    }

    /**
     * initComponents
     */
    private void initComponents(View view) {
        TextView textHeader = view.findViewById(R.id.textIntro);
        TextView textTerms = view.findViewById(R.id.textTerms);
        textUnsubscribeLink = view.findViewById(R.id.textUnsubscribeLink);
        textCGU = view.findViewById(R.id.textCGU);
        recyclerViewAdv = view.findViewById(R.id.recyclerViewAdv);

        // The intro string is a format pattern whose first placeholder receives the app name.
        textHeader.setText(String.format(ChatApplication.getInstance().getString(R.string.adv_intro), ChatApplication.getInstance().getString(R.string.app_name)));
        // These strings contain HTML markup, so Html.fromHtml turns them into styled text before
        // display.
        textTerms.setText(Html.fromHtml(getString(R.string.adv_terms)));
        textUnsubscribeLink.setText(Html.fromHtml(getString(R.string.adv_unsubscribeLink)));
        textCGU.setText(Html.fromHtml(getString(R.string.adv_CGU)));

        // The list only carries the views to ViewUtils.updateTypeFace and is cleared afterwards.
        ArrayList<TextView> listTypeView = new ArrayList<>(Arrays.asList(textHeader, textTerms, textUnsubscribeLink, textCGU));
        ViewUtils.updateTypeFace(listTypeView);
        listTypeView.clear();

    }

    /**
     * initHandler
     */
    private void initHandler() {
        // The first call creates the handler; a later call on the same instance points the
        // existing handler at this fragment.
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(this);
        } else {
            weakRefHandler.setTarget(this);
        }
    }

    private Handler getHandler() {
        return weakRefHandler;
    }

    private void updateView(Message msg) {
        if (msg != null) {
            // The purchase object is optional, and a null obj is passed on as null. The activity
            // is cast to MenuActivity, so the dialog must be hosted by one. dismiss runs even when
            // no activity is attached.
            if (msg.arg1 == MSG_UPDATE_PURCHASED) {
                if (getActivity() != null)
                    ((MenuActivity) getActivity()).updateAdvantagePurchased((msg.obj != null) ? (Purchase) msg.obj : null);
                dismiss();
            }
        }
    }

    private void loadGridView() {

        // Holds at most two entries: the subscription offer first, then the product named by
        // skuProduct.
        ArrayList<BillingSkuDetails> skuDetailsList = new ArrayList<>();
        String subscriptionId = ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID);
        // The subscription offer is shown only when no advantage is subscribed yet and its details
        // are loaded under the PP_SUBSCRIPTION_ID id. For example, with a subscription already
        // active, only the skuProduct entry remains.
        if (!manager.isAtLeastOneAdvantageSubscribed() && manager.getBillingSkusDetails() != null && manager.getBillingSkusDetails().containsKey(subscriptionId)) {
            skuDetailsList.add(manager.getBillingSkusDetails().get(subscriptionId));
        }
        // If the details map is not loaded yet, both checks fail and the list stays empty.
        if (manager.getBillingSkusDetails() != null && manager.getBillingSkusDetails().containsKey(skuProduct))
            skuDetailsList.add(manager.getBillingSkusDetails().get(skuProduct));

        // A one-column vertical grid lays the offers out as a plain vertical list.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1, LinearLayoutManager.VERTICAL, false);
        recyclerViewAdv.setLayoutManager(gridLayoutManager);

        if (recyclerViewAdv.getLayoutManager() != null)
            recyclerViewAdv.getLayoutManager().scrollToPosition(0);

        // The adapter gets the handler so that it can post the purchase result back to updateView.
        AdvAdapter advAdapter = new AdvAdapter(skuDetailsList, (MenuActivity) getActivity(), manager, getHandler());
        recyclerViewAdv.setAdapter(advAdapter);
    }

    private void onClickListener() {
        textUnsubscribeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help page language follows MobileUtils.getLanguage().
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.google.com/googleplay/answer/7018481?hl=" + MobileUtils.getLanguage()));
                startActivity(intent);
            }
        });

        textCGU.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The terms link may contain an {app_name} placeholder, which is replaced with the
                // app name; an empty string is left unchanged and parsed as is.
                String uri = getString(R.string.cgu_link);
                if (!TextUtils.isEmpty(uri))
                    uri = uri.replace("{app_name}", getString(R.string.app_name));
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(i);
            }
        });
    }

    /**
     * Static and holding only a weak reference, so a queued message does not keep a closed
     * fragment alive; messages arriving after it is collected are dropped.
     */
    private static class WeakRefHandler extends Handler {
        private WeakReference<AdvantagesDialogFragment> weakReference;

        private WeakRefHandler(AdvantagesDialogFragment advantagesDialogFragment) {
            // Bound to the main looper, so updateView touches views on the UI thread whichever
            // thread sends the message.
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(advantagesDialogFragment);
        }

        private void setTarget(AdvantagesDialogFragment advantagesDialogFragment) {
            // The old reference is cleared before it is replaced, so the previous target is no
            // longer reachable through this handler.
            weakReference.clear();
            weakReference = new WeakReference<>(advantagesDialogFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            AdvantagesDialogFragment fragment = weakReference.get();
            if (fragment != null) {
                fragment.updateView(msg);
            }
        }
    }

}
