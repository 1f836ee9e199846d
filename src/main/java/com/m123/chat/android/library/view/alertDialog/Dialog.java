/*
 * Base class for the app's alert dialogs. A subclass fills the texts and button labels through the
 * setters, then its display method builds a view if needed and calls one of the two build methods.
 * Each build method creates and shows an AlertDialog with this object as its click listener.
 * onClick routes each button press to an overridable hook and then dismisses the dialog, so hooks
 * run while the dialog is still showing. A button whose label is null or empty is never added, so
 * its hook cannot fire.
 */
package com.m123.chat.android.library.view.alertDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.m123.chat.android.library.R;

public abstract class Dialog implements DialogInterface.OnClickListener {

    private String dialogTitle = null;
    private String title = null;
    private String text = null;
    private String positiveButtonText = null;
    private String negativeButtonText = null;
    private String neutralButtonText = null;

    protected Context context;
    /**
     * Set by each build call and used by onClick to dismiss; it stays null until a build has run.
     */
    private AlertDialog alertDialog;

    public Dialog(Context context) {
        this.context = context;
    }

    protected abstract void display();

    /**
     * Plain variant: it uses the StandardAlertDialog style and shows text, parsed as HTML, as the
     * message; the window title comes from dialogTitle, and the title field is not used.
     */
    protected void build() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context, R.style.StandardAlertDialog);
        builder.setTitle(dialogTitle).setMessage(Html.fromHtml(text));

        if (!TextUtils.isEmpty(negativeButtonText)) {
            builder.setNegativeButton(negativeButtonText, this);
        }

        if (!TextUtils.isEmpty(positiveButtonText)) {
            builder.setPositiveButton(positiveButtonText, this);
        }

        if (!TextUtils.isEmpty(neutralButtonText)) {
            builder.setNeutralButton(neutralButtonText, this);
        }

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Custom-view variant: the view must contain textTitle and textText TextViews. They receive
     * title and text parsed as HTML, or are made INVISIBLE, still taking their space, when the
     * string is null or empty.
     */
    protected void build(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

        TextView textTitle = view.findViewById(R.id.textTitle);
        if (TextUtils.isEmpty(title)) {
            textTitle.setVisibility(View.INVISIBLE);
        } else {
            textTitle.setText(Html.fromHtml(title));
        }

        TextView textText = view.findViewById(R.id.textText);
        if (TextUtils.isEmpty(text)) {
            textText.setVisibility(View.INVISIBLE);
        } else {
            textText.setText(Html.fromHtml(text));
        }

        builder.setTitle(dialogTitle).setView(view);

        if (!TextUtils.isEmpty(negativeButtonText)) {
            builder.setNegativeButton(negativeButtonText, this);
        }

        if (!TextUtils.isEmpty(positiveButtonText)) {
            builder.setPositiveButton(positiveButtonText, this);
        }

        if (!TextUtils.isEmpty(neutralButtonText)) {
            builder.setNeutralButton(neutralButtonText, this);
        }

        alertDialog = builder.create();
        // With no dialogTitle the window's title feature is removed; this is requested after
        // create and before show.
        if (TextUtils.isEmpty(dialogTitle)) {
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        alertDialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                onPositiveButtonListener();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                onNegativeButtonListener();
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                onNeutralButtonListener();
                break;
            default:
                break;
        }
        // Dismiss follows the hook for every button code, including unknown ones; a subclass that
        // wants the dialog to stay open must show it again.
        alertDialog.dismiss();
    }

    public void onPositiveButtonListener() { }
    public void onNegativeButtonListener() { }
    public void onNeutralButtonListener() { }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setPositiveButtonText(String text) {
        positiveButtonText = text;
    }

    public void setNegativeButtonText(String text) {
        negativeButtonText = text;
    }

    public void setNeutralButtonText(String text) { this.neutralButtonText = text; }

}
