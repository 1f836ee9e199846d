/*
 * Shows a custom-layout promotion dialog whose image comes from a drawable id set beforehand. It
 * reacts to its buttons through the hooks of the base Dialog. setDrawableId must be called before
 * display, which reads the id. setSkuProduct must be called before the positive button is pressed,
 * since that hook passes the SKU to the advantages fragment.
 */
package com.m123.chat.android.library.view.alertDialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.fragment.dialog.AdvantagesDialogFragment;

public class AdvantagePromotionDialog extends Dialog {

    private String skuProduct;
    private int drawableId;

    public AdvantagePromotionDialog(Context context) {
        super(context);
    }

    @Override
    public void display() {
        LayoutInflater layoutInflater = LayoutInflater.from(this.context);
        View view = layoutInflater.inflate(R.layout.advantage_promotion, null);
        ImageView promotion_advantages = view.findViewById(R.id.image);
        promotion_advantages.setBackgroundResource(this.drawableId);
        super.build(view);
    }

    @Override
    public void onPositiveButtonListener() {
        // The cast needs the dialog's Context to be a FragmentActivity; any other kind throws
        // ClassCastException here, before the try block.
        FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        try {
            // The fragment is built from the SKU set through setSkuProduct, which is still null if
            // that setter was never called.
            AdvantagesDialogFragment dialog = AdvantagesDialogFragment.newInstance(skuProduct);
            dialog.show(fragmentManager, "advantages_dialog");
        } catch (Exception e) {
        }
    }

    @Override
    public void onNeutralButtonListener() {
        ChatApplication.getInstance().setCounterIT(1000);
    }

    public void setSkuProduct(String skuProduct) {
        this.skuProduct = skuProduct;
    }

    public void setDrawableId(int drawableId) {
        this.drawableId = drawableId;
    }

}
