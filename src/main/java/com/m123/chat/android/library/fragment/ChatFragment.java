/*
 * Shows one conversation inside ChatPagerFragment and sends text and pictures through the shared
 * Manager. newInstance stores the dialog and the page position in the arguments, and onCreate
 * reads them and asks the parent pager which page is visible. onCreateView then builds the header,
 * the message list and a SendMessageHandler, and wires the buttons. While the page is resumed,
 * ReceiverChat listens for broadcasts that redraw the list, show that the recipient left, or send
 * a picture picked in AlbumContentSelectDialogFragment. The adapter gets both this page's position
 * and the visible position.
 */
package com.m123.chat.android.library.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.adapter.ChatMessagesAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.dialog.AlbumContentSelectDialogFragment;
import com.m123.chat.android.library.fragment.dialog.AlbumDialogFragment;
import com.m123.chat.android.library.handler.SendMessageHandler;
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.PixelUtil;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.m123.chat.android.library.view.RoundedImageView;

import java.util.ArrayList;

/**
 * One conversation: the other user's header, the messages, and the text and picture senders.
 * Its receivers are registered only while it is resumed, which within the pager means while it is
 * the page shown.
 */
public class ChatFragment extends Fragment {

    /**
     * Must be set before onCreateView, because initComponents calls dialog.getOtherUser() without
     * a null check.
     */
    private Dialog dialog;

    /**
     * This page's position in the pager.
     */
    private int currentDialogPosition;

    /**
     * Starts from the parent pager's value and is changed later by updateVisibleDialogPosition. It
     * is handed to the adapter together with currentDialogPosition.
     */
    private int visibleDialogPosition;

    private Manager manager;

    /**
     * Built in initComponents, so it is null until the view exists; updateVisibleDialogPosition
     * and refreshMessages check for that.
     */
    private ChatMessagesAdapter chatMessagesAdapter;

    /**
     * Receives the outcome of every manager.sendMessage call from this page, for typed text and
     * for picked pictures alike, and is given this fragment and the adapter.
     */
    private SendMessageHandler sendMessageHandler;

    private ListView listViewMessages;
    private EditText editTextMessage;
    private TextView textViewRecipientDisconnected;

    private ReceiverChat receiverChat;
    /**
     * Prevents a second ReceiverChat from being registered, and prevents an unregister call with
     * no matching register, which Android rejects with an exception.
     */
    private boolean isReceiverRegistered = false;

    /**
     * newInstance
     *
     * @param dialog   the conversation shown
     * @param position its position in the pager
     * @return the ChatFragment object.
     */
    public static ChatFragment newInstance(Dialog dialog, int position) {
        ChatFragment chatFragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putParcelable("DIALOG", dialog);
        args.putInt("POSITION", position);
        chatFragment.setArguments(args);
        return chatFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            dialog = getArguments().getParcelable("DIALOG");
            currentDialogPosition = getArguments().getInt("POSITION");
        }
        // The pager may already be showing another page, so the visible position is taken from it;
        // outside a ChatPagerFragment this page counts as the visible one. Example: a page created
        // at position 2 while the pager shows 3 starts its adapter with current 2 and visible 3.
        visibleDialogPosition = (getParentFragment() instanceof ChatPagerFragment) ? ((ChatPagerFragment) getParentFragment()).getVisiblePosition() : currentDialogPosition;
        manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        initComponents(view);
        onClickListener(view);

