/*
 * Binds the messages of one chat dialog to list rows. A message goes on the left when the other
 * user sent it and on the right otherwise, and automatic or promotional messages are drawn as a
 * separate card. getView creates or recycles a row, resets the shared views, then picks a branch
 * by sender, the send-auto flag, a null id and the first content's type, and finally passes the
 * chosen date view to convertDate. Binding a left message while this adapter's dialog position
 * equals the visible one marks it read through the Manager and the hosting MenuActivity. Taps open
 * voice, album or subscription dialogs on the activity's support fragment manager.
 */
package com.m123.chat.android.library.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.dialog.AdvantagesDialogFragment;
import com.m123.chat.android.library.fragment.dialog.AlbumDialogFragment;
import com.m123.chat.android.library.fragment.dialog.VoiceMessageDialogFragment;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.PixelUtil;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.m123.chat.android.library.view.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * List adapter that reads selectedDialog.getMessages() on every call instead of holding its own
 * list, so each count, item and row reflects whatever that list holds at call time.
 */
public class ChatMessagesAdapter extends BaseAdapter {

    /**
     * Built once from the activity in the constructor and used only when getView has no recycled
     * row to reuse.
     */
    private LayoutInflater inflater;

    /**
     * Dialog whose messages are listed; its other user's persistent id decides which side each
     * message is drawn on, and its other user feeds the left profile picture and album dialogs.
     */
    private Dialog selectedDialog;

    /**
     * Cast to MenuActivity and FragmentActivity in read marking and click handlers, so the
     * activity passed in must be both for those paths to work.
     */
    private Activity activity;

    /**
     * Shared loader handed to PictureUtils and UserUtils for message thumbnails and profile
     * pictures.
     */
    private PictureLoader pictureLoader;

    /**
     * Position of this adapter's dialog, fixed at construction; incoming messages are marked read
     * only while it equals visibleDialogPosition.
     */
    private int currentDialogPosition;

    /**
     * Position of the dialog currently on screen; starts from the constructor argument and changes
     * only through updateVisibleDialogPosition.
     */
    private int visibleDialogPosition;

    /**
     * Source of the current user and subscription state, and the object through which incoming
     * messages are marked read.
     */
    private Manager manager;

    public ChatMessagesAdapter(final Activity activity, final Dialog dialog, Manager manager, int currentDialogPosition, int visibleDialogPosition, final PictureLoader pictureLoader) {
        this.inflater = LayoutInflater.from(activity);
        this.selectedDialog = dialog;
        this.activity = activity;
        this.manager = manager;
        this.currentDialogPosition = currentDialogPosition;
        this.visibleDialogPosition = visibleDialogPosition;
        this.pictureLoader = pictureLoader;
    }

    @Override
    public int getCount() {
        // A null message list counts as zero rows, so the list never calls getItem or getView for
        // it.
        return selectedDialog.getMessages() != null ? selectedDialog.getMessages().size() : 0;
    }

    @Override
    public Object getItem(final int position) {
        // Returns the element exactly as stored, which may be null; getView tolerates a null
        // element by returning the row with only its resets applied.
        return selectedDialog.getMessages().get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The position doubles as the id, so ids shift when messages are inserted before existing
        // ones.
        return position;
    }

    /**
     * Must be called when the visible dialog changes, because read marking compares against this
     * stored value. Example: built with current 2 and visible 2; if the user moves to dialog 3
     * without this call, rows of dialog 2 bound later still mark incoming messages read.
     */
    public void updateVisibleDialogPosition(final int visibleDialogPosition){
        this.visibleDialogPosition = visibleDialogPosition;
    }

    /**
     * Binds in three stages: get or create the ViewHolder, hide the shared views (both dates and
     * the promo card) so a recycled row starts without the previous message's date or card, then
     * bind by sender. The date is filled last because only the branch knows which side's date view
     * applies.
     */
    @SuppressLint({"InflateParams", "SimpleDateFormat"})
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        Message message;

