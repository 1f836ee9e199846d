/*
 * Drives the Advantages screen after a saved sign-in: four offer rows with a monthly price, a
 * purchase configured on BillingClient before the tap, and the server recording the token and the
 * banner ad being hidden. A pending purchase changes nothing. Profiles whose rtdnStates mark every
 * SKU show all rows subscribed and answer taps with conflict toasts. An rtdnStates value of 5
 * brings up an on-hold dialog after sign-in. The row helpers lay out the RecyclerView each time so
 * its holders exist.
 */
package com.m123.chat.android.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MainActivity;
import com.m123.chat.android.library.activity.MenuActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The Advantages screen, buying through the billing stand-in, its conflict rules; the on-hold dialog. */
public class AdvantagesTest extends SavedSignInTestBase {

    /** Rows in the order of the screen. */
    private static final int PP = 0, TM = 1, VOICE = 2, NA = 3;
    /**
     * Twelve copies of a ten-character piece, giving a 120-character purchase token that the
     * server must store whole.
     */
    private static final String TOKEN = String.join("", Collections.nCopies(12, "token-0123"));

    @Test
    public void listsOffersAndBuysOneThroughBilling() {
        MenuActivity menu = openMenu().get();
        openScreen(menu, R.id.menu_advantages, AdvantagesFragment.class);
        // Every offer shows the same price followed by the per-month suffix.
        String price = "4,99€" + menu.getString(R.string.price_per_month);
        assertEquals(4, list(menu).getAdapter().getItemCount());
        assertEquals(Html.fromHtml(menu.getString(R.string.pp_title)).toString(), text(row(menu, PP), R.id.textViewTitle));
        assertEquals(Html.fromHtml(menu.getString(R.string.na_title)).toString(), text(row(menu, NA), R.id.textViewTitle));
        // PP to NA are 0 to 3, so this loop covers every row.
        for (int i = PP; i <= NA; i++) {
            assertEquals(price, text(row(menu, i), R.id.textViewPrice));
        }
        View banner = menu.findViewById(R.id.frameLayoutBannerAd);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // Unpaid: the flow ends cancelled and nothing changes.
        row(menu, NA).findViewById(R.id.linearLayoutAdv).performClick();
        // No test purchase is configured yet, so idling the main looper lets the billing flow
        // finish before the unchanged price, the empty token list and the visible banner are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(price, text(row(menu, NA), R.id.textViewPrice));
        assertTrue(tokens().isEmpty());
        assertEquals(View.VISIBLE, banner.getVisibility());

        // The purchase is registered for the NA SKU only, so the next tap on that row completes.
        BillingClient.setTestPurchase(menu.getString(R.string.NA_SUBSCRIPTION_ID), Purchase.PurchaseState.PURCHASED, TOKEN);
        row(menu, NA).findViewById(R.id.linearLayoutAdv).performClick();
        waitFor("row subscribed", () -> menu.getString(R.string.adv_subscribed).equals(text(row(menu, NA), R.id.textViewPrice)));
        waitFor("token on the server", () -> tokens().contains(TOKEN));
        waitFor("ads hidden", () -> banner.getVisibility() == View.GONE);
        // Buying NA leaves the TM row's price as it was.
        assertEquals(price, text(row(menu, TM), R.id.textViewPrice));
    }

    @Test
    public void pendingPurchaseGrantsNothing() {
        // Registered before the menu opens, so any purchase check at startup already sees the
        // pending state.
        BillingClient.setTestPurchase("tm_subscription", Purchase.PurchaseState.PENDING, TOKEN);
        MenuActivity menu = openMenu().get();
        openScreen(menu, R.id.menu_advantages, AdvantagesFragment.class);
        // A pending purchase keeps the price instead of the subscribed label.
        assertEquals("4,99€" + menu.getString(R.string.price_per_month), text(row(menu, TM), R.id.textViewPrice));
    }

    @Test
    public void conflictingOffersShowAlerts() {
        // Each SKU gets an rtdnStates value of 1 on the server profile before the screen opens, so
        // the rows load as subscribed.
        for (String sku : new String[]{"pp_subscription", "tm_subscription", "voice_subscription", "na_subscription"}) {
            profile.rtdnStates.put(sku, 1);
        }
        MenuActivity menu = openMenu().get();
        openScreen(menu, R.id.menu_advantages, AdvantagesFragment.class);
        // Reaching the VOICE row's label shows that the server states were applied.
        waitFor("rows subscribed", () -> menu.getString(R.string.adv_subscribed).equals(text(row(menu, VOICE), R.id.textViewPrice)));

        // With every offer held, a VOICE tap is answered with the already-in-PP toast and a PP tap
        // with the all-subscribed toast.
        row(menu, VOICE).findViewById(R.id.linearLayoutAdv).performClick();
        waitForToast(menu.getString(R.string.adv_alreadyInPP));
        row(menu, PP).findViewById(R.id.linearLayoutAdv).performClick();
        waitForToast(menu.getString(R.string.allAdv_subscribed));
    }

    @Test
    public void onHoldSubscriptionShowsDialogAfterSignIn() {
        // Setting 5 for PP before sign-in is enough for the dialog to appear without opening the
        // Advantages screen.
        profile.rtdnStates.put("pp_subscription", 5);
        MainActivity activity = signIn();
        waitFor("on-hold dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.subscriptionOnHoldTitle), shadowOf(dialog).getTitle().toString());

        // The positive button starts an activity whose data names the held SKU.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitForStarted(activity).getDataString().contains("sku=pp_subscription"));
    }

    /**
     * Reads the profile's tokens under the lock on state and returns a copy, so callers compare
     * outside the lock.
     */
    private List<String> tokens() {
        synchronized (state) {
            return new ArrayList<>(profile.purchaseTokens);
        }
    }

    /**
     * A RecyclerView binds only rows that fit its laid-out size. Measuring it exactly at 480 by
     * 4000 and laying it out makes all four holders exist before a row is looked up.
     */
    private static RecyclerView list(MenuActivity menu) {
        RecyclerView list = current(menu).getView().findViewById(R.id.recyclerViewAdv);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /**
     * Relies on list having laid out every row; a position without a holder would throw here.
     */
    private static View row(MenuActivity menu, int position) {
        return list(menu).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
