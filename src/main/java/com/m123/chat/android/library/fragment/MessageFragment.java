/*
 * Shows the conversations that have new messages in a RecyclerView, mixing Dialog entries with
 * native ad slots, and lets the user open a conversation, delete one by swiping it aside, or
 * select several by long click and delete them together. The list in objects is built from the
 * manager's filtered dialogs and rebuilt by reloadMessages when messageRefreshAllowed is set to
 * true, when a new-message broadcast arrives while this fragment is current, and in onResume. One
 * actionInProgress state gates the work: starting a swipe or a long-click selection unregisters
 * the broadcast receiver and sets the refresh flag to false. Deletions are requested from the
 * manager with a main-looper handler, and its replies reach updateView, which removes entries and
 * may end the action and restore the receiver and flag. A users-status thread runs from view
 * creation or resume until pause.
 */
package com.m123.chat.android.library.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.MessageAdapter;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.business.thread.UsersStatusThread;
import com.m123.chat.android.library.listener.CustomItemClickListener;
import com.m123.chat.android.library.utils.AdvertisingUtils;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.PixelUtil;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.m123.chat.android.library.viewmodel.MessageViewModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * {@link Fragment} Page messages
 */
public class MessageFragment extends Fragment
{
	/**
	 * Handler bound to the main looper that holds the fragment only through a weak reference, so a
	 * pending deletion reply does not keep a destroyed fragment alive; a message arriving after
	 * the fragment is collected is dropped.
	 */
	private static class WeakRefHandler extends Handler
	{
		private WeakReference<MessageFragment> weakReference;

		private WeakRefHandler(final MessageFragment messageFragment)
		{
			super(Looper.getMainLooper());
			weakReference = new WeakReference<MessageFragment>(messageFragment);
		}

		/**
		 * Retargets the handler when initHandler runs again on the same instance, for example when
		 * the view is recreated, so replies reach the current fragment.
		 */
		private void setTarget(MessageFragment messageFragment)
		{
			weakReference.clear();
			weakReference = new WeakReference<MessageFragment>(messageFragment);
		}

		@Override
		public void handleMessage(Message msg)
		{
			MessageFragment messageFragment = weakReference.get();

			if(messageFragment != null)
			{
				messageFragment.updateView(msg);
			}
		}
	}

	// --- Model
	private ArrayList<Object> objects;

	// --- Components
	private RecyclerView recyclerViewMessage;
	private ProgressBar progressBarWait;
	private TextView textViewCount;
	private TextView textViewNoMessage;
	private TextView textViewNumberFilteredMessages;
	private TextView textViewFilteredMessageViewLink;
	private RelativeLayout relativeLayoutDelete;
	private Button buttonDelete, buttonCancel;

	// --- Variables
	private Manager manager;
	private PictureLoader pictureProfileLoader;
	private MessageAdapter messageAdapter;
	/**
	 * Passed to ChatPagerFragment.newInstance when a conversation is opened; set in onCreate.
	 */
	private int rootFragment;
	private WeakRefHandler weakRefHandler;
	/**
	 * Guards registerReceiver so the receiver is registered at most once until unregisterReceiver
	 * succeeds.
	 */
	private boolean isReceiverRegistered = false;
	private ReceiverMessage receiverMessage;
	/**
	 * Adapter position of the row being swiped, or -1 when no swipe is active; onTouch moves the
	 * row only when the touched position matches it.
	 */
	private int itemSwipePosition = -1;
	private LinearLayout linearLayoutItemSwipe;
	/**
	 * Number of deletion replies still expected during a long-click deletion; updateView counts it
	 * down and ends the action on the last reply.
	 */
	private int nbDialogToDelete = 0;
	private SwipeDetector swipeDetector = null;
	private UsersStatusThread usersStatusThread;
	private CustomItemClickListener customItemClickListener;
	private MessageViewModel messageViewModel = null;
	/**
	 * Starts as true; the observer set in onCreate calls reloadMessages each time the value is set
	 * to true, and a value of false triggers no reload.
	 */
	private MutableLiveData<Boolean> messageRefreshAllowed = new MutableLiveData<>(true);
	/**
	 * Ads delivered by preLoadNativeAds, in the order their loads complete; loadNativeAds takes
	 * entry 0 for the first slot and entry 1 for the second.
	 */
	private ArrayList<NativeAd> nativeAds = new ArrayList<NativeAd>();
	/**
	 * Last first-completely-visible position recorded by the scroll listener, used by loadView to
	 * restore the scroll after a refresh.
	 */
	private int firstCompletelyVisibleItemPosition = 0;
	/**
	 * Current user action; NO_ACTION means the receiver and list refresh may run, and swipe and
	 * long-click modes exclude each other.
	 */
	private Action actionInProgress = Action.NO_ACTION;

	/**
	 * Touch listener for rows that turns a horizontal drag into a swipe: past MIN_MOVE pixels it
	 * follows the finger, and on release past MIN_SWIPE pixels it slides the row off and shows the
	 * delete and cancel buttons.
	 */
	public class SwipeDetector implements View.OnTouchListener
	{
		/**
		 * Horizontal distance in pixels a drag must reach, with vertical drift below the same
		 * value, before it counts as a swipe.
		 */
		int MIN_MOVE = 30;
		/**
		 * Horizontal distance in pixels at release that commits the swipe; shorter drags animate
		 * the row back to offset 0.
		 */
		int MIN_SWIPE = 200;
		private float downX, downY;
		float deltaX = 0, deltaY = 0;
		/**
		 * Screen width in pixels, read lazily on the first touch; the committed swipe slides the
		 * row this far.
		 */
		private int MAX_SWIPE = 0;// définition de la taille max de la vue
		private SwipeAction mSwipeDetected = SwipeAction.None;

		private SwipeDetector()
		{}

		/**
		 * Used by onItemLongClick so a long press that is part of a swipe does not also start a
		 * selection.
		 */
		boolean swipeNotDetected()
		{
			return (mSwipeDetected == SwipeAction.None);
		}

