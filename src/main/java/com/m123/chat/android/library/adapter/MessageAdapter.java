/*
 * Renders a mixed list in a RecyclerView, showing each Dialog as a conversation row and any other
 * item as a native ad slot. getItemViewType sorts items by that test, onCreateViewHolder inflates
 * the matching layout and wires listeners once per holder, and onBindViewHolder hands the item to
 * the holder's bind. Swipe and long-click selection are not kept in the adapter: they are flags on
 * each dialog's other User, which bind reads and the Cancel button clears. The items list is the
 * caller's own reference, so the caller must notify the adapter after changing it.
 */
package com.m123.chat.android.library.adapter;

import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.listener.CustomItemClickListener;
import com.m123.chat.android.library.utils.PixelUtil;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.m123.chat.android.library.view.RoundedImageView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the dialogs with new messages. Items are {@link Dialog}s, {@link NativeAd}s or null (an ad
 * slot with no ad yet). A dialog row can be clicked, long clicked and swiped; the swipe reveals its
 * Cancel and Delete buttons.
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type for rows whose item is a Dialog; every other item, NativeAd or null, uses
     * VIEW_TYPE_AD.
     */
    private static final int VIEW_TYPE_DIALOG = 0;
    private static final int VIEW_TYPE_AD = 1;

    /**
     * Held by reference, not copied; a null list makes getItemCount report zero rows.
     */
    private ArrayList<Object> items;
    private FragmentActivity activity;
    private Manager manager;
    private PictureLoader pictureLoader;
    private CustomItemClickListener customItemClickListener;
    /**
     * Attached to the root of every dialog row and to no ad row.
     */
    private View.OnTouchListener swipeDetector;

    /**
     * @param handler not used by the new messages list (null)
     * @param mode kind of list, 1 for the new messages (the only one)
     */
    public MessageAdapter(ArrayList<Object> items, FragmentActivity activity, Manager manager, PictureLoader pictureLoader, CustomItemClickListener customItemClickListener, View.OnTouchListener swipeDetector, Handler handler, int mode) {
        this.items = items;
        this.activity = activity;
        this.manager = manager;
        this.pictureLoader = pictureLoader;
        this.customItemClickListener = customItemClickListener;
        this.swipeDetector = swipeDetector;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: items [Dialog, null, NativeAd] give types 0, 1, 1, because null fails
        // instanceof just like an ad.
        return (items.get(position) instanceof Dialog) ? VIEW_TYPE_DIALOG : VIEW_TYPE_AD;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Ad rows get no touch or click listeners, so they cannot be swiped or selected.
        if (viewType == VIEW_TYPE_AD) {
            return new AdViewHolder(inflater.inflate(R.layout.list_item_message_ad, parent, false));
        }
        final DialogViewHolder holder = new DialogViewHolder(inflater.inflate(R.layout.list_item_message, parent, false));

        // The root is the RecyclerView child, so the swipe detector can find the row's position.
        holder.itemView.setOnTouchListener(swipeDetector);
        if (customItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, not captured at creation, so it follows
                    // moves and recycling; it may be RecyclerView.NO_POSITION and is passed on
                    // unchecked.
                    customItemClickListener.onClick(v, holder.getAdapterPosition());
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return customItemClickListener.onItemLongClick(v, holder.getAdapterPosition());
                }
            });
            // Delete is only wired when a listener exists, and it passes the row root rather than
            // the button so the listener gets the same view as a row click.
            holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customItemClickListener.onDeleteItemClick(holder.itemView, holder.getAdapterPosition());
                }
            });
        }
        // Cancel closes the swiped row: the row comes back at the next bind.
        holder.buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The NO_POSITION check keeps items.get from being called with -1 while the row is
                // being removed or laid out.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && items.get(position) instanceof Dialog) {
                    User otherUser = ((Dialog) items.get(position)).getOtherUser();
                    if (otherUser != null) {
                        otherUser.setSelectedForDeletionBySwipe(false);
                    }
                    // A full refresh rebinds every row, so bind resets this row's margins and
                    // turns its buttons off again.
                    notifyDataSetChanged();
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast in each branch holds because the holder was created for the view type that
        // getItemViewType chose for this same position.
        Object item = items.get(position);
        if (holder instanceof DialogViewHolder) {
            ((DialogViewHolder) holder).bind((Dialog) item);
        } else {
            ((AdViewHolder) holder).bind((NativeAd) item);
        }
    }

    /**
     * Get the text of the last message received from the other user
     */
    private static String getLastMessageText(Dialog dialog) {
        // Walks the messages from the end backwards and returns the first one the other user sent,
        // skipping null messages and those of type 10. Example: [A from other, B from self]
        // returns A's text.
        User otherUser = dialog.getOtherUser();
        if (dialog.getMessages() != null && otherUser != null) {
            for (int i = dialog.getMessages().size() - 1; i >= 0; i--) {
                Message message = dialog.getMessages().get(i);
                if (message != null && message.getType() != 10 && otherUser.getPersistentId() != null
                        && otherUser.getPersistentId().equals(message.getSenderPersistentIdentification())) {
                    return message.getText();
                }
            }
        }
        // Also reached when the other user has no persistent id, since no sender can then match.
        return null;
    }

    class DialogViewHolder extends RecyclerView.ViewHolder {

        LinearLayout linearLayoutItem;
        RoundedImageView imageViewPicture;
        TextView textViewNickname;
        TextView textViewInfo;
        TextView textViewText;
        TextView textViewCount;
        ImageView imageViewType;
        Button buttonCancel;
        Button buttonDelete;

        DialogViewHolder(View view) {
            super(view);
            linearLayoutItem = view.findViewById(R.id.linearLayoutItem);
            imageViewPicture = view.findViewById(R.id.imageViewMessagePicture);
            textViewNickname = view.findViewById(R.id.textViewMessageNickname);
            textViewInfo = view.findViewById(R.id.textViewMessageInfo);
            textViewText = view.findViewById(R.id.textViewMessageText);
            textViewCount = view.findViewById(R.id.textViewMessageCount);
            imageViewType = view.findViewById(R.id.imageViewMessageType);
            buttonCancel = view.findViewById(R.id.buttonCancel);
            buttonDelete = view.findViewById(R.id.buttonDelete);

            // Runs once per holder, so recycled rows keep the typeface without redoing it at each
            // bind.
            ViewUtils.updateTypeFace(Arrays.asList(textViewNickname, textViewInfo, textViewText, textViewCount, buttonCancel, buttonDelete));
        }

        void bind(Dialog dialog) {
            User user = dialog.getOtherUser();

            // A swipe leaves margins on the row; a swiped row shows its buttons in place of the row.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) linearLayoutItem.getLayoutParams();
            // Margins are reset on every bind because a recycled holder may still carry the
            // margins of a row swiped earlier.
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            linearLayoutItem.setLayoutParams(layoutParams);

            // INVISIBLE rather than GONE keeps the row's height, so the revealed buttons sit in
            // the same space the row took.
            boolean swiped = user != null && user.isSelectedForDeletionBySwipe();
            linearLayoutItem.setVisibility(swiped ? View.INVISIBLE : View.VISIBLE);
            buttonCancel.setVisibility(swiped ? View.VISIBLE : View.GONE);
            buttonDelete.setVisibility(swiped ? View.VISIBLE : View.GONE);

            // The long-click selection is shown as a gray background; both cases set a color, so a
            // recycled row never keeps an old highlight.
            boolean selected = user != null && user.isSelectedForDeletionByLongClick();
            linearLayoutItem.setBackgroundColor(ContextCompat.getColor(activity, selected ? android.R.color.darker_gray : android.R.color.white));

            // Swipe and selection state are applied before this return, so they hold even for a
            // dialog without an other user.
            if (user == null) {
                return;
            }
            textViewNickname.setText(UserUtils.getPseudoToDisplay(user.getNickname()));
            // The country label is added after " - " only when it is non-empty, so a user without
            // one shows just the age text.
            String info = activity.getString(R.string.menu_message_age, user.getAge());
            if (!TextUtils.isEmpty(user.getCountryLabel())) {
                info = info + " - " + user.getCountryLabel();
            }
            textViewInfo.setText(info);
            String text = getLastMessageText(dialog);
            textViewText.setText(text != null ? text : "");
            imageViewType.setImageResource(dialog.getDrawableIdLastMsgType());

            // Unread messages are counted against the signed-in user from the manager; the badge
            // is hidden when the count is zero.
            int count = dialog.getNumberOfUnreadMessage(manager.getUser());
            textViewCount.setText(Integer.toString(count));
            textViewCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);

            // The picture is requested at 90dp converted to pixels for the current screen density.
            UserUtils.updateProfilePictureImageView(user, PixelUtil.dpToPx(90), pictureLoader, imageViewPicture);
        }
    }

    class AdViewHolder extends RecyclerView.ViewHolder {

        FrameLayout frameLayoutAd;

        AdViewHolder(View view) {
            super(view);
            frameLayoutAd = view.findViewById(R.id.frameLayoutMessageAd);
        }

        void bind(NativeAd nativeAd) {
            // Cleared first so a recycled slot never shows the ad from its previous position.
            frameLayoutAd.removeAllViews();
            // An empty slot takes no room until its ad is loaded.
            if (nativeAd == null) {
                frameLayoutAd.setVisibility(View.GONE);
                return;
            }
            // Inflated with attachToRoot false so the NativeAdView is returned and can be
            // configured before it is added to the slot.
            NativeAdView adView = (NativeAdView) LayoutInflater.from(activity).inflate(R.layout.ad_native, frameLayoutAd, false);
            TextView headline = adView.findViewById(R.id.ad_headline);
            headline.setText(nativeAd.getHeadline());
            adView.setHeadlineView(headline);
            // The headline view is registered before setNativeAd so the ad SDK knows which view
            // shows the headline when the ad is bound.
            adView.setNativeAd(nativeAd);
            frameLayoutAd.addView(adView);
            frameLayoutAd.setVisibility(View.VISIBLE);
        }
    }
}