        ViewHolder viewHolder;
        // New rows only: inflated without a parent (lint warning suppressed), with every child
        // view looked up once and the holder stored as the row tag so recycled calls skip
        // findViewById.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item_chat, null);
            viewHolder.buttonWarning = convertView.findViewById(R.id.buttonWarning);
            viewHolder.textViewMessageDateLeft = convertView.findViewById(R.id.textViewMessageDateLeft);
            viewHolder.relativeLayoutMessageLeft = convertView.findViewById(R.id.relativeLayoutMessageLeft);
            viewHolder.textViewMessageLeft = convertView.findViewById(R.id.textViewMessageLeft);
            viewHolder.imageViewMessageLeft = convertView.findViewById(R.id.imageViewMessageLeft);
            viewHolder.imageViewMessageLeftContentPlay = convertView.findViewById(R.id.imageViewMessageLeftContentPlay);
            viewHolder.tableLayoutMessageLeft = convertView.findViewById(R.id.tableLayoutMessageLeft);
            viewHolder.textViewTableRowMessageLeft = convertView.findViewById(R.id.textViewTableRowMessageLeft);
            viewHolder.imageViewPLayTableRowMessageLeft = convertView.findViewById(R.id.imageViewPLayTableRowMessageLeft);
            viewHolder.textViewMessageDateRight = convertView.findViewById(R.id.textViewMessageDateRight);
            viewHolder.relativeLayoutMessageRight = convertView.findViewById(R.id.relativeLayoutMessageRight);
            viewHolder.textViewMessageRight = convertView.findViewById(R.id.textViewMessageRight);
            viewHolder.imageViewMessageRight = convertView.findViewById(R.id.imageViewMessageRight);
            viewHolder.imageViewMessageRightContentPlay = convertView.findViewById(R.id.imageViewMessageRightContentPlay);
            viewHolder.imageViewMessageState = convertView.findViewById(R.id.imageViewMessageState);
            viewHolder.tableLayoutMessageRight = convertView.findViewById(R.id.tableLayoutMessageRight);
            viewHolder.textViewTableRowMessageRight = convertView.findViewById(R.id.textViewTableRowMessageRight);
            viewHolder.imageViewPLayTableRowMessageRight = convertView.findViewById(R.id.imageViewPLayTableRowMessageRight);
            viewHolder.imageViewMessageStateTableRowMessageRight = convertView.findViewById(R.id.imageViewMessageStateTableRowMessageRight);
            viewHolder.relativeLayoutMessagePromo = convertView.findViewById(R.id.relativeLayoutMessagePromo);
            viewHolder.linearLayoutMessagePromo = convertView.findViewById(R.id.linearLayoutMessagePromo);
            viewHolder.imageViewMessagePromo = convertView.findViewById(R.id.imageViewMessagePromo);
            viewHolder.textViewMessagePromo = convertView.findViewById(R.id.textViewMessagePromo);
            viewHolder.imageViewPhotoRight = convertView.findViewById(R.id.imageViewPhotoRight);
            viewHolder.imageViewPhotoLeft = convertView.findViewById(R.id.imageViewPhotoLeft);

            try {
                // The font is loaded from assets for each newly inflated row; if loading or
                // applying fails, the exception is swallowed and the views keep their default
                // typeface.
                final Typeface tfThin = Typeface.createFromAsset(ChatApplication.getInstance().getAssets(), "fonts/font.ttf");
                viewHolder.textViewMessageDateLeft.setTypeface(tfThin);
                viewHolder.textViewMessageLeft.setTypeface(tfThin);
                viewHolder.textViewMessageDateRight.setTypeface(tfThin);
                viewHolder.textViewMessageRight.setTypeface(tfThin);
                viewHolder.textViewMessagePromo.setTypeface(tfThin);
            } catch (final Exception ignored) {
            }