		// methode qui va effectuer le déplacement de la vue
		private void swipe(View view, int offset)
		{
			// Offsets the row by moving both margins in opposite directions, so it keeps its width
			// while shifting; the cast needs the row's parent to be a RelativeLayout.
			if(view != null)
			{
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
				
				if(layoutParams != null)
				{
					// Example: a drag from x=500 to x=300 gives offset -200, so leftMargin becomes
					// -200 and rightMargin 200, moving the row 200 pixels left.
					layoutParams.rightMargin = -offset;
					layoutParams.leftMargin = offset;
				}

				view.setLayoutParams(layoutParams);
			}
		}

		// methode qui va effectuer l'animation
		private void swipeAnimation(final View view, final int offset)
		{
			if(view != null)
			{
				final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();

				// Two 300 ms animators, one per margin, run together from the current margins to
				// the target offset, requesting a layout on each frame.
				ValueAnimator marginAnimator = ValueAnimator.ofInt(layoutParams.rightMargin, -offset);
				marginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
				{
					@Override
					public void onAnimationUpdate(ValueAnimator valueAnimator)
					{
						layoutParams.rightMargin = (Integer)valueAnimator.getAnimatedValue();
						view.requestLayout();
					}
				});
				marginAnimator.setDuration(300);

				ValueAnimator marginAnimator2 = ValueAnimator.ofInt(layoutParams.leftMargin, offset);
				marginAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
				{
					@Override
					public void onAnimationUpdate(ValueAnimator valueAnimator)
					{
						layoutParams.leftMargin = (Integer)valueAnimator.getAnimatedValue();
						view.requestLayout();
					}
				});
				marginAnimator2.setDuration(300);

				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.play(marginAnimator).with(marginAnimator2);
				animatorSet.start();

				animatorSet.addListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animator)
					{}

					@Override
					public void onAnimationRepeat(Animator animator)
					{}

					@Override
					public void onAnimationEnd(Animator animator)
					{
						// Rebinds all rows once the slide ends, so the adapter can redraw the row
						// for its new selection state.
						if(messageAdapter != null)
						{
							messageAdapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onAnimationCancel(Animator animator)
					{}
				});
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Reads the display width only once; a reported width of 0 falls back to 1500 pixels.
			if(MAX_SWIPE == 0 && getActivity() != null)
			{
				WindowManager windowManager = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
				if(windowManager != null)
				{
					Display display = windowManager.getDefaultDisplay();
					Point size = new Point();

					// recuperation de la taille max du téléphone
					display.getSize(size);
					MAX_SWIPE = (size.x > 0) ? size.x : 1500;
				}
			}

			View item = null;
			
			// The touched view is resolved to its adapter position and then back to a child index
			// by subtracting the first visible position, because getChildAt counts only attached
			// children.
			int itemPosition = recyclerViewMessage.getChildAdapterPosition(v);
			
			if(recyclerViewMessage.getLayoutManager() != null)
			{
				int firstVisibleItemPosition =  ((LinearLayoutManager)recyclerViewMessage.getLayoutManager()).findFirstVisibleItemPosition();
				
				item = recyclerViewMessage.getChildAt(itemPosition - firstVisibleItemPosition);
			}

			// Acts only on rows that hold a Dialog; ad slots and null placeholders let every event
			// through with false.
			if(item != null && itemPosition < objects.size() && objects.get(itemPosition) != null)
			{
				Object object = objects.get(itemPosition);

				if(object instanceof Dialog)
				{
					Dialog dialog = (Dialog)object;

					User otherUser = dialog.getOtherUser();

					if(otherUser != null)
					{
						// A row already selected by long click or by swipe ignores further swipes.
						if(!otherUser.isSelectedForDeletionByLongClick() && !otherUser.isSelectedForDeletionBySwipe())
						{
							switch(event.getAction())
							{
								// appui sur l'ecran
								case MotionEvent.ACTION_DOWN:
								{
									// prends la position du click
									downX = event.getX();
									downY = event.getY();
									mSwipeDetected = SwipeAction.None;

									// Returning false on ACTION_DOWN leaves the event to the row's
									// click and long-click handling.
									return false;
								}
								// fin du click
								case MotionEvent.ACTION_UP:
								{
									// deltaX is positive when the finger moved left
									// (right-to-left) and negative when it moved right.
									deltaX = downX - event.getX();

									// A release counts only if ACTION_MOVE started a swipe;
									// otherwise false is returned and the touch stays a click.
									if(actionInProgress == Action.SWIPE_ITEM)
									{
										int distance = 0;

										// si la valeur du deplacement
										// est supérieur a la valeur de
										// déplacement minimum
										if (Math.abs(deltaX) >= MIN_SWIPE)
										{
											// Committing marks the user as swipe-selected, which
											// blocks further swipes and clicks on the row and lets
											// onDeleteItemClick delete it.
											if(dialog.getOtherUser() != null)
											{
												dialog.getOtherUser().setSelectedForDeletionBySwipe(true);
											}

											if (deltaX < 0 || deltaX > 0)
											{
												mSwipeDetected = (deltaX < 0) ? SwipeAction.LR : SwipeAction.RL;

												// Example: with MAX_SWIPE 1080, a right-to-left
												// release of deltaX 250 gives distance -1080,
												// sliding the row fully off to the left.
												distance = (deltaX < 0) ? MAX_SWIPE : -MAX_SWIPE;

												// The animation must start before stopSwipeAction,
												// which clears linearLayoutItemSwipe.
												swipeAnimation(linearLayoutItemSwipe, distance);
												
												stopSwipeAction();

												Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
												
												Button buttonCancelTmp = item.findViewById(R.id.buttonCancel);
												buttonCancelTmp.setAnimation(animation);
												buttonCancelTmp.setVisibility(View.VISIBLE);

												Button buttonDeleteTmp = item.findViewById(R.id.buttonDelete);
												buttonDeleteTmp.setAnimation(animation);
												buttonDeleteTmp.setVisibility(View.VISIBLE);

												// Consumes the release so it is not also delivered
												// as a click on the row.
												return true;
											}
										}
										// Release shorter than MIN_SWIPE: distance is still 0, so
										// the row animates back to its resting margins and the
										// buttons fade out.
										swipeAnimation(linearLayoutItemSwipe, distance);
										
										stopSwipeAction();

										Animation animation2 = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
										
										Button buttonCancelTmp2 = item.findViewById(R.id.buttonCancel);
										buttonCancelTmp2.setAnimation(animation2);
										buttonCancelTmp2.setVisibility(View.GONE);

										Button buttonDeleteTmp2 = item.findViewById(R.id.buttonDelete);
										buttonDeleteTmp2.setAnimation(animation2);
										buttonDeleteTmp2.setVisibility(View.GONE);

										return true;
									}
									return false;
								}
								// déplacement en cours
								case MotionEvent.ACTION_MOVE:
								{
									// Both deltas are measured from the ACTION_DOWN point, not
									// from the previous move.
									deltaX = downX - event.getX();
									deltaY = downY - event.getY();

									// si le mouvement actuelle est
									// différent du mouvement long click
									// et si la
									// valeur du mouvement en x est
									// supérieur a la valeur
									// minimum
									// de mouvement et si la valeur du
									// déplacement en y est inférieur a
									// la valeur minimum
									if(actionInProgress != Action.LONG_CLICK && Math.abs(deltaX) >= MIN_MOVE && Math.abs(deltaY) < MIN_MOVE)
									{
										LinearLayout linearLayoutSwipe = item.findViewById(R.id.linearLayoutItem);

										// Called on every qualifying move, but only the first call
										// takes effect because startSwipeAction requires
										// NO_ACTION.
										startSwipeAction(itemPosition, linearLayoutSwipe);

										if (deltaX > 0 || deltaX < 0)
										{
											mSwipeDetected = (deltaX < 0) ? SwipeAction.LR : SwipeAction.RL;

											// The row follows the finger only in swipe mode and
											// only for the row that started it, so a drag on
											// another row cannot move the recorded view.
											if(actionInProgress == Action.SWIPE_ITEM && itemSwipePosition == itemPosition)
											{
												// appel de la méthode de
												// déplacement du fragment
												swipe(linearLayoutItemSwipe, -(int)deltaX);
											}

											return true;
										}
									}
									// Drags that are too short, too vertical or made during a
									// long-click selection are not consumed.
									return false;
								}
							}
						}
					}
				}
			}