        return view;
    }

    /**
     * initComponents
     */
    private void initComponents(View view) {
        final User otherUser = dialog.getOtherUser();
        final PictureLoader pictureLoader = PictureLoader.getInstance(getActivity());

        TextView textViewPseudo = view.findViewById(R.id.textViewChatPseudo);
        RoundedImageView imageViewPhoto = view.findViewById(R.id.imageViewChatPhoto);
        listViewMessages = view.findViewById(R.id.listViewChatMessages);
        editTextMessage = view.findViewById(R.id.editTextChatMessage);
        textViewRecipientDisconnected = view.findViewById(R.id.textViewChatRecipientDisconnected);

        textViewPseudo.setText(UserUtils.getPseudoToDisplay(otherUser.getNickname()));
        // A profile picture is loaded at 90 dp through the shared loader; without one, an avatar
        // is shown instead.
        if (otherUser.getContent() != null) {
            UserUtils.updateProfilePictureImageView(otherUser, PixelUtil.dpToPx(90), pictureLoader, imageViewPhoto);
        } else {
            UserUtils.updateProfileWithAvatarImageView(otherUser, imageViewPhoto);
        }

        chatMessagesAdapter = new ChatMessagesAdapter(getActivity(), dialog, manager, currentDialogPosition, visibleDialogPosition, pictureLoader);
        listViewMessages.setAdapter(chatMessagesAdapter);
        // Selects the last row, so the list opens at its end.
        listViewMessages.setSelection(chatMessagesAdapter.getCount() - 1);

        // Created after the adapter, because the handler takes the adapter as an argument.
        sendMessageHandler = new SendMessageHandler(manager, this, chatMessagesAdapter);
    }

    /**
     * onClickListener
     */
    private void onClickListener(View view) {
        Button buttonSend = view.findViewById(R.id.buttonChatSend);
        Button buttonPicture = view.findViewById(R.id.buttonChatPicture);
        RoundedImageView imageViewPhoto = view.findViewById(R.id.imageViewChatPhoto);

        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editTextMessage.getText().toString();
                // Text made only of spaces is not sent. Text with content is sent untrimmed, with
                // any leading spaces kept.
                if (!TextUtils.isEmpty(text.trim())) {
                    // The cast selects the sendMessage variant whose third parameter is a Content;
                    // null there means a message with text only.
                    manager.sendMessage(sendMessageHandler, text, (Content) null);
                    // The field and the keyboard are cleared straight away, without waiting for
                    // the send result.
                    editTextMessage.setText("");
                    KeyboardUtils.close(editTextMessage);
                }
            }
        });

        buttonPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen picture comes back later as an AlbumContentSelectedEvent broadcast,
                // which ReceiverChat handles.
                if (getActivity() != null) {
                    try {
                        // Any exception from show is dropped, so the picker simply does not open.
                        AlbumContentSelectDialogFragment.newInstance().show(getActivity().getSupportFragmentManager(), "fragment_albumcontent");
                    } catch (Exception e) {
                    }
                }
            }
        });

        // The other user's picture opens the album viewer on that picture and the albums the
        // server shows, where the user can be reported.
        imageViewPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Content content = dialog.getOtherUser().getContent();
                if (content != null && getActivity() != null) {
                    // getUserData is called off the UI thread. The profile picture is always added
                    // first, ahead of the album contents.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final User user = manager.getUserData(dialog.getOtherUser());
                            final ArrayList<Content> contents = new ArrayList<>();
                            contents.add(content);
                            // When the user data cannot be read, the viewer opens with the profile
                            // picture alone.
                            if (user != null) {
                                contents.addAll(user.getContentsAlbums());
                            }
                            // The activity is read again here because the fragment may have been
                            // detached while the worker ran; in that case nothing is shown.
                            final FragmentActivity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Index 0 opens the viewer on the profile picture that
                                            // was added first to the list.
                                            AlbumDialogFragment.newInstance(dialog.getOtherUser(), contents, 0, 1).show(activity.getSupportFragmentManager(), "fragment_album");
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered first, so the refresh that follows draws messages that
        // arrived during the pause, and broadcasts draw the later ones.
        registerReceiver();
        refreshMessages();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the resumed page reacts to broadcasts. If every page kept its receiver, one picked
        // picture would be sent in every open conversation.
        unregisterReceiver();
    }

    /**
     * Called by the pager when the page shown changes. The messages are drawn again, so that the
     * shown page marks the other user's messages as read.
     *
     * @param visibleDialogPosition the position of the page shown
     */
    public void updateVisibleDialogPosition(int visibleDialogPosition) {
        this.visibleDialogPosition = visibleDialogPosition;
        if (chatMessagesAdapter != null) {
            // The adapter keeps its own copy of the position, so both copies are updated before
            // the redraw.
            chatMessagesAdapter.updateVisibleDialogPosition(visibleDialogPosition);
            chatMessagesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Draws the messages again and shows the last one.
     */
    private void refreshMessages() {
        if (chatMessagesAdapter != null) {
            chatMessagesAdapter.notifyDataSetChanged();
            listViewMessages.setSelection(chatMessagesAdapter.getCount() - 1);
        }
    }

    /**
     * Shows that the other user left.
     */
    private void showRecipientDisconnected() {
        // The {pseudo} placeholder in the string resource is replaced with the other user's
        // display name. Nothing in this class hides the banner again.
        textViewRecipientDisconnected.setText(ChatApplication.getInstance().getString(R.string.chatRecipientDisconnected).replace("{pseudo}", UserUtils.getPseudoToDisplay(dialog.getOtherUser().getNickname())));
        textViewRecipientDisconnected.setVisibility(View.VISIBLE);
    }

    /**
     * Register receivers
     */
    private void registerReceiver() {
        if (getActivity() != null && !isReceiverRegistered) {
            receiverChat = new ReceiverChat();
            // These are plain action names, so a broadcast with any of them that reaches the
            // activity's registered receiver is handled by the resumed page.
            IntentFilter intentFilter = new IntentFilter("com.m123.chat.android.library.UpdateChatMessageAdapterEvent");
            intentFilter.addAction("com.m123.chat.android.library.NewMessageEvent");
            intentFilter.addAction("com.m123.chat.android.library.RecipientDisconnectedEvent");
            intentFilter.addAction("com.m123.chat.android.library.AlbumContentSelectedEvent");
            getActivity().registerReceiver(receiverChat, intentFilter);
            isReceiverRegistered = true;
        }
    }

    /**
     * Unregister receivers
     */
    private void unregisterReceiver() {
        if (isReceiverRegistered && getActivity() != null) {
            getActivity().unregisterReceiver(receiverChat);
            isReceiverRegistered = false;
        }
    }

    /**
     * Refreshes the messages after a send or a poll, shows that the recipient left, and sends the
     * picture chosen in the album picker.
     */
    public class ReceiverChat extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored, so the switch on a String never receives
            // null.
            if (intent == null || intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case "com.m123.chat.android.library.RecipientDisconnectedEvent":
                    showRecipientDisconnected();
                    break;
                case "com.m123.chat.android.library.AlbumContentSelectedEvent":
                    // An event without the content extra sends nothing. A picked content is sent
                    // with empty text.
                    Content content = intent.getParcelableExtra("ALBUMCONTENTSELECTED");
                    if (content != null) {
                        manager.sendMessage(sendMessageHandler, "", content);
                    }
                    break;
                // Both events share one refresh, which redraws the list and scrolls to its end.
                case "com.m123.chat.android.library.UpdateChatMessageAdapterEvent":
                case "com.m123.chat.android.library.NewMessageEvent":
                    refreshMessages();
                    break;
                default:
                    break;
            }
        }
    }
}
