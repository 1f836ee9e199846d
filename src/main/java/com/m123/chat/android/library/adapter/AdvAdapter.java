/*
 * Shows subscription products from a list of BillingSkuDetails as RecyclerView rows and sends a
 * tapped row to MenuActivity.purchaseSubscriptionProduct, passing along the Handler given to the
 * adapter. Each row holder keeps the activity, manager and handler so that its click listener can
 * decide on its own whether a purchase may start. The SKU equal to the PP_SUBSCRIPTION_ID string
 * is treated apart from the others. Its row shows an "or" label in place of the separator view,
 * and it cannot be bought once any simple advantage is subscribed. The other SKUs cannot be bought
 * while that subscription is active.
 */
package com.m123.chat.android.library.adapter;

import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.billing.BillingSkuDetails;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdvAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<BillingSkuDetails> recyclerViewItems;

    private MenuActivity activity;

    private Manager manager;
    public Handler handler;

    public AdvAdapter(List<BillingSkuDetails> recyclerViewItems, MenuActivity activity, Manager manager,Handler handler) {
        this.recyclerViewItems = recyclerViewItems;
        this.activity = activity;
        this.manager = manager;
        this.handler = handler;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_adv, parent, false);
        return new AdvViewHolder(v,activity,manager,handler);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the list is never indexed while it is null.
        return recyclerViewItems == null ? 0 : recyclerViewItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final AdvViewHolder advViewHolder = (AdvViewHolder) holder;

        // Binding fully rewrites the recycled holder for the item at this position, including its
        // click listener.
        advViewHolder.bindAdv(recyclerViewItems.get(position));
    }

    public static class AdvViewHolder extends RecyclerView.ViewHolder {

        LinearLayout  linearLayoutAdv;

        ImageView imageViewAdv;
        TextView textViewTitle;
        TextView textViewPrice;
        TextView textViewFreePeriod;
        TextView textViewDescription;
        TextView textViewOr;

        View viewAdv;

        Manager manager;

        MenuActivity activity;

        Handler handler;

        /**
         * The holder keeps its own references to the activity, manager and handler because
         * purchase decisions are made inside the holder.
         */
        AdvViewHolder(View v, MenuActivity activity, Manager manager,Handler handler) {
            super(v);

            this.activity = activity;
            this.manager = manager;
            this.handler = handler;
            bindViews(v);
        }

        private void bindViews(View v) {
            linearLayoutAdv = v.findViewById(R.id.linearLayoutAdv);
            imageViewAdv = v.findViewById(R.id.imageViewAdv);
            textViewTitle = v.findViewById(R.id.textViewTitle);
            textViewPrice = v.findViewById(R.id.textViewPrice);
            textViewFreePeriod = v.findViewById(R.id.textViewFreePeriod);
            textViewDescription = v.findViewById(R.id.textViewDescription);
            textViewOr = v.findViewById(R.id.textViewOr);
            viewAdv = v.findViewById(R.id.viewAdv);
            // If the typeface update throws, only a message is logged and the rows keep their
            // default font.
            try {
                ArrayList<TextView> listTextViews = new ArrayList<TextView>(
                        Arrays.asList(textViewTitle, textViewPrice, textViewFreePeriod, textViewDescription, textViewOr));
                ViewUtils.updateTypeFace(listTextViews);
                // Only the temporary list is emptied; the holder fields still point at their
                // views.
                listTextViews.clear();
            } catch (Exception e) {
                Log.i("AdvAdapter",
                        "Font asset not found in assets/fonts/");
            }
        }

        public void bindAdv(final BillingSkuDetails billingSkuDetails){

            imageViewAdv.setBackgroundResource(billingSkuDetails.getDrawableId());
            textViewTitle.setText(Html.fromHtml(billingSkuDetails.getTitle()));
            textViewTitle.setTextColor(ChatApplication.getInstance().getResources().getColor(billingSkuDetails.getTextColor()));
            textViewDescription.setText(Html.fromHtml(billingSkuDetails.getDescription()));

            // The local price and subscription period are joined with no separator; the result is
            // the price text and is also the second format argument for the free-trial text.
            String price = billingSkuDetails.getLocalPrice()+billingSkuDetails.getSubscriptionPeriod();
            String freePeriod = null;
            // The free-trial text is built only when the trial length is positive; otherwise
            // freePeriod stays null.
            if(billingSkuDetails.getFreeTrialPeriod()>0){
                freePeriod = String.format(activity.getResources().getString(R.string.price_freePeriod),billingSkuDetails.getFreeTrialPeriod(),price);
                textViewFreePeriod.setText(freePeriod);
                textViewFreePeriod.setVisibility(View.VISIBLE);
            }

            // For a subscribed SKU the price view shows the subscribed label, and both views are
            // disabled whether or not there is a trial.
            if (manager.isSubscribed(billingSkuDetails.getSku())) {
                textViewPrice.setVisibility(View.VISIBLE);
                textViewPrice.setText(ChatApplication.getInstance().getString(R.string.adv_subscribed));
                textViewPrice.setEnabled(false);
                textViewFreePeriod.setEnabled(false);
            }else{
                // With a trial, the price view is made INVISIBLE, which keeps its layout space,
                // while the trial text stays enabled.
                if(!TextUtils.isEmpty(freePeriod)) {
                    textViewPrice.setVisibility(View.INVISIBLE);
                    textViewFreePeriod.setEnabled(true);

                }else{
                    // Without a trial, the trial view is removed from the layout and the plain
                    // price is shown and enabled.
                    textViewFreePeriod.setVisibility(View.GONE);
                    textViewPrice.setVisibility(View.VISIBLE);
                    textViewPrice.setText(price);
                    textViewPrice.setEnabled(true);
                }
            }

            textViewPrice.setBackgroundResource(billingSkuDetails.getBackgDrawable());
            textViewFreePeriod.setBackgroundResource(billingSkuDetails.getBackgDrawable());

            // The SKU comparison ignores case here, as it does in purchase.
            if (billingSkuDetails.getSku().equalsIgnoreCase(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID))){
                textViewOr.setVisibility(View.VISIBLE);
                viewAdv.setVisibility(View.GONE);
            }else{
                textViewOr.setVisibility(View.GONE);
                viewAdv.setVisibility(View.VISIBLE);
            }

            linearLayoutAdv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    purchase(billingSkuDetails);
                }
            });
        }

        private void purchase(final BillingSkuDetails billingSkuDetails) {
            // SKUs other than the PP_SUBSCRIPTION_ID one are refused with an alert while that
            // subscription is active.
            if(!billingSkuDetails.getSku().equalsIgnoreCase(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID))) {

                if (manager.isSubscribed(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID))) {
                    ViewUtils.alert(ChatApplication.getInstance().getString(R.string.adv_alreadyInPP));
                }else {
                    activity.purchaseSubscriptionProduct(billingSkuDetails, handler);
                }

            }else{
                // The "all subscribed" case is checked first so that it gets its own alert; any
                // other partial subscription gets the second alert, and only with none subscribed
                // does the purchase start.
                if (manager.isAllSimpleAdvantagesSubscribed()){
                    ViewUtils.alert(ChatApplication.getInstance().getString(R.string.allAdv_subscribed));
                }else if(manager.isAtLeastOneSimpleAdvantageSubscribed()){
                    ViewUtils.alert(ChatApplication.getInstance().getString(R.string.advInPP_alreadySubscribed));
                }else{
                    activity.purchaseSubscriptionProduct(billingSkuDetails, handler);
                }
            }
        }
    }
}
