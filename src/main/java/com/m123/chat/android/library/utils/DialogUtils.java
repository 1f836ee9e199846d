/*
 * Builds AlertDialog instances for an Activity without showing them. Every factory returns null
 * when the activity is null or already finishing, so callers must check the result before calling
 * show(). Each dialog is made non-cancelable and then given a key listener that cancels it only on
 * a completed back-key release, which is how back dismissal is switched on or off per call. The
 * standard and first map variants use the StandardAlertDialog style and the custom-view variant
 * takes a theme from the caller. The last map overload wraps the caller's view in an inflated
 * frame and recolors its buttons once shown.
 */
package com.m123.chat.android.library.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DialogUtils {

    /**
     * Shortcut for a dialog with only a positive button: it passes null for the negative listener,
     * so no negative button is added.
     */
    public static AlertDialog createStandardAlertDialog(final Activity activity, String title, String message, String positiveLabel, DialogInterface.OnClickListener positiveBtnListener, final boolean disableBackButton) {
        return createStandardAlertDialog(activity, title, message, positiveLabel, positiveBtnListener, null, null, disableBackButton);
    }

    /**
     * The message is parsed as HTML, so markup in it is rendered and literal angle brackets or
     * ampersands must be escaped by the caller.
     */
    public static AlertDialog createStandardAlertDialog(final Activity activity, String title, String message, String positiveLabel, DialogInterface.OnClickListener positiveBtnListener, String negativeLabel, final DialogInterface.OnClickListener negativeBtnListener, final boolean disableBackButton) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.StandardAlertDialog);
        // setCancelable(false) stops the framework from canceling on back or an outside touch; the
        // listener below restores back-key cancel unless disableBackButton is true.
        builder.setTitle(title).setMessage(Html.fromHtml(message)).setCancelable(false).setPositiveButton(positiveLabel, positiveBtnListener).setOnKeyListener((dialogInterface, keyCode, event) -> {
            // Only the ACTION_UP of an uncanceled press cancels, so a held or aborted back press
            // does nothing; true consumes the event, while false falls through to default
            // handling, which does not cancel a non-cancelable dialog.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled() && !disableBackButton) {
                dialogInterface.cancel();
                return true;
            } else {
                return false;
            }
        });
        // The negative button depends on the listener, not the label: a label with a null listener
        // shows no second button.
        if (negativeBtnListener != null) {
            builder.setNegativeButton(negativeLabel, negativeBtnListener);
        }
        return builder.create();
    }

    public static AlertDialog createCustomViewAlertDialog(final Activity activity, View v, final boolean disableBackButton, int theme) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        // The theme is the caller's style resource id, used in place of StandardAlertDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, theme);
        builder.setView(v).setCancelable(false).setOnKeyListener((dialogInterface, keyCode, event) -> {
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled() && !disableBackButton) {
                dialogInterface.cancel();
                return true;
            } else {
                return false;
            }
        });

        AlertDialog dialog = builder.create();
        // The title feature must be dropped before the dialog's content is installed on first
        // show, so this has to run after create() and before the dialog is shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Unlike the other builders there is no flag to disable back here: a completed back press
     * always cancels this dialog.
     */
    public static AlertDialog createCustomMapAlertDialog(final Activity activity, String title, View v, String positiveLabel, DialogInterface.OnClickListener positiveBtnListener, String negativeLabel, final DialogInterface.OnClickListener negativeBtnListener) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.StandardAlertDialog);
        builder.setTitle(title).setView(v).setCancelable(false).setPositiveButton(positiveLabel, positiveBtnListener).setOnKeyListener((dialogInterface, keyCode, event) -> {
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()) {
                dialogInterface.cancel();
                return true;
            } else {
                return false;
            }
        });
        if (negativeBtnListener != null) {
            builder.setNegativeButton(negativeLabel, negativeBtnListener);
        }
        return builder.create();
    }

    /**
     * Wraps v inside the alertdialog_content layout with an optional styled title, then applies
     * custom positive-button colors when the dialog is shown; it uses the default dialog theme
     * rather than StandardAlertDialog.
     */
    @SuppressLint("InflateParams")
    public static AlertDialog createCustomMapAlertDialog(final Activity activity, LayoutInflater inflater, String title, View v, String positiveLabel, DialogInterface.OnClickListener positiveBtnListener,
                                                         String negativeLabel, final DialogInterface.OnClickListener negativeBtnListener
            , boolean bBackGroundTransparent, final int positiveButtonBackgroundColor
            , final int positiveButtonTextColor) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        final View customView = inflater.inflate(R.layout.alertdialog_content, (ViewGroup) activity.findViewById(R.id.alertdialog_layout_root));

        // Only the inflated layout's root background is made transparent; the dialog window's own
        // background is left unchanged.
        if (bBackGroundTransparent) {
            LinearLayout root = customView.findViewById(R.id.alertdialog_layout_root);
            root.setBackgroundColor(ChatApplication.getInstance().getResources().getColor(R.color.transparent));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(customView);
        final TextView textViewTitle = customView.findViewById(R.id.textViewTitle);
        final View viewTitle = customView.findViewById(R.id.viewTitle);
        // An empty or null title hides both the title text and viewTitle, so the content frame
        // starts at the top.
        if (!TextUtils.isEmpty(title)) {
            textViewTitle.setVisibility(View.VISIBLE);
            viewTitle.setVisibility(View.VISIBLE);
            textViewTitle.setText(title);
            // updateTypeFace takes a list, so the single title view is wrapped in one, and the
            // list is cleared after use.
            List<TextView> textViews = new ArrayList<>(Collections.singletonList(textViewTitle));
            ViewUtils.updateTypeFace(textViews);
            textViews.clear();
        } else {
            textViewTitle.setVisibility(View.GONE);
            viewTitle.setVisibility(View.GONE);
        }
        ((FrameLayout) customView.findViewById(R.id.frameLayoutContent)).addView(v);
        // v has just been added to the content frame; it must not already have a parent, since
        // addView throws in that case.
        builder.setCancelable(false).setPositiveButton(positiveLabel, positiveBtnListener);
        if (negativeBtnListener != null) {
            builder.setNegativeButton(negativeLabel, negativeBtnListener);
        }

        builder.setOnKeyListener((dialogInterface, keyCode, event) -> {
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()) {
                dialogInterface.cancel();
                return true;
            } else {
                return false;
            }
        });
        AlertDialog alertDialog = builder.create();
        // Button styling waits until show time because getButton returns null until the dialog's
        // views exist.
        alertDialog.setOnShowListener(dialogInterface -> {
            Button positiveButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
            // -1 (also opaque white) leaves the positive button white; any other color is applied.
            if (positiveButtonBackgroundColor != -1) {
                positiveButton.setBackgroundColor(positiveButtonBackgroundColor);
            } else {
                positiveButton.setBackgroundColor(Color.WHITE);
            }
            if (positiveButtonTextColor != -1) {
                positiveButton.setTextColor(positiveButtonTextColor);
                // With a custom text color the button is also shrunk to wrap its content, and
                // requestLayout makes the new width take effect.
                positiveButton.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                positiveButton.requestLayout();
            }

            // The negative button exists only when a listener was given, so the same condition
            // guards getButton here.
            if (negativeBtnListener != null) {
                ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(Color.WHITE);
            }
        });

        return alertDialog;
    }
}
