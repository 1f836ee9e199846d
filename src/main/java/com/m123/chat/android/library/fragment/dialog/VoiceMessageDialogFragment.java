package com.m123.chat.android.library.fragment.dialog;

import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * A simple {@link DialogFragment} subclass.
 * Use the {@link VoiceMessageDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class VoiceMessageDialogFragment extends DialogFragment {

    /**
     * Set from the "message" argument in onCreate. It stays null when the fragment was created
     * without arguments.
     */
    private Message message;

    /**
     * Only the first content of the message is played. It stays null when the message has no
     * contents.
     */
    private Content content;

    TextView textDate;

    Button buttonPlay;

    SeekBar seekbarProgressPlay;

    TextView textProgressPlay;

    /**
     * The duration of the player
     */
    long durationTime;

    /**
     * Media player to read the music
     */
    private MediaPlayer mediaPlayer;

    /**
     * The handler use to manage the seekbar
     */
    private Handler seekBarHandler;

    /**
     * runnable that manages the progress of the seekbar
     */
    RunnableUpdateSeekBarProgress runnableUpdateSeekBarProgress = null;

    /**
     * The current position of music player
     */
    private double currentPositionTime = 0;

    /**
     * The system needs a public no-argument constructor to recreate the fragment, so data travels
     * through the arguments bundle instead.
     */
    public VoiceMessageDialogFragment() {

    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param message a message
     * @return A new instance of fragment VoiceMessageDialogFragment.
     */
    public static VoiceMessageDialogFragment newInstance(final Message message) {
        final VoiceMessageDialogFragment fragment = new VoiceMessageDialogFragment();
        final Bundle args = new Bundle();
        // This key must match the one read in onCreate.
        args.putParcelable("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.message = getArguments().getParcelable("message");
            if (this.message != null) {
                if (this.message.getContents() != null) {
                    if (this.message.getContents().size() > 0) {
                        // Only index 0 is taken. Any further contents are ignored.
                        this.content = this.message.getContents().get(0);
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        try {
            if (getDialog() != null) {
                if (getDialog().getWindow() != null) {
                    // A window feature has to be requested before the dialog receives its content
                    // view. The title bar is removed here for that reason.
                    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                }
            }
        } catch (final NullPointerException mNPException) {
            // Do nothing
        }

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.dialog_fragment_voice_message, container);

        // Must run before loadContentInformations and onClickListener, which use these views
        // without null checks.
        initComponents(view);

        // Playback starts here, so the dialog opens already playing.
        loadContentInformations();

        onClickListener();

        //Send to analytics that user play a voice message
        AnalyticsUtils.trackVoiceMessageListenedEvent(FirebaseAnalytics.getInstance(getContext()));

        return view;
    }

    /**
     * Methode to init UI components
     *
     * @param view the view where place the UI components
     */
    private void initComponents(final View view) {
        this.textDate = view.findViewById(R.id.textDate);
        this.buttonPlay = view.findViewById(R.id.buttonPlay);
        this.seekbarProgressPlay = view.findViewById(R.id.seekbarProgressPlay);
        this.textProgressPlay = view.findViewById(R.id.textProgressPlay);
        // Button extends TextView, so all three can share the typeface update.
        final List<TextView> list = new ArrayList<TextView>(Arrays.asList(this.textDate, this.buttonPlay, this.textProgressPlay));
        ViewUtils.updateTypeFace(list);
        list.clear();
    }

    /**
     * A methode to load content informations: the date and the voice message
     */
    private void loadContentInformations() {

        if (this.message != null && this.message.getDate() != null) {
            //lets display the date of the message
            try {

                // sdf keeps the device default time zone. It writes the stored date as device
                // wall-clock text and later reads the converted text back.
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                final String dateSend = sdf.format(this.message.getDate());

                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                final TimeZone timeZoneSend = TimeZone.getTimeZone("Europe/Paris");
                final TimeZone timeZoneReceived = TimeZone.getDefault();
                simpleDateFormat.setTimeZone(timeZoneSend);
                // The device wall-clock text is read as Paris time. Example: with the device on
                // UTC and Paris at UTC+1, 12:00 is read as 11:00 UTC.
                final Date parsedDate = simpleDateFormat.parse(dateSend);

                Date received;

                //Change the time zone to got the time zone of the machine
                Objects.requireNonNull(parsedDate);
                simpleDateFormat.setTimeZone(timeZoneReceived);
                //We convert to the machine time zone
                final String date = simpleDateFormat.format(parsedDate);

                // Parsing in the device zone yields a Date whose device wall clock shows the
                // converted time, 11:00 in the example above.
                received = sdf.parse(date);

                SimpleDateFormat sdfDateToDisplay;
                Objects.requireNonNull(received);
                //US date
                if (MobileUtils.getLanguage().equalsIgnoreCase(Locale.US.getLanguage())) {
                    sdfDateToDisplay = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
                } else { //Other
                    sdfDateToDisplay = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                }
                this.textDate.setText(sdfDateToDisplay.format(received));
                this.textDate.setVisibility(View.VISIBLE);

            } catch (final Exception pException) {
                // Any failure hides the date rather than showing a partial one. This includes a
                // parse error or one of the null checks above.
                this.textDate.setVisibility(View.GONE);
            }
        }

        if (this.content != null && this.content.getExternalUrl() != null) {

            // MediaPlayer.create returns an already prepared player, or null when the source
            // cannot be opened. With null, nothing plays and the seekbar is left untouched.
            this.mediaPlayer = MediaPlayer.create(getActivity(), Uri.parse(this.content.getExternalUrl()));
            //the seekbar can't be clicked by the user
            seekbarProgressPlay.setClickable(false);

            //Lets start
            if (mediaPlayer != null) {
                mediaPlayer.start();
                //At the end of the music let's release the media player
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(final MediaPlayer mp) {
                        // Releasing first stops the seekbar refresh, so no update reaches a
                        // released player.
                        releaseMediaPlayer();
                        dismiss();
                    }
                });

                //Indicate that its started from the beginning
                seekbarProgressPlay.setProgress(0);
                //Time of the media
                this.durationTime = mediaPlayer.getDuration();
                //Max for the progress seekbar
                seekbarProgressPlay.setMax((int) this.durationTime);
                //let's update the seekbar progress
                seekBarHandler = new Handler(Looper.getMainLooper());
                //Update the runnable if it's not the first time
                if (runnableUpdateSeekBarProgress != null) {
                    // A reused runnable may still carry pause=true from an earlier release.
                    // Clearing it lets updates resume.
                    runnableUpdateSeekBarProgress.setPause(false);
                } else {
                    //First time
                    runnableUpdateSeekBarProgress = new RunnableUpdateSeekBarProgress();
                }
                // The runnable reposts itself every 100 ms until its callbacks are removed from
                // this handler.
                seekBarHandler.postDelayed(runnableUpdateSeekBarProgress, 100L);
            }

        }

    }

    /**
     * Method that converts milliseconds to format 00:ss
     *
     * @param time long time in milliseconds
     * @return string
     */
    private String timeConversion(final long time) {
        // The cast applies to time before the modulo. Only seconds within the current minute are
        // kept, so 75000 ms gives 15, shown as 00:15.
        final int second = (int) time % 60000 / 1000;
        return String.format(Locale.getDefault(), "00:%02d", second);
    }

    /**
     * Method that stops media player
     */
    private void releaseMediaPlayer() {
        // Order matters. Pending posts are removed first, then pause is flagged so a run already
        // under way skips its update, and only then is the player released.
        if (seekBarHandler != null) {
            //stop refreshing view
            seekBarHandler.removeCallbacks(runnableUpdateSeekBarProgress);
        }
        if (runnableUpdateSeekBarProgress != null) {
            runnableUpdateSeekBarProgress.setPause(true);
        }
        if (mediaPlayer != null) {
            //Release resources use by media player
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
                // Clearing the field makes later calls skip the player. It also keeps the runnable
                // and the click listener from using the released instance.
                mediaPlayer = null;
            } catch (final IllegalStateException exception) {
                exception.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback does not survive the fragment leaving the foreground. The dialog closes instead
        // of pausing.
        releaseMediaPlayer();
        dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This is a second release point. The null check in releaseMediaPlayer means a repeat call
        // does nothing to the player.
        releaseMediaPlayer();
    }

    /**
     * A listener to manage the play/pause of the music
     */
    private void onClickListener() {
        final Resources resources = ChatApplication.getInstance().getResources();
        final Resources.Theme theme = ChatApplication.getInstance().getTheme();
        this.buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // A null player falls into the else branch, which only switches the icon back to
                // play.
                if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    buttonPlay.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.sound_pause, theme));
                    // Restores the last position recorded by the runnable before updates resume.
                    seekbarProgressPlay.setProgress((int) currentPositionTime);
                    seekbarProgressPlay.postDelayed(runnableUpdateSeekBarProgress, 100L);
                } else {
                    if (mediaPlayer != null) {
                        mediaPlayer.pause();
                    }
                    buttonPlay.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.sound_play, theme));
                }
            }

        });
    }

    /**
     * Class for runnable that refresh the playing sound bar in the mediplayer
     */
    public class RunnableUpdateSeekBarProgress implements Runnable {

        /**
         * When true, run skips the seekbar update but still reschedules itself.
         */
        private boolean pause;

        public void setPause(final boolean pPause) {
            this.pause = pPause;
        }

        @Override
        public void run() {
            if (mediaPlayer != null && !pause) {
                try {
                    currentPositionTime = mediaPlayer.getCurrentPosition();
                    //Let's move the seekbar
                    seekbarProgressPlay.setProgress((int) currentPositionTime);
                    // Shows current over total, for example 00:07/00:15.
                    textProgressPlay.setText(String.format("%s/%s", timeConversion((long) currentPositionTime), timeConversion(durationTime)));
                } catch (final IllegalStateException exception) {
                    exception.printStackTrace();
                }
            }
            //Update seekbar every 100 milliseconds
            seekBarHandler.postDelayed(this, 100L);
        }
    }

}