			return false;
		}
	}

	/**
	 * Use this factory method to create a new instance of this fragment
	 * 
	 * @return A new instance of fragment MessageFragment.
	 */
	public static MessageFragment newInstance()
	{
		return new MessageFragment();
	}

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public MessageFragment()
	{
		// Empty constructor required for fragment subclasses
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The manager is fetched again in onResume.
		manager = ChatApplication.getInstance().getManager();
		// Scoped to the hosting activity, so loadView reads the message count from a view model
		// shared with that activity's other users.
		messageViewModel = ViewModelProviders.of(getActivity()).get(MessageViewModel.class);
		// LiveData also delivers the current value when the fragment becomes started, so the
		// initial true triggers a reload then.
		messageRefreshAllowed.observe(this, new Observer<Boolean>()
		{
			@Override
			public void onChanged(Boolean newValue)
			{
				if(newValue)
				{
					reloadMessages();
				}
			}
		});
		rootFragment = 6;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		final ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_message, container, false);

		// The order below matters: the picture loader, views and click listener must exist before
		// loadMessages, because loadView hands them to the new adapter and touches the views.
		setHasOptionsMenu(true);

		// --- Initialize picture loader
		initPictureLoader();

		// Start thread
		startThread();

		// Initialize Page components
		initComponents(rootView);

		// Ads load asynchronously, so when loadMessages runs next a slot may receive a null
		// placeholder if no ad has arrived yet.
		preLoadNativeAds();

		// Initialize Handler
		initHandler();

		// Initialize custom click listener for list
		onItemClickListener();

		// Load messages
		loadMessages();

		// Initialize click listener
		onClickListener();

		// Runs last, after the list is in place.
		displayNewFeatureDialog();

		return rootView;
	}

	/**
	 * Display new feature @see {@link MessageFilteringFragment} dialog
	 */
	private void displayNewFeatureDialog()
	{
		// The flag is read and written under the same preference key, so the dialog shows until
		// its positive button has been pressed once.
		AppPreferences appPreferences = new AppPreferences(ChatApplication.getContext());
		boolean alreadyDisplayed = appPreferences.getBooleanPrefs("PREFERENCES_MESSAGES_FILTERING_FEATURE_DISPLAY");

		// Subscribers to either subscription never see the dialog.
		boolean isUserSubscribed = manager.isSubscribed(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID))
				|| manager.isSubscribed(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID));

		// If user is subscribed to one of our paid services, or dialog already displayed : do nothing
		if(alreadyDisplayed || isUserSubscribed)
		{
			return;
		}

		// Local dialog subclass whose positive button records the flag; closing it any other way
		// leaves the flag unset.
		class NewFeatureDialog extends com.m123.chat.android.library.view.alertDialog.Dialog
		{
			public NewFeatureDialog(Context context)
			{
				super(context);
			}

			@Override
			public void display()
			{
				super.build();
			}

			@Override
			public void onPositiveButtonListener()
			{
				appPreferences.setBooleanPrefs("PREFERENCES_MESSAGES_FILTERING_FEATURE_DISPLAY", true);
			}
		}

		NewFeatureDialog newFeatureDialog = new NewFeatureDialog(getActivity());
		newFeatureDialog.setDialogTitle(ChatApplication.getInstance().getString(R.string.newfeature_dialog_title));
		newFeatureDialog.setText(ChatApplication.getInstance().getString(R.string.newfeature_dialog_text));
		newFeatureDialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.understand));
		newFeatureDialog.display();
	}

	/**
	 * Initialize picture loader
	 */
	private void initPictureLoader()
	{
		// Without an activity the loader stays null.
		if(getActivity() != null)
		{
			pictureProfileLoader = PictureLoader.getInstance(getActivity());
		}
	}

	/**
	 * Start new message thread
	 */
	private void startThread()
	{
		// The null check keeps onCreateView and onResume from starting a second thread while one
		// is running.
		if(usersStatusThread == null)
		{
			usersStatusThread = new UsersStatusThread();
			usersStatusThread.start();
		}
	}

	/**
	 * Stop new message thread
	 */
	private void stopThread()
	{
		// Shuts the thread down and drops it, so the next startThread creates a new one.
		if(usersStatusThread != null)
		{
			usersStatusThread.shutdown();
			usersStatusThread = null;
		}
	}

	/**
	 * Initialize page components
	 * 
	 * @param groupViewParent
	 */
	private void initComponents(ViewGroup groupViewParent)
	{
		relativeLayoutDelete = groupViewParent.findViewById(R.id.relativeLayoutDelete);
		buttonDelete = groupViewParent.findViewById(R.id.buttonDelete);
		buttonCancel = groupViewParent.findViewById(R.id.buttonCancel);
		textViewCount = groupViewParent.findViewById(R.id.textViewCount);
		textViewNoMessage = groupViewParent.findViewById(R.id.textViewNoMessage);
		progressBarWait = groupViewParent.findViewById(R.id.progressBarWait);
		textViewNumberFilteredMessages = groupViewParent.findViewById(R.id.textViewNumberFilteredMessages);
		textViewFilteredMessageViewLink = groupViewParent.findViewById(R.id.textViewFilteredMessageViewLink);
		recyclerViewMessage = groupViewParent.findViewById(R.id.recyclerViewMessage);

		// The title string is HTML and is parsed before being set.
		if(getActivity() != null)
		{
			getActivity().setTitle(Html.fromHtml(ChatApplication.getInstance().getString(R.string.newMessageFragementTitle)));
		}

		// Enum components
		ArrayList<TextView> textViewArrayList = new ArrayList<TextView>(Arrays.asList(textViewCount, textViewNoMessage, buttonCancel, buttonDelete, textViewNumberFilteredMessages, textViewFilteredMessageViewLink));

		// Update type face
		ViewUtils.updateTypeFace(textViewArrayList);

		// The list is only a vehicle for the typeface update.
		textViewArrayList.clear();
	}

	/**
	 * Initialize Handler
	 */
	private void initHandler()
	{
		// Reuses an existing handler and retargets it, or creates one on first use.
		if(weakRefHandler == null)
		{
			// Create
			weakRefHandler = new WeakRefHandler(this);
		}
		else
		{
			// Update
			weakRefHandler.setTarget(this);
		}
	}

	/**
	 * getter weakRefHandler
	 * @return
	 */
	private Handler getHandler()
	{
		// Handed to manager.deleteDialog so deletion replies come back through handleMessage to
		// updateView.
		return weakRefHandler;
	}

	/**
	 * Initialize custom click listener
	 */
	private void onItemClickListener()
	{
		// One detector per fragment instance; it is shared with every adapter built by loadView.
		if(swipeDetector == null)
		{
			swipeDetector = new SwipeDetector();
		}

		customItemClickListener = new CustomItemClickListener()
		{
			@Override
			public void onClick(View itemView, int position)
			{
				// Any exception while opening a conversation is swallowed.
				try
				{
					// Opens a conversation only for a Dialog row whose user is not selected for
					// deletion.
					if(objects != null && objects.size() > 0 && position < objects.size())
					{
						Object object = objects.get(position);

						if(object instanceof Dialog)
						{
							Dialog dialog = (Dialog)object;

							if(dialog.getOtherUser() != null && !dialog.getOtherUser().isSelectedForDeletionByLongClick() && !dialog.getOtherUser().isSelectedForDeletionBySwipe())
							{
								// Create arrayList to
								// Fragment Conversation
								ArrayList<Dialog> arrayList = new ArrayList<Dialog>();

								// Builds the pager list from every Dialog with a user, clicked one
								// first, others in list order; ad slots and nulls are skipped.
								// Example: [D0, D1, ad, D2] clicked at 1 gives [D1, D0, D2], so
								// index 0 opens D1.
								for(int i = 0; i < objects.size(); i++)
								{
									object = objects.get(i);

									if(object == null)
									{
										continue;
									}

									if(object instanceof Dialog)
									{
										dialog = (Dialog)object;

										if(dialog.getOtherUser() == null)
										{
											continue;
										}

										if(i == position)
										{
											arrayList.add(0, dialog);
										}
										else
										{
											arrayList.add(dialog);
										}
									}
								}
								if(getActivity() != null && isAdded())
								{
									// Get ChatPagerFragment instance
									ChatPagerFragment chatPagerFragment = ChatPagerFragment.newInstance(arrayList, 0, rootFragment, "CHAT");

									FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

									try
									{
										// Hides this fragment and adds the pager on top, on the
										// back stack; if commit throws, the retry skips the hide
										// and uses commitAllowingStateLoss.
										fragmentManager.beginTransaction().setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right).hide(MessageFragment.this).add(R.id.content_frame, chatPagerFragment).addToBackStack(null).commit();
									}
									catch(Exception e)
									{
										fragmentManager.beginTransaction().setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right).add(R.id.content_frame, chatPagerFragment).addToBackStack(null).commitAllowingStateLoss();
									}

									if(getActivity() != null)
									{
										// Increment counter
										((MenuActivity)getActivity()).incrCounterAction();
									}
								}
							}
						}
					}
				}
				catch(Exception e)
				{

				}
			}

			@Override
			public void onDeleteItemClick(View itemView, int position)
			{
				// Deletes only a row that a committed swipe marked; the reply arrives through the
				// handler and is processed in updateView.
				if(position < objects.size())
				{
					Object object = objects.get(position);

					if(object instanceof Dialog)
					{
						Dialog dialog = (Dialog)object;

						if(dialog.getOtherUser() != null && dialog.getOtherUser().isSelectedForDeletionBySwipe())
						{
							manager.deleteDialog(dialog.getOtherUser(), getHandler());

							if(getActivity() != null)
							{
								// Increment counter
								((MenuActivity)getActivity()).incrCounterAction();
							}
						}
					}
				}
			}

			@Override
			public boolean onItemLongClick(View itemView, int position)
			{
				// A long press starts selection mode and marks the pressed row, unless the last
				// gesture was a swipe.
				if(swipeDetector.swipeNotDetected())
				{
					startLongClickAction();
					updateSelectedItem(position);
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * Load messages
	 */
	private void loadMessages()
	{
		// Builds a fresh list holding the clone of each filtered dialog; an empty or null result
		// leaves an empty list.
		ArrayList<Dialog> dialogs = manager.getDialogsFilteredWithNewMessages();

		objects = new ArrayList<Object>();

		if(dialogs != null && dialogs.size() > 0)
		{
			for(Dialog dialog : dialogs)
			{
				objects.add(dialog.clone());
			}
		}

		loadView();
	}

	/**
	 * Add Native ads to list
	 */
	private void addNativeAds()
	{
		// Slot choice, with sizes measured before insertion: up to 3 rows gives one ad at the end;
		// more gives an ad at 3, then a second at 9 if the list, now one longer, has at least 9
		// entries. Example: 10 dialogs puts ads at 3 and 9.
		if(AdvertisingUtils.isAdVisible(manager))
		{
			if(objects.size() <= 3)
			{
				addNative(objects.size());
			}
			else
			{
				addNative(3);
				// Example: 8 dialogs become 9 entries after the first ad, so the second ad is
				// appended at index 9.
				if(objects.size() >= 9)
				{
					addNative(9);
				}
			}
		}
	}

	/**
	 * Add native ad at position
	 * @param position
	 */
	private void addNative(int position)
	{
		if(objects.size() > position)
		{
			// Inserts only in front of a Dialog, so a slot already holding an ad or null
			// placeholder gets no second ad.
			if(objects.get(position) instanceof Dialog)
			{
				loadNativeAds(position);
			}
		}
		else
		{
			// Position at or past the end: the ad is appended.
			loadNativeAds(objects.size());
		}
	}

	/**
	 * Preload native ads
	 */
	private void preLoadNativeAds()
	{
		if(getActivity() == null)
		{
			return;
		}

		// No ads are requested when AdvertisingUtils reports ads as not visible.
		if(!AdvertisingUtils.isAdVisible(manager))
		{
			return;
		}

		// Clearing first keeps ads from an earlier view creation from being reused.
		nativeAds.clear();

		for(int i = 0; i < 2; i++)
		{
			// Two requests, one per slot (3 and 9), each with its own ad unit id from
			// AdvertisingUtils.
			int adPosition = (i == 0) ? 3 : 9;

			AdLoader.Builder builder = new AdLoader.Builder(getActivity(), AdvertisingUtils.getNativeAdUnitId(6, adPosition));

			builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener()
			{
				@Override
				public void onNativeAdLoaded(NativeAd nativeAd)
				{
					// Ads are appended as they finish loading, so entry 0 is whichever request
					// completes first.
					nativeAds.add(nativeAd);
				}
			});

			// Start videos muted
			VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
			// Video ads start muted.
			builder.withNativeAdOptions(new NativeAdOptions.Builder().setVideoOptions(videoOptions).build());

			builder.withAdListener(new AdListener()
			{
				@Override
				public void onAdFailedToLoad(LoadAdError adError)
				{
					// A failed load is only logged; the slot then gets a null placeholder.
					Log.e("MessageFragment", "Admob Native onAdFailedToLoad: '" + adError.getDomain() + "', '" + adError.getCode() + "', '" + adError.getMessage() + "', '" + adError.getCause() + "'");
				}
			}).build().loadAd(AdvertisingUtils.getAdmobRequest(manager, AdvertisingUtils.AD_NATIVE));
		}
	}

	/**
	 * Insert a preloaded native ad in the list
	 * @param position
	 */
	private void loadNativeAds(int position)
	{
		if(getActivity() != null)
		{
			NativeAd adToApply = null;

			// Slot 3 and earlier take the first preloaded ad, later slots the second; if too few
			// ads have arrived, null is inserted.
			if(position <= 3)
			{
				if(nativeAds.size() > 0)
				{
					adToApply = nativeAds.get(0);
				}
			}
			else if(nativeAds.size() > 1)
			{
				adToApply = nativeAds.get(1);
			}

			// The entry is inserted at the position and then set, which shifts later rows down by
			// one.
			objects.add(position, null);
			objects.set(position, adToApply);

			// The recycler's views are dropped so rows are recreated with the shifted positions.
			recyclerViewMessage.invalidate();
			recyclerViewMessage.removeAllViews();
		}
	}

	/**
	 * Update selected item color
	 * @param position
	 */
	private void updateSelectedItem(int position)
	{
		// Marks the pressed Dialog's user as long-click selected; ad slots are left unchanged but
		// the count and rows still refresh.
		if(objects.get(position) != null)
		{
			Object object = objects.get(position);

			if(object instanceof Dialog)
			{
				Dialog dialog = (Dialog)object;
				if(dialog.getOtherUser() != null)
				{
					dialog.getOtherUser().setSelectedForDeletionByLongClick(true);
				}
			}
		}

		countNbUserToDelete();

		if(messageAdapter != null)
		{
			messageAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reload messages
	 */
	private void reloadMessages()
	{
		// Rebuilds the list from the manager's current dialogs, clearing ads and placeholders,
		// which loadView then inserts again.
		ArrayList<Dialog> dialogs = manager.getDialogsFilteredWithNewMessages();

		if(dialogs != null && dialogs.size() > 0)
		{
			// On first use the list is created.
			if(objects == null)
			{
				objects = new ArrayList<Object>();
			}

			ArrayList<Dialog> messageList = new ArrayList<Dialog>();

			for(Dialog dialogToAdd : dialogs)
			{
				for(Object object : objects)
				{
					if(object instanceof Dialog)
					{
						Dialog dialog = (Dialog)object;

						if(dialog.getOtherUser() != null && dialog.getOtherUser().equals(dialogToAdd.getOtherUser()))
						{
							// Puts the existing User object on the manager's Dialog before
							// cloning, so the swipe and long-click selection flags kept on that
							// user carry over the reload.
							dialogToAdd.setOtherUser(dialog.getOtherUser());
						}
					}
				}

				// Each priority dialog goes to the front, so several priority dialogs end up
				// reversed. Example: [A, Bp, Cp] becomes [Cp, Bp, A].
				if(dialogToAdd.isLastMessageIsPriority())
				{
					messageList.add(0, (Dialog)dialogToAdd.clone());
				}
				else
				{
					messageList.add((Dialog)dialogToAdd.clone());
				}
			}

			// The list is refilled in place rather than replaced, so any holder of the same list
			// reference sees the new content.
			objects.clear();
			objects.addAll(messageList);
		}
		else
		{
			// With no dialogs the list is emptied; loadView may still add an ad slot.
			if(objects != null && objects.size() > 0)
			{
				objects.clear();
			}
		}

		loadView();
	}

	/**
	 * Load listView dialog
	 */
	private void loadView()
	{
		// Non-empty list: insert ads, preload profile pictures at 90 dp, then either build the
		// adapter once or refresh the existing one.
		if(objects != null && objects.size() > 0)
		{
			addNativeAds();

			// Load profile picture
			PictureUtils.preLoadProfilePicture(pictureProfileLoader, objects, PixelUtil.dpToPx(90));

			// The adapter is created only once per fragment instance; later reloads only notify
			// it.
			if(getActivity() != null && isAdded() && messageAdapter == null)
			{
				messageAdapter = new MessageAdapter(objects, getActivity(), manager, pictureProfileLoader, customItemClickListener, swipeDetector, null, 1);

				if(recyclerViewMessage != null)
				{
					recyclerViewMessage.setAdapter(messageAdapter);
					recyclerViewMessage.setLayoutManager(new LinearLayoutManager(getContext()));
					if(recyclerViewMessage.getLayoutManager() != null)
					{
						// A new adapter starts at the top; refreshes restore the saved position
						// instead.
						recyclerViewMessage.getLayoutManager().scrollToPosition(0);
					}
				}
			}
			else
			{
				if(messageAdapter != null)
				{
					messageAdapter.notifyDataSetChanged();
				}

				// Position 0, or -1 when no row was fully visible, needs no restore.
				if(firstCompletelyVisibleItemPosition > 0 && recyclerViewMessage.getLayoutManager() != null)
				{
					recyclerViewMessage.getLayoutManager().scrollToPosition(firstCompletelyVisibleItemPosition);
				}
			}
		}
		else if(AdvertisingUtils.isAdVisible(manager))
		{
			// Empty list with ads visible: addNativeAds sees size 0 and inserts one ad at index 0,
			// so the list is no longer empty and stays visible below.
			addNativeAds();

			if(getActivity() != null && isAdded() && messageAdapter == null)
			{
				messageAdapter = new MessageAdapter(objects, getActivity(), manager, pictureProfileLoader, customItemClickListener, swipeDetector, null, 1);

				if(recyclerViewMessage != null)
				{
					recyclerViewMessage.setVisibility(View.VISIBLE);
					recyclerViewMessage.setAdapter(messageAdapter);
					recyclerViewMessage.setLayoutManager(new LinearLayoutManager(getContext()));
				}
			}
			else
			{
				if(messageAdapter != null)
				{
					messageAdapter.notifyDataSetChanged();
				}
			}
		}

		// The recycler is hidden only when the list is still empty after ads, for example with no
		// dialogs and ads off.
		if(objects != null && objects.size() > 0)
		{
			if(recyclerViewMessage != null)
			{
				recyclerViewMessage.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if(recyclerViewMessage != null)
			{
				recyclerViewMessage.setVisibility(View.GONE);
			}
		}

		// Total message count from the shared view model, compared with the manager's filtered
		// count to choose the texts.
		int messageCount = messageViewModel.getMessageCountValue();

		// textViewNoMessage is hidden on every pass; the filtered-count text is shown in its
		// place.
		textViewNoMessage.setVisibility(View.GONE);
		textViewNumberFilteredMessages.setVisibility(View.VISIBLE);

		if(messageCount == 0)
		{
			textViewNumberFilteredMessages.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.messageNoNewMessage)));
			textViewFilteredMessageViewLink.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.filteredmessageUpdateLink)));
		}
		else
		{
			String link;
			String text;
			// More messages than pass the filter picks the "more messages" link and the
			// after-filtering text; the singular form is used for 0 or 1 filtered. Example: 5
			// messages, 2 filtered gives the plural after-filtering text with 2.
			if(messageCount > manager.getNbNewMessagesFiltered())
			{
				link = getString(R.string.filteredmessageMoreMessagesLink);
				text = (manager.getNbNewMessagesFiltered() <= 1) ? getString(R.string.filteredMessageNumberAfterFilteringSingular) : getString(R.string.filteredMessageNumberAfterFilteringPlurial);
			}
			else
			{
				link = getString(R.string.filteredmessageUpdateLink);
				text = (manager.getNbNewMessagesFiltered() <= 1) ? getString(R.string.filteredMessageNumberSingular) : getString(R.string.filteredMessageNumberPlurial);
			}

			if(!TextUtils.isEmpty(text))
			{
				// The {number} placeholder in the chosen string becomes the filtered count.
				text = text.replace("{number}", Integer.toString(manager.getNbNewMessagesFiltered()));
				
				textViewNumberFilteredMessages.setText(text);
			}

			textViewFilteredMessageViewLink.setText(Html.fromHtml(link));
		}
	}

	/**
	 * Return if fragment is the current fragment
	 * 
	 * @return
	 */
	private boolean isCurrentFragment()
	{
		MessageFragment messageFragment = null;

		if(getActivity() != null)
		{
			// True only when the fragment the manager returns for content_frame is an added
			// MessageFragment; it does not check that it is this instance.
			Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame);
			if(fragment instanceof MessageFragment && fragment.isAdded())
			{
				messageFragment = (MessageFragment)fragment;
			}
		}

		return messageFragment != null;
	}

	/**
	 * This function counts the number of users who have been selected for
	 * deletion using the long-press method and displays it in the long-press
	 * menu.
	 */
	private void countNbUserToDelete()
	{
		// Counts users marked by long click; the count is formatted into the selection bar's text.
		int nbUser = 0;
		
		for (int i = 0; i < objects.size(); i++)
		{
			Object object = objects.get(i);
			if (object instanceof Dialog)
			{
				Dialog dialog = (Dialog) object;

				if (dialog.getOtherUser() != null && dialog.getOtherUser().isSelectedForDeletionByLongClick())
				{
					nbUser++;
				}
			}
		}
		
		textViewCount.setText(ChatApplication.getInstance().getString(R.string.selected, nbUser));
	}

	/**
	 * Initialize click listener on components
	 */
	private void onClickListener()
	{
		// Delete ends the long-click selection by deleting the marked dialogs; cancel ends it by
		// clearing the marks.
		buttonDelete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				stopLongClickAction(true);
			}
		});
		
		buttonCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				stopLongClickAction(false);
			}
		});

		// Opens the filtering page on top of this one, on the back stack; a commit failing with
		// IllegalStateException is retried with commitAllowingStateLoss.
		textViewFilteredMessageViewLink.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(getActivity() != null)
				{
					// Get MessageFilteringFragment instance
					MessageFilteringFragment messageFilteringFragment = MessageFilteringFragment.newInstance();

					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

					try
					{
						fragmentManager.beginTransaction().setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right).add(R.id.content_frame, messageFilteringFragment).addToBackStack(null).commit();
					}
					catch(IllegalStateException stateException)
					{
						fragmentManager.beginTransaction().setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right).add(R.id.content_frame, messageFilteringFragment).addToBackStack(null).commitAllowingStateLoss();
					}
				}
			}
		});

		// Records the first fully visible row on every scroll, for loadView to restore after a
		// refresh.
		recyclerViewMessage.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				super.onScrolled(recyclerView, dx, dy);

				firstCompletelyVisibleItemPosition = (recyclerView.getLayoutManager() != null) ? ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() : 0;
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The host activity is cast to MenuActivity here and in several other methods, so this
		// fragment must live in a MenuActivity.
		if(getActivity() != null)
		{
			// Track screen view
			AnalyticsUtils.trackScreenView(((MenuActivity)getActivity()).getFirebaseAnalytics(), "New Messages", getClass().getSimpleName());
		}

		// The manager is fetched again in case the application's instance changed while paused.
		manager = ChatApplication.getInstance().getManager();

		// Start new message thread
		startThread();

		if(getActivity() != null)
		{
			// Allow menu
			setHasOptionsMenu(true);

			// Check if rating dialog is ready
			((MenuActivity)getActivity()).isRatingDialogReady();

			// Manage banner ad visibility
			((MenuActivity)getActivity()).manageBannerAdVisibility();

			// Display interstitial
			((MenuActivity)getActivity()).displayInterstitial();

			// Update page title
			getActivity().setTitle(Html.fromHtml(ChatApplication.getInstance().getString(R.string.newMessageFragementTitle)));
		}

		// Broadcasts and refresh come back only when no swipe or long-click action is pending;
		// setting true also makes the observer reload the list.
		if(actionInProgress == Action.NO_ACTION)
		{
			registerReceiver();
			messageRefreshAllowed.setValue(true);
		}
		
		if (getView() != null)
		{
			getView().setFocusableInTouchMode(true);
			getView().requestFocus();
			// The key listener consumes nothing, so keys such as back keep their default handling.
			getView().setOnKeyListener( new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{

					return false;
				}
			});
		}
		// Reloads once more on every resume, whatever the action state.
		reloadMessages();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Stops broadcasts and the status thread while paused; actionInProgress is left as it was.
		unregisterReceiver();
		// Resets the refresh flag to true, so a swipe or selection that set it to false does not
		// leave it false.
		messageRefreshAllowed.setValue(true);
		stopThread();
	}

	/**
	 * Runs on the main thread through the handler; only the deletion reply is handled, and msg.obj
	 * must be the deleted Dialog.
	 */
	private void updateView(Message msg)
	{
		if(msg != null)
		{
			switch(msg.what)
			{
				// Dialog deleted
				case 999009:
				{
					Dialog dialogToDelete = (Dialog)msg.obj;

					// Removes every Dialog whose user equals the deleted dialog's user, using the
					// iterator so removal during the loop is allowed.
					for (Iterator<Object> iterator = objects.iterator(); iterator.hasNext();)
					{
						Object object = iterator.next();

						if (object instanceof Dialog)
						{
							Dialog dialog = (Dialog)object;

							if (dialog.getOtherUser() != null && dialog.getOtherUser().equals(dialogToDelete.getOtherUser()))
							{
								iterator.remove();
							}
						}
					}

					if(messageAdapter != null)
					{
						messageAdapter.notifyDataSetChanged();
					}

					if(actionInProgress == Action.LONG_CLICK)
					{
						// Each reply counts down the pending deletions; the last one ends the
						// action. Example: 3 selected dialogs give two decrements, and the third
						// reply closes the bar.
						if(nbDialogToDelete > 1)
						{
							nbDialogToDelete--;
						}
						else
						{
							// --- End long click action
							relativeLayoutDelete.setVisibility(View.GONE);

							// Start receiver
							registerReceiver();
							messageRefreshAllowed.setValue(true);

							if(getActivity() != null)
							{
								((MenuActivity)getActivity()).forceUpdateNewMsgThread();
							}

							actionInProgress = Action.NO_ACTION;

							//Hide the progressBar
							ViewUtils.activeProgressBar(progressBarWait, false);

							nbDialogToDelete = 0;
						}
					}
					else
					{
						// Swipe deletion: the receiver and refresh return only when no other row
						// is still swipe-selected, so a pending swipe deletion is not lost to a
						// reload.
						boolean mustStartAgain = true;

						for(Object receivedObject : objects)
						{
							if(!(receivedObject instanceof Dialog))
							{
								continue;
							}

							Dialog receivedDialog = (Dialog)receivedObject;

							if(receivedDialog.getOtherUser() != null && receivedDialog.getOtherUser().isSelectedForDeletionBySwipe())
							{
								mustStartAgain = false;
								break;
							}
						}

						if(mustStartAgain)
						{
							// Start receiver
							registerReceiver();
							messageRefreshAllowed.setValue(true);
						}

						if(getActivity() != null)
						{
							((MenuActivity)getActivity()).forceUpdateNewMsgThread();
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Start Long click action
	 */
	private void startLongClickAction()
	{
		// Only from NO_ACTION; the receiver is unregistered and refresh set to false, so neither
		// broadcasts nor the observer reload the list during selection.
		if(actionInProgress == Action.NO_ACTION)
		{
			// Unreceiver
			unregisterReceiver();
			messageRefreshAllowed.setValue(false);

			actionInProgress = Action.LONG_CLICK;

			// Shows the bar that holds the selection count and the delete and cancel buttons.
			relativeLayoutDelete.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stop long click action
	 * 
	 * @param deleteSelected
	 */
	private void stopLongClickAction(Boolean deleteSelected)
	{
		// Does nothing unless a long-click selection is active.
		if(actionInProgress == Action.LONG_CLICK)
		{
			// Delete path: the action stays LONG_CLICK until updateView has received one reply per
			// requested deletion.
			if(deleteSelected)
			{
				// --- Delete users
				//Show the progressBar
				ViewUtils.activeProgressBar(progressBarWait, true);

				// Marked dialogs are collected first, so nbDialogToDelete is set before any
				// deletion request is made.
				ArrayList<Dialog> dialogToDeleteList = new ArrayList<Dialog>();

				for(int i = 0; i < objects.size(); i++)
				{
					Object object = objects.get(i);
					if(object instanceof Dialog)
					{
						Dialog dialog = (Dialog)object;

						if(dialog.getOtherUser() != null && dialog.getOtherUser().isSelectedForDeletionByLongClick())
						{
							dialogToDeleteList.add(dialog);
						}
					}
				}

				nbDialogToDelete = dialogToDeleteList.size();

				for(Dialog dialogToDelete : dialogToDeleteList)
				{
					if(dialogToDelete != null && dialogToDelete.getOtherUser() != null)
					{
						// Each deletion replies through the handler; updateView counts these
						// replies against nbDialogToDelete.
						manager.deleteDialog(dialogToDelete.getOtherUser(), getHandler());
					}
				}

				if(getActivity() != null)
				{
					// Increment counter
					((MenuActivity)getActivity()).incrCounterAction();
				}
			}
			else
			{
				// --- Cancel long click action
				for(int i = 0; i < objects.size(); i++)
				{
					Object object = objects.get(i);
					if(object instanceof Dialog)
					{
						Dialog dialog = (Dialog)object;
						if(dialog.getOtherUser() != null)
						{
							dialog.getOtherUser().setSelectedForDeletionByLongClick(false);
						}
					}
				}

				if(messageAdapter != null)
				{
					messageAdapter.notifyDataSetChanged();
				}

				// Cancel path: marks are cleared, the bar is hidden, then the receiver and refresh
				// come back and the action returns to NO_ACTION.
				relativeLayoutDelete.setVisibility(View.GONE);

				// Start receivers
				registerReceiver();
				messageRefreshAllowed.setValue(true);

				if(getActivity() != null)
				{
					((MenuActivity)getActivity()).forceUpdateNewMsgThread();
				}

				actionInProgress = Action.NO_ACTION;
			}
		}
	}

	/**
	 * Start swipe item action
	 * 
	 * @param position
	 * @param linearLayout
	 */
	private void startSwipeAction(int position, LinearLayout linearLayout)
	{
		// Only from NO_ACTION, so a swipe cannot start during a long-click selection or replace
		// the row already being swiped.
		if(actionInProgress == Action.NO_ACTION)
		{
			unregisterReceiver();
			messageRefreshAllowed.setValue(false);

			actionInProgress = Action.SWIPE_ITEM;

			// Recorded so onTouch moves only this row and swipeAnimation animates it on release.
			itemSwipePosition = position;
			linearLayoutItemSwipe = linearLayout;
		}
	}

	/**
	 * Stop swipe item action
	 */
	private void stopSwipeAction()
	{
		// Clears the swipe state but does not register the receiver or set the refresh flag;
		// updateView does that after a deletion.
		if(actionInProgress == Action.SWIPE_ITEM)
		{
			actionInProgress = Action.NO_ACTION;

			itemSwipePosition = -1;
			linearLayoutItemSwipe = null;
		}
	}

	/**
	 * Register receivers
	 */
	private void registerReceiver()
	{
		// A new receiver instance is registered once for all three broadcast actions.
		if(getActivity() != null && !isReceiverRegistered)
		{
			receiverMessage = new ReceiverMessage();
			getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.NewMessageEvent"));
			getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.AddContactEvent"));
			getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.RemoveContactEvent"));
			isReceiverRegistered = true;
		}
	}

	/**
	 * Unregister receivers
	 */
	private void unregisterReceiver()
	{
		// Unregistering the receiver removes all three filters at once; if it throws
		// IllegalArgumentException, the flag stays true.
		if(isReceiverRegistered && receiverMessage != null)
		{
			if(getActivity() != null)
			{
				try
				{
					getActivity().unregisterReceiver(receiverMessage);
					
					isReceiverRegistered = false;
				}
				catch(IllegalArgumentException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reacts to broadcasts only while no action is in progress, so a swipe or selection is not
	 * disturbed.
	 */
	public class ReceiverMessage extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(actionInProgress == Action.NO_ACTION)
			{
				// Contact add or remove events only redraw rows; any other action, such as the
				// new-message event, reloads the list.
				if(intent != null && !TextUtils.isEmpty(intent.getAction()) && (intent.getAction().equals("com.m123.chat.android.library.AddContactEvent") || intent.getAction().equals("com.m123.chat.android.library.RemoveContactEvent")))
				{
					// Only contact type 0 is handled; other types are ignored.
					if(intent.getExtras() != null && intent.getExtras().getInt("CONTACT_TYPE") == 0)
					{
						String userPersistentId = intent.getExtras().getString("USER_PERSISTENT_ID");

						if(objects != null && objects.size() > 0)
						{
							for(Object object : objects)
							{
								if(object instanceof Dialog)
								{
									Dialog dialog = (Dialog)object;

									if(dialog.getOtherUser() != null)
									{
										User userTmp = dialog.getOtherUser();

										if(userTmp != null && !TextUtils.isEmpty(userTmp.getPersistentId()) && userTmp.getPersistentId().equals(userPersistentId))
										{
											// One redraw is enough, so the search stops at the
											// first dialog whose user has the broadcast's
											// persistent id.
											messageAdapter.notifyDataSetChanged();
											break;
										}
									}
								}
							}
						}
					}
				}
				else if(isCurrentFragment())
				{
					// Reloads only when this fragment is shown in content_frame, not while a
					// conversation is on top of it.
					reloadMessages();
				}
			}
		}
	}

	/**
	 * Disables the activity's overflow menu item while this page prepares its menu.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		if(getActivity() != null)
		{
			((MenuActivity)getActivity()).setEnabledMenu(R.id.menu_overflow, false);
		}

		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Swipe and long-click modes; NO_ACTION is the idle state in which the receiver and refresh
	 * are active.
	 */
	private enum Action
	{
		LONG_CLICK,
		SWIPE_ITEM,
		NO_ACTION
	}
	
	/**
	 * Direction of the last detected drag; None after ACTION_DOWN until a move or release sets a
	 * direction.
	 */
	public enum SwipeAction {
		 LR, // Left to Right
		 RL, // Right to Left
		 None // when no action was detected
 }
}