            convertView.setTag(viewHolder);
        } else {
            // Recycled rows always carry a holder, since every row inflated here gets one as its
            // tag before being returned.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Both dates are hidden and cleared on every bind; convertDate later makes only the chosen
        // side's date visible again, and only when the message is old enough.
        viewHolder.textViewMessageDateLeft.setVisibility(View.GONE);
        viewHolder.textViewMessageDateRight.setVisibility(View.GONE);

        viewHolder.textViewMessageDateLeft.setText("");
        viewHolder.textViewMessageDateRight.setText("");

        // The promo card is hidden by default; only auto incoming messages with text and outgoing
        // messages with a null id turn it back on.
        viewHolder.relativeLayoutMessagePromo.setVisibility(View.GONE);
        
        message = selectedDialog.getMessages().get(position);
            
        // A null entry returns the row with only the resets above applied.
        if (message == null) {
            return convertView;
        }
            
        String otherUserPersistentId = selectedDialog.getOtherUser().getPersistentId();

        String senderPersistentId = message.getSenderPersistentIdentification();
        TextView textViewMessageDate = null;

        // Without the other user's persistent id the side cannot be decided, so the row is
        // returned after the same resets.
        if (otherUserPersistentId == null) return convertView;

        // Side rule: equals returns false for a null sender, so a message without a sender id goes
        // right. Example: other user "abc" and sender "abc" draws left; sender "xyz" or null draws
        // right.
        if (otherUserPersistentId.equals(senderPersistentId)) {
            viewHolder.relativeLayoutMessageRight.setVisibility(View.GONE);

            // Every left message, including auto ones, gets the left date view, so its date always
            // goes through convertDate.
            textViewMessageDate = viewHolder.textViewMessageDateLeft;

            /*** MARK MESSAGE AS READ ***/
            if (!message.getIsRead() && currentDialogPosition == visibleDialogPosition) {

                // Read marking happens during binding, only for unread incoming messages and only
                // while this dialog is the visible one. Setting the flag on the message right away
                // keeps a later rebind of the same row from calling the manager again.
                manager.markMessageAsRead(message.getId());
                message.setIsRead(true);

                // Skipped when there is no activity; otherwise the host must be a MenuActivity,
                // which is then told through forceUpdateNewMsgThread.
                if (activity != null)

                    ((MenuActivity) activity).forceUpdateNewMsgThread();
            }
            // A null send-auto flag counts as false. Auto incoming messages replace the bubble
            // with the promo card, and the warning button is made INVISIBLE rather than GONE so it
            // still keeps its space in the layout.
            if (message.getPropertyMessageSendAuto() != null && message.getPropertyMessageSendAuto()) {
                viewHolder.relativeLayoutMessageLeft.setVisibility(View.GONE);
                viewHolder.buttonWarning.setVisibility(View.INVISIBLE);

                // Null, empty or whitespace-only text hides the card as well, so such a message
                // shows at most its date.
                if (!TextUtils.isEmpty(message.getText()) && !TextUtils.isEmpty(message.getText().trim())) {
                    viewHolder.relativeLayoutMessagePromo.setVisibility(View.VISIBLE);
                    // The listener is cleared because a recycled promo view may still hold the
                    // subscription handler set by an outgoing promotional row.
                    viewHolder.relativeLayoutMessagePromo.setOnClickListener(null);
                    viewHolder.textViewMessagePromo.setVisibility(View.VISIBLE);
                    String str = message.getText();
                    // Parentheses become angle brackets before HTML parsing. Example: "(b)Hi(/b)"
                    // becomes "<b>Hi</b>" and shows "Hi" in bold. Every parenthesis is converted,
                    // so literal ones become markup too.
                    str = str.replaceAll("\\(", "<");
                    str = str.replaceAll("\\)", ">");
                    viewHolder.textViewMessagePromo.setText(Html.fromHtml(str));
                    viewHolder.imageViewMessagePromo.setImageDrawable(ResourcesCompat.getDrawable(ChatApplication.getInstance().getResources(), R.drawable.image_message_info_blocked, ChatApplication.getInstance().getTheme()));
                } else {
                    viewHolder.relativeLayoutMessagePromo.setVisibility(View.GONE);
                }
            } else {
                // Regular incoming message: the left bubble, text and image start visible, and the
                // content checks below narrow which of them stay shown.
                viewHolder.relativeLayoutMessagePromo.setVisibility(View.GONE);
                // Message Left
                viewHolder.relativeLayoutMessageLeft.setVisibility(View.VISIBLE);
                viewHolder.textViewMessageLeft.setVisibility(View.VISIBLE);
                viewHolder.imageViewMessageLeft.setVisibility(View.VISIBLE);

                // The other user's picture or avatar is drawn on every incoming bubble; see
                // displayProfilePicture for which one.
                displayProfilePicture(viewHolder.imageViewPhotoLeft, selectedDialog.getOtherUser());

                // Voice call or picture message
                if (message.getContents() != null && message.getContents().size() > 0) {

                    // Only the first content decides the layout: type 2 uses the table row with a
                    // play button, while any other type or a null content uses text plus a
                    // thumbnail.
                    Content content = message.getContents().get(0);
                    if (content != null && content.getType() != null && content.getType() == 2) {
                        viewHolder.tableLayoutMessageLeft.setVisibility(View.VISIBLE);
                        viewHolder.textViewMessageLeft.setVisibility(View.GONE);
                        viewHolder.imageViewMessageLeft.setVisibility(View.GONE);
                        viewHolder.imageViewMessageLeftContentPlay.setVisibility(View.GONE);

                        viewHolder.imageViewPLayTableRowMessageLeft.setVisibility(View.VISIBLE);
                        // The listener is installed on every bind and captures this row's message,
                        // replacing any listener left by the message a recycled row showed before;
                        // failures while showing the voice dialog are swallowed.
                        viewHolder.imageViewPLayTableRowMessageLeft
                                .setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        final FragmentManager fm = ((FragmentActivity) activity)
                                                .getSupportFragmentManager();

                                        try {
                                            VoiceMessageDialogFragment.newInstance(message)
                                                    .show(fm, "fragment_voicemessage");
                                        } catch (Exception e) {
                                        }
                                    }
                                });

                        if (!TextUtils.isEmpty(message.getText())
                                && !TextUtils.isEmpty(message.getText().trim())) {
                            try {
                                // The text is treated as a string resource name. getIdentifier
                                // returns 0 when no such resource exists, and getString(0) then
                                // throws, which the catch turns into showing the raw text.
                                // Example: a text naming an existing string resource shows that
                                // resource's value; "hello there" shows as typed.
                                final int res = ChatApplication.getInstance().getResources()
                                        .getIdentifier(message.getText(), "string",
                                                ChatApplication.getInstance().getPackageName());
                                if (!TextUtils.isEmpty(ChatApplication.getInstance()
                                        .getResources().getString(res))) {
                                    viewHolder.textViewTableRowMessageLeft.setText(activity
                                            .getResources().getString(res));
                                } else {
                                    viewHolder.textViewTableRowMessageLeft.setText(message
                                            .getText());
                                }
                            } catch (Exception e) {
                                viewHolder.textViewTableRowMessageLeft.setText(message.getText());
                            }
                            // The label row is shown only when there is non-blank text; otherwise
                            // the voice row shows just its play button.
                            viewHolder.textViewTableRowMessageLeft.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.textViewTableRowMessageLeft.setVisibility(View.GONE);
                        }

                    } else {
                        // Left text message
                        if (!TextUtils.isEmpty(message.getText())
                                && !TextUtils.isEmpty(message.getText().trim())) {
                            // HTML in the text is rendered, and LinkMovementMethod makes any links
                            // in it tappable inside the list row.
                            viewHolder.textViewMessageLeft.setText(Html
                                    .fromHtml(message.getText()));
                            viewHolder.textViewMessageLeft.setMovementMethod(LinkMovementMethod
                                    .getInstance());

                            viewHolder.textViewMessageLeft.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.textViewMessageLeft.setVisibility(View.GONE);
                        }

                        viewHolder.tableLayoutMessageLeft.setVisibility(View.GONE);

                        // Left picture message
                        viewHolder.imageViewMessageLeft.setVisibility(View.VISIBLE);
                        // The thumbnail is a 50dp square converted to pixels; PictureUtils also
                        // gets the play overlay view, so it decides whether that overlay appears
                        // for this content.
                        int size = PixelUtil.dpToPx(50);
                        PictureUtils.displayContent(pictureLoader, content, size, size,
                                viewHolder.imageViewMessageLeft,
                                viewHolder.imageViewMessageLeftContentPlay);
                        // A tap opens the album of all this message's contents through the support
                        // fragment manager. getContents must return an ArrayList for the cast; any
                        // exception, including a failed cast, is swallowed and the tap does
                        // nothing.
                        viewHolder.imageViewMessageLeft.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final FragmentManager fm = ((FragmentActivity) activity)
                                        .getSupportFragmentManager();

                                try {
                                    final ArrayList<Content> arrayListContent = (ArrayList<Content>) message
                                            .getContents();

                                    AlbumDialogFragment
                                            .newInstance(selectedDialog.getOtherUser(),
                                                    arrayListContent, 0, 2)
                                            .show(fm, "fragment_album");
                                } catch (Exception e) {
                                }

                            }
                        });
                    }
                } else {

                    // Hide voice call message layout
                    viewHolder.tableLayoutMessageLeft.setVisibility(View.GONE);

                    // Hide left picture message
                    viewHolder.imageViewMessageLeft.setVisibility(View.GONE);
                    // No contents: the voice table, the thumbnail and its overlay are all hidden,
                    // leaving text only.
                    viewHolder.imageViewMessageLeftContentPlay.setVisibility(View.GONE);

                    // Left text message
                    if (!TextUtils.isEmpty(message.getText())
                            && !TextUtils.isEmpty(message.getText().trim())) {
                        // Same rendering as the text-with-content case: HTML rendered and links
                        // made tappable.
                        viewHolder.textViewMessageLeft.setText(Html.fromHtml(message.getText()));
                        viewHolder.textViewMessageLeft.setMovementMethod(LinkMovementMethod
                                .getInstance());
                        viewHolder.textViewMessageLeft.setVisibility(View.VISIBLE);

                    } else {
                        viewHolder.textViewMessageLeft.setVisibility(View.GONE);
                    }
                }
                // The warning button is hidden when the other user's persistent id matches the
                // literal "surveillance-reseau", ignoring case. Otherwise it is shown with a
                // handler that passes this message and the other user's nickname to
                // recaptchaVerification on the MenuActivity.
                if (selectedDialog.getOtherUser().getPersistentId().equalsIgnoreCase("surveillance-reseau")) {
                    viewHolder.buttonWarning.setVisibility(View.GONE);
                } else {
                    viewHolder.buttonWarning.setVisibility(View.VISIBLE);
                    viewHolder.buttonWarning.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            ((MenuActivity) activity).recaptchaVerification(viewHolder.buttonWarning, null, false, false, true, message, selectedDialog.getOtherUser().getNickname());
                        }
                    });
                }
            }
        } else {
            // Right Message
            viewHolder.relativeLayoutMessageLeft.setVisibility(View.GONE);
            // Every outgoing row hides the left bubble and the warning button before choosing
            // between the auto, promotional and regular layouts.
            viewHolder.buttonWarning.setVisibility(View.GONE);
            // Auto outgoing message: nothing is drawn. Its date is set to null on the message
            // object itself, and textViewMessageDate stays null, so no date is shown either.
            if (message.getPropertyMessageSendAuto() != null && message.getPropertyMessageSendAuto()) {
                viewHolder.relativeLayoutMessageRight.setVisibility(View.GONE);
                message.setDate(null);
            } else {
                viewHolder.relativeLayoutMessageRight.setVisibility(View.VISIBLE);

                // Both the promotional and the regular outgoing branches use the right date view.
                textViewMessageDate = viewHolder.textViewMessageDateRight;

                // Affichage message promotionnel ou Message classique
                if (message.getId() == null) {

                    // A message with a null id is drawn as a promotional card instead of a right
                    // bubble. The helpers parse the first content's id as a drawable resource id
                    // to choose the frame drawable and inner colour, and return null or 0 when the
                    // id is not recognized.
                    viewHolder.relativeLayoutMessagePromo.setVisibility(View.VISIBLE);
                    viewHolder.relativeLayoutMessagePromo.setBackground(getPromotionalMsgFrameBackground(message));
                    viewHolder.linearLayoutMessagePromo.setBackgroundColor(getPromotionalMsgDrawableBackground(message));

                    viewHolder.relativeLayoutMessageRight.setVisibility(View.GONE);

                    // Blank text hides the promo text, but the card and its click handler stay in
                    // place.
                    if (!TextUtils.isEmpty(message.getText()) && !TextUtils.isEmpty(message.getText().trim())) {
                        viewHolder.textViewMessagePromo.setText(Html.fromHtml(message.getText()));

                        viewHolder.textViewMessagePromo.setVisibility(View.VISIBLE);

                        // The icon is set only when there is exactly one content with a non-null
                        // id; that id is parsed as an int and used as a drawable resource id, so
                        // it must be numeric.
                        if (message.getContents() != null && message
                                .getContents().size() == 1 && message.getContents().get(0).getId() != null) {

                            viewHolder.imageViewMessagePromo.setImageDrawable(
                                    ResourcesCompat.getDrawable(ChatApplication.getInstance().getResources(), Integer.parseInt(message.getContents().get(0).getId()), ChatApplication.getInstance().getTheme()));
                            viewHolder.imageViewMessagePromo.setVisibility(View.VISIBLE);
                        }

                    } else {
                        viewHolder.textViewMessagePromo.setVisibility(View.GONE);
                    }

                    // Tapping the card maps its drawable id to one analytics flag and a
                    // subscription id, then offers that subscription.
                    viewHolder.relativeLayoutMessagePromo.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(final View v) {

                            String subscriptionId = null;

                            String contentId = null;

                            if (message.getContents() != null && message.getContents().size() > 0) {

                                contentId = message.getContents().get(0).getId();
                            }

                            // An empty id, or one that parses to zero or less, makes the tap do
                            // nothing.
                            if (!TextUtils.isEmpty(contentId)) {

                                final int drawableId = Integer.parseInt(contentId);

                                if (drawableId > 0) {

                                    FirebaseAnalytics firebaseAnalytics = ((MenuActivity) activity).getFirebaseAnalytics();

                                    // Each recognized drawable sets a different single true flag
                                    // for trackAdvantagesIncentive. The priority drawables (en and
                                    // fr) and tm_promo_msg share the TM subscription id but set
                                    // different flag positions. Any other drawable leaves
                                    // subscriptionId null, which subscribePackPremium ignores.
                                    if (drawableId == R.drawable.tm_priority_promo_msg_en || drawableId == R.drawable.tm_priority_promo_msg_fr) {

                                        AnalyticsUtils.trackAdvantagesIncentive(firebaseAnalytics, false, true, false, false, false);

                                        subscriptionId = ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID);
                                    } else if (drawableId == R.drawable.tm_promo_msg) {

                                        AnalyticsUtils.trackAdvantagesIncentive(firebaseAnalytics, false, false, true, false, false);

                                        subscriptionId = ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID);
                                    } else if (drawableId == R.drawable.voice_promo_msg) {

                                        AnalyticsUtils.trackAdvantagesIncentive(firebaseAnalytics, true, false, false, false, false);

                                        subscriptionId = ChatApplication.getInstance().getString(R.string.VOICE_SUBSCRIPTION_ID);
                                    } else if (drawableId == R.drawable.na_promo_msg) {

                                        AnalyticsUtils.trackAdvantagesIncentive(firebaseAnalytics, false, false, false, true, false);

                                        subscriptionId = ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID);
                                    }

                                    subscribePackPremium(subscriptionId);
                                }
                            }
                        }
                    });

                } else {
                    // Regular outgoing message: the right bubble, text and image start visible,
                    // and the checks below narrow them as on the left side.
                    viewHolder.relativeLayoutMessageRight.setVisibility(View.VISIBLE);
                    viewHolder.textViewMessageRight.setVisibility(View.VISIBLE);
                    viewHolder.imageViewMessageRight.setVisibility(View.VISIBLE);

                    textViewMessageDate = viewHolder.textViewMessageDateRight;

                    // The current user's picture is drawn; displayProfilePicture never falls back
                    // to an avatar for this user.
                    displayProfilePicture(viewHolder.imageViewPhotoRight, manager.getUser());

                    // Voice call or picture message
                    if (message.getContents() != null && message.getContents().size() > 0) {
                        Content content = message.getContents().get(0);
                        if (content != null && content.getType() != null && content.getType() == 2) {
                            // Type 2 first content: table row with play button, handled like the
                            // incoming voice case.
                            viewHolder.tableLayoutMessageRight.setVisibility(View.VISIBLE);
                            viewHolder.textViewMessageRight.setVisibility(View.GONE);
                            viewHolder.imageViewMessageRight.setVisibility(View.GONE);
                            viewHolder.imageViewMessageRightContentPlay.setVisibility(View.GONE);

                            viewHolder.imageViewPLayTableRowMessageRight.setVisibility(View.VISIBLE);
                            // The voice dialog opens for this row's message; failures are
                            // swallowed.
                            viewHolder.imageViewPLayTableRowMessageRight.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final FragmentManager fm = ((FragmentActivity) activity)
                                            .getSupportFragmentManager();

                                    try {
                                        VoiceMessageDialogFragment.newInstance(message)
                                                .show(fm, "fragment_voicemessage");
                                    } catch (Exception e) {
                                    }

                                }
                            });

                            if (!TextUtils.isEmpty(message.getText())
                                    && !TextUtils.isEmpty(message.getText().trim())) {
                                try {
                                    // Same resource-name lookup as the left side: a text naming a
                                    // string resource shows that resource, and any other text
                                    // shows raw through the catch.
                                    final int res = ChatApplication.getInstance().getResources()
                                            .getIdentifier(message.getText(), "string",
                                                    ChatApplication.getInstance().getPackageName());
                                    if (!TextUtils.isEmpty(ChatApplication.getInstance()
                                            .getResources().getString(res))) {
                                        viewHolder.textViewTableRowMessageRight.setText(activity.getResources().getString(res));
                                    } else {
                                        viewHolder.textViewTableRowMessageRight.setText(message.getText());
                                    }
                                } catch (Exception e) {
                                    viewHolder.textViewTableRowMessageRight.setText(message.getText());
                                }

                                viewHolder.textViewTableRowMessageRight.setVisibility(View.VISIBLE);
                            } else {
                                viewHolder.textViewTableRowMessageRight.setVisibility(View.GONE);
                            }
                        } else {
                            // Right text message
                            if (!TextUtils.isEmpty(message.getText())
                                    && !TextUtils.isEmpty(message.getText().trim())) {
                                // HTML rendered and links made tappable, as on the left side.
                                viewHolder.textViewMessageRight.setText(Html
                                        .fromHtml(message.getText()));
                                viewHolder.textViewMessageRight
                                        .setMovementMethod(LinkMovementMethod
                                                .getInstance());
                                viewHolder.textViewMessageRight.setVisibility(View.VISIBLE);
                            } else {
                                viewHolder.textViewMessageRight.setVisibility(View.GONE);
                            }

                            viewHolder.tableLayoutMessageRight.setVisibility(View.GONE);

                            // Right picture message
                            viewHolder.imageViewMessageRight.setVisibility(View.VISIBLE);
                            // The thumbnail is 50dp square, and the overlay visibility is decided
                            // by PictureUtils.
                            int size = PixelUtil.dpToPx(50);
                            PictureUtils.displayContent(pictureLoader, content, size, size,
                                    viewHolder.imageViewMessageRight,
                                    viewHolder.imageViewMessageRightContentPlay);
                            // The album opens with the current user and this message's contents; a
                            // failed cast or dialog error is swallowed.
                            viewHolder.imageViewMessageRight.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final FragmentManager fm = ((FragmentActivity) activity)
                                            .getSupportFragmentManager();

                                    try {
                                        final ArrayList<Content> arrayListContent = (ArrayList<Content>) message
                                                .getContents();

                                        AlbumDialogFragment
                                                .newInstance(manager.getUser(),
                                                        arrayListContent, 0, 2)
                                                .show(fm, "fragment_album");
                                    } catch (Exception e) {
                                    }

                                }
                            });
                        }
                    } else {
                        // Hide voice call layout
                        viewHolder.tableLayoutMessageRight.setVisibility(View.GONE);

                        // Hide right picture message
                        viewHolder.imageViewMessageRight.setVisibility(View.GONE);
                        // No contents: the voice table, the thumbnail and its overlay are hidden,
                        // leaving text only.
                        viewHolder.imageViewMessageRightContentPlay.setVisibility(View.GONE);

                        // Right text message
                        if (!TextUtils.isEmpty(message.getText())
                                && !TextUtils.isEmpty(message.getText().trim())) {
                            // When text is present, the view's visibility stays VISIBLE from the
                            // reset made at the start of this branch.
                            viewHolder.textViewMessageRight.setText(Html.fromHtml(message
                                    .getText()));
                            viewHolder.textViewMessageRight.setMovementMethod(LinkMovementMethod
                                    .getInstance());
                        } else viewHolder.textViewMessageRight.setVisibility(View.GONE);
                    }

                    // State
                    boolean isPP = manager.isSubscribed(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID));
                    // State icons appear only when the current user is subscribed to the PP or the
                    // TM subscription id; otherwise the main state icon is hidden.
                    boolean isTM = manager.isSubscribed(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID));
                    if (isPP || isTM) {
                        viewHolder.imageViewMessageState.setVisibility(View.VISIBLE);
                        // Check if msg was read
                        if (message.getPropertyMessageStateRead() != null && message
                                .getPropertyMessageStateRead()) {
                            // The icon reflects getPropertyMessageStateRead, with null treated as
                            // not read. It goes on the table row when the voice table is visible
                            // and on the main state icon otherwise, hiding the other one. Example:
                            // a read voice message shows msg_read in the table row and hides the
                            // main icon; an unread text message shows msg_received on the main
                            // icon.
                            if (viewHolder.tableLayoutMessageRight.getVisibility() == View.VISIBLE) {
                                viewHolder.imageViewMessageStateTableRowMessageRight
                                        .setVisibility(View.VISIBLE);
                                viewHolder.imageViewMessageState.setVisibility(View.GONE);
                                viewHolder.imageViewMessageStateTableRowMessageRight
                                        .setImageResource(R.drawable.msg_read);
                            } else {
                                viewHolder.imageViewMessageStateTableRowMessageRight
                                        .setVisibility(View.GONE);
                                viewHolder.imageViewMessageState.setVisibility(View.VISIBLE);
                                viewHolder.imageViewMessageState
                                        .setImageResource(R.drawable.msg_read);
                            }
                        } else {
                            // Not read, or no read state: msg_received in the same place, chosen
                            // by the same rule.
                            if (viewHolder.tableLayoutMessageRight.getVisibility() == View.VISIBLE) {
                                viewHolder.imageViewMessageStateTableRowMessageRight
                                        .setVisibility(View.VISIBLE);
                                viewHolder.imageViewMessageState.setVisibility(View.GONE);
                                viewHolder.imageViewMessageStateTableRowMessageRight
                                        .setImageResource(R.drawable.msg_received);
                            } else {
                                viewHolder.imageViewMessageStateTableRowMessageRight
                                        .setVisibility(View.GONE);
                                viewHolder.imageViewMessageState.setVisibility(View.VISIBLE);
                                viewHolder.imageViewMessageState
                                        .setImageResource(R.drawable.msg_received);
                            }
                        }
                    } else {
                        viewHolder.imageViewMessageState.setVisibility(View.GONE);
                    }
                }
            }
        }

        // A date view was chosen for every incoming message and for every non-auto outgoing one,
        // promotional cards included; auto outgoing rows never show a date.
        if (textViewMessageDate != null)
            convertDate(message.getDate(), textViewMessageDate);

        return convertView;
    }

    /**
     * Prompt user to subscribe to package depending on the SKU product id
     *
     * @param skuProduct the product's SKU id
     */
    private void subscribePackPremium(final String skuProduct) {

        // A null or empty SKU is ignored. If the user already has it, an alert is shown; otherwise
        // the advantages dialog is offered, and failures while showing it are swallowed.
        if (!TextUtils.isEmpty(skuProduct)) {

            if (manager.isSubscribed(skuProduct)) {
                ViewUtils.alert(activity.getResources().getString(R.string.adv_alreadysubscribed));
            } else {

                // Requires the activity to be a FragmentActivity for the support fragment manager.
                FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                try {
                    AdvantagesDialogFragment.newInstance(skuProduct).show(fm, "advantages_dialog");
                } catch (Exception e) {
                    // failed
                }
            }

        }
    }

    /**
     * Shows the message time in the given view, hiding the view for a null date, a message under
     * twenty minutes old, or any failure while converting.
     */
    @SuppressLint("SimpleDateFormat")
    private void convertDate(final Date date, final TextView textViewMessageDate) {
        if (date != null) {
            try {
                // sdf0 uses the default zone and prints the date's local wall-clock fields. sdf
                // then reads those same fields as Paris time and prints them in the local zone,
                // and sdf0 parses the result back. Example: on a device at UTC, a date showing
                // 12:00 is read as 12:00 Paris winter time (11:00 UTC), printed as 11:00, and
                // frenchDate becomes 11:00 local. On a device set to Paris time the shift is zero.
                final SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String msgDate0 = sdf0.format(date);
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                final TimeZone parisZone = TimeZone.getTimeZone("Europe/Paris");
                final TimeZone localZone = TimeZone.getDefault();
                sdf.setTimeZone(parisZone);
                final Date tempDate = sdf.parse(msgDate0);
                Objects.requireNonNull(tempDate);
                sdf.setTimeZone(localZone);
                final String msgDate = sdf.format(tempDate);

                final Date currentDate = new Date();
                final Date frenchDate = sdf0.parse(msgDate);
                Objects.requireNonNull(frenchDate);
                // The age is measured against the shifted frenchDate, not the original date, so
                // the zone shift also moves the twenty-minute threshold.
                final long elapsedMillis = currentDate.getTime() - frenchDate.getTime();

                // 1,200,000 ms is twenty minutes. Example: a message 5 minutes old keeps its date
                // hidden; one 2 hours old from today shows only the time; one from yesterday shows
                // date and time.
                if (elapsedMillis >= 1200000) {
                    SimpleDateFormat timeFormat = null;
                    SimpleDateFormat dateTimeFormat = null;
                    // Locale.US.getLanguage() is "en", so any English language setting gets
                    // 12-hour US formats (14:05 shows as "02:05 PM"); every other language gets
                    // 24-hour day-first formats.
                    if (MobileUtils.getLanguage().equalsIgnoreCase(Locale.US.getLanguage())) {
                        timeFormat = new SimpleDateFormat("hh:mm a");
                        dateTimeFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
                    } else {
                        timeFormat = new SimpleDateFormat("HH:mm");
                        dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    }
                    final Calendar now = Calendar.getInstance();
                    final Calendar messageDay = Calendar.getInstance();
                    messageDay.setTime(frenchDate);
                    // The date is included whenever the day of year or the year differs, so 31
                    // December of last year and 31 December of this year are not treated as the
                    // same day.
                    if (now.get(Calendar.DAY_OF_YEAR) != messageDay.get(Calendar.DAY_OF_YEAR) || now.get(Calendar.YEAR) != messageDay.get(Calendar.YEAR)) {
                        textViewMessageDate.setText(dateTimeFormat.format(frenchDate));
                    } else {
                        textViewMessageDate.setText(timeFormat.format(frenchDate));
                    }
                    textViewMessageDate.setVisibility(View.VISIBLE);
                } else {
                    textViewMessageDate.setVisibility(View.GONE);
                }
            } catch (final Exception e) {
                textViewMessageDate.setVisibility(View.GONE);
            }
        } else {
            textViewMessageDate.setVisibility(View.GONE);
        }
    }

    /**
     * A user with content gets their picture loaded at 90dp. A user without content gets an avatar
     * unless they are the current user, in which case the image view is left as it is. A null user
     * is skipped.
     */
    private void displayProfilePicture(RoundedImageView imageView, User user) {

        if (user != null) {


            if (user.getContent() != null) {

                UserUtils.updateProfilePictureImageView(user, PixelUtil.dpToPx(90), pictureLoader, imageView);
            } else if (!user.equals(manager.getUser())) {

                UserUtils.updateProfileWithAvatarImageView(user, imageView);
            }
        }
    }

    /**
     * Picks the promo card frame from the first content's id read as a drawable resource id. The
     * three TM-related drawables share one frame, and voice and NA each have their own.
     */
    private Drawable getPromotionalMsgFrameBackground(final Message message) {

        String contentId = null;

        if (message.getContents() != null && message.getContents().size() > 0) {

            contentId = message.getContents().get(0).getId();
        }

        if (!TextUtils.isEmpty(contentId)) {

            // The content id must be numeric; parseInt throws for anything else, and neither this
            // method nor getView catches it.
            final int drawableId = Integer.parseInt(contentId);

            if (drawableId > 0) {

                if (drawableId == R.drawable.tm_priority_promo_msg_en || drawableId == R.drawable.tm_priority_promo_msg_fr || drawableId == R.drawable.tm_promo_msg) {

                    return ChatApplication.getInstance().getDrawable(R.drawable.custom_shape_promotion_tm);
                } else if (drawableId == R.drawable.voice_promo_msg) {

                    return ChatApplication.getInstance().getDrawable(R.drawable.custom_shape_promotion_voice);
                } else if (drawableId == R.drawable.na_promo_msg) {

                    return ChatApplication.getInstance().getDrawable(R.drawable.custom_shape_promotion_na);
                }
            }
        }

        // Null for no contents, an empty id, a non-positive id or an unrecognized drawable;
        // setBackground(null) then removes the card's frame.
        return null;
    }

    /**
     * Same id-to-drawable matching as the frame method, returning the matching price background
     * colour.
     */
    @ColorInt
    private int getPromotionalMsgDrawableBackground(final Message message) {

        String contentId = null;

        if (message.getContents() != null && message.getContents().size() > 0) {

            contentId = message.getContents().get(0).getId();
        }

        if (!TextUtils.isEmpty(contentId)) {

            final int drawableId = Integer.parseInt(contentId);

            if (drawableId > 0) {

                if (drawableId == R.drawable.tm_priority_promo_msg_en || drawableId == R.drawable.tm_priority_promo_msg_fr || drawableId == R.drawable.tm_promo_msg) {

                    return ChatApplication.getInstance().getResources().getColor(R.color.tm_price_background);
                } else if (drawableId == R.drawable.voice_promo_msg) {

                    return ChatApplication.getInstance().getResources().getColor(R.color.voice_price_background);
                } else if (drawableId == R.drawable.na_promo_msg) {

                    return ChatApplication.getInstance().getResources().getColor(R.color.na_price_background);
                }
            }
        }

        // 0 is the fully transparent ARGB colour, so an unrecognized id leaves the inner layout
        // without a visible colour.
        return 0;
    }

    /**
     * Holds every child view looked up once per inflated row and is stored as the row tag; getView
     * rebinds all of them on each call because rows are reused across messages.
     */
    private static class ViewHolder {

        TextView textViewMessageDateLeft;

        RelativeLayout relativeLayoutMessageLeft;

        TextView textViewMessageLeft;

        ImageView imageViewMessageLeft;

        /**
         * Play overlay over the left thumbnail; its visibility is set by
         * PictureUtils.displayContent or hidden when there is no thumbnail.
         */
        ImageView imageViewMessageLeftContentPlay;

        TextView textViewMessageDateRight;

        RelativeLayout relativeLayoutMessageRight;

        TextView textViewMessageRight;

        ImageView imageViewMessageRight;

        ImageView imageViewMessageRightContentPlay;

        /**
         * Main read-state icon for outgoing text and picture messages; hidden when the voice table
         * row carries the state icon instead.
         */
        ImageView imageViewMessageState;

        RelativeLayout relativeLayoutMessagePromo;

        LinearLayout linearLayoutMessagePromo;

        ImageView imageViewMessagePromo;

        TextView textViewMessagePromo;

        TableLayout tableLayoutMessageLeft;

        TextView textViewTableRowMessageLeft;

        ImageView imageViewPLayTableRowMessageLeft;

        TableLayout tableLayoutMessageRight;

        TextView textViewTableRowMessageRight;

        ImageView imageViewPLayTableRowMessageRight;

        /**
         * State icon inside the outgoing voice row, used only when tableLayoutMessageRight is
         * visible.
         */
        ImageView imageViewMessageStateTableRowMessageRight;

        RoundedImageView imageViewPhotoRight;

        RoundedImageView imageViewPhotoLeft;

        /**
         * Shown only on regular incoming rows, where its click starts recaptchaVerification for
         * that message.
         */
        Button buttonWarning;
    }
}
