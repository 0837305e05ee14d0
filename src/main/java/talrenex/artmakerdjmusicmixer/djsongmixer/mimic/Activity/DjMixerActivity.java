/*
 * A two-deck DJ mixer screen with two looping deck players, six loop pads, a sound-pool effect
 * slot with a pitch slider, scratch sounds, a crossfader with a level slider per deck, and a
 * microphone recorder with an on-screen timer. onCreate sets the layout and calls init, which
 * builds the players and wires the buttons and sliders to this activity's touch and seek-bar
 * callbacks. onTouch then dispatches presses by view id, and onProgressChanged turns slider moves
 * into player gains. Deck and loop players sit in static arrays that onPause, onResume and
 * onDestroy manage. Opening the file list or equalizer sets pickingFile so playback continues, and
 * onActivityResult loads the chosen file into pendingDeck.
 */
package talrenex.artmakerdjmusicmixer.djsongmixer.mimic.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.startapp.android.publish.adsCommon.StartAppAd;

import talrenex.artmakerdjmusicmixer.djsongmixer.mimic.Ads.Constant;
import talrenex.artmakerdjmusicmixer.djsongmixer.mimic.Ads.NIMS_Const;
import talrenex.artmakerdjmusicmixer.djsongmixer.mimic.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class DjMixerActivity extends Activity
        implements
        SoundPool.OnLoadCompleteListener,
        View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener,
        DialogInterface.OnClickListener {
    /**
     * Deck indexes into deckPlayers and musicIndexes, and the case values the volume methods
     * switch on; 0 takes the (1 - crossfade) share and 1 takes the crossfade share.
     */
    static final byte DECK_A = 0;
    static final byte DECK_B = 1;
    static final int FX_DEFAULT = 0;
    private static final String TAG = "DJ Mix InApp";
    public static String pack;
    /**
     * Set by onPause for each loop it paused, then read and cleared by onResume; being static, it
     * is shared by every instance of this class.
     */
    static boolean[] loopResumeFlags = new boolean[6];
    /**
     * One looping player per pad, created in init; index i plays loopSoundIds[i] and is toggled by
     * loopViews[i].
     */
    static MediaPlayer[] loopPlayers = new MediaPlayer[6];
    /**
     * Slot 0 is deck A and slot 1 is deck B; loading a file or beat replaces the player in its
     * slot, so methods read the array each time rather than holding a player reference.
     */
    static MediaPlayer[] deckPlayers = new MediaPlayer[2];
    /**
     * Deck counterpart of loopResumeFlags: written by onPause, consumed by onResume.
     */
    static boolean[] deckResumeFlags = new boolean[2];
    private final String LOG_TAG = "myLogs";
    public Handler mHandler = new Handler();
    SoundPool scratchPoolA;
    SoundPool scratchPoolB;
    SoundPool effectPool;
    MediaPlayer fxPlayer;
    ImageView loadButtonA;
    ImageView loadButtonB;
    ImageView playButtonA;
    ImageView playButtonB;
    ImageView stopButtonA;
    ImageView stopButtonB;
    ImageView recordImageA;
    ImageView recordImageB;
    Button fxButton;
    ImageView fxLeftButton;
    ImageView fxRightButton;
    ImageView syncButton;
    SeekBar pitchBar;
    SeekBar abVolumeBar;
    SeekBar levelBarA;
    SeekBar levelBarB;
    AudioManager audioManager;
    String[] fxNames;
    String[] musicNames;
    Animation rotateAnimA;
    Animation rotateAnimB;
    /**
     * Highest index of the music stream; the level sliders use it as their max, so progress /
     * maxVolume gives a gain from 0 to 1.
     */
    int maxVolume;
    int volumeRange;
    /**
     * Stream id returned by the last effectPool.play; setRate targets it, so pitch changes reach
     * only the most recently fired effect.
     */
    int effectStreamId;
    int scratchSoundA;
    int scratchSoundB;
    /**
     * Sample id in effectPool of the currently selected effect; replaced on each arrow press.
     */
    int fxSoundId;
    LinearLayout panelLayout;
    int bandCount;
    /**
     * Position shared by fxNames and fxSoundIds; the arrow buttons wrap it at both ends.
     */
    int fxIndex = FX_DEFAULT;
    int[] musicIndexes = new int[2];
    /**
     * True while the file list or equalizer screen is in front; onPause then leaves the music
     * running, and onActivityResult clears it.
     */
    boolean pickingFile = false;
    boolean enabledA = true;
    boolean enabledB = true;
    ImageView[] deckButtons = new ImageView[2];
    ImageView[] recordViews = new ImageView[2];
    final int[] recordDrawables = {
            R.drawable.record1,
            R.drawable.record2,
            R.drawable.bg
    };

    final int[] recordViewIds = {
            R.id.iv_record1,
            R.id.iv_record2
    };

    /**
     * Indexed by fxIndex, which runs over fxNames, so R.array.fx_array must have no more entries
     * than these fourteen.
     */
    final int[] fxSoundIds = {
            R.raw.fx1,
            R.raw.fx2,
            R.raw.fx3,
            R.raw.fx4,
            R.raw.fx5,
            R.raw.fx6,
            R.raw.fx7,
            R.raw.fx8,
            R.raw.fx9,
            R.raw.fx10,
            R.raw.fx11,
            R.raw.fx12,
            R.raw.fx13,
            R.raw.fx14
    };

    /**
     * Same order as loopViewIds: pad i plays sound i.
     */
    final int[] loopSoundIds = {
            R.raw.loop10,
            R.raw.loop11,
            R.raw.loop12,
            R.raw.loop7,
            R.raw.loop8,
            R.raw.loop9
    };

    /**
     * Default beat for each deck, in deck order; init and reloadBeat use it to fill a deck slot.
     */
    final int[] recordBeatIds = {
            R.raw.record1_beat,
            R.raw.record2_beat
    };

    final int[] loopViewIds = {
            R.id.iv_loop1,
            R.id.iv_loop2,
            R.id.iv_loop3,
            R.id.iv_loop4,
            R.id.iv_loop5,
            R.id.iv_loop6
    };
    ImageView[] loopViews = new ImageView[6];
    RelativeLayout loader;
    /**
     * Deck that onActivityResult loads the picked file into; set by loadSD before the file list
     * opens.
     */
    int pendingDeck = 0;
    Handler idleHandler = new Handler();
    Runnable idleTask = new EmptyRunnable(this);
    private MediaRecorder mRecorder;
    private File mOutputFile;
    private long mStartTime;
    private TextView mTimerTextView;
    private ImageView start;
    private ImageView stop;
    private String url;
    /**
     * Ring buffer of the recorder's peak amplitude, one sample per tick; amplitudeIndex is the
     * next slot to write.
     */
    private int[] amplitudes;
    private int amplitudeIndex = 0;
    DialogInterface.OnClickListener exitListener;
    private Equalizer mEqualizer;
    private Dialog dialog;
    /**
     * loadSD sets it to 0, and both ad-close listeners open the file list only when it is 0, so a
     * closed ad finishes the load that it interrupted.
     */
    private int Ad_id;
    private InterstitialAd interstitialAd;
    private com.google.android.gms.ads.InterstitialAd mInterstitialAd;
    /**
     * Reposts itself every 100 ms while recording; stopRecording removes it.
     */
    private Runnable mTickExecutor = new TickRunnable();
    private String mFileName;
    private String outputFile = null;

    {
        // Instance initializer: runs before the constructor body, so both fields are ready before
        // onCreate.
        amplitudes = new int[100];
        exitListener = new ExitDialogListener(this);
    }

    public void clearPressed(View view) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    public void onLoadComplete(SoundPool soundPool,
                               int sampleId,
                               int status) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {

    }

    /**
     * Formats the time since mStartTime as m:ss.t and samples the recorder's peak amplitude. For
     * example, 75,300 ms gives 75300/60000 = 1 minute, 75300/1000 % 60 = 15 seconds and 75300/100
     * % 10 = 3 tenths, shown as "1:15.3".
     */
    private void tick() {
        long time = 0;
        if (mStartTime >= 0) {
            time = SystemClock.elapsedRealtime() - mStartTime;
        }
        int minutes = (int) (time / 60000);
        int seconds = (int) (time / 1000) % 60;
        int milliseconds = (int) (time / 100) % 10;
        mTimerTextView.setText(minutes
                + ":"
                + (seconds < 10 ? "0" + seconds : seconds) + "."
                + milliseconds);
        if (mRecorder != null) {

            amplitudes[amplitudeIndex] = mRecorder.getMaxAmplitude();
            // Wraps after the last slot: after writing index 99 the next sample goes to 0, so the
            // buffer holds the latest 100 samples.
            if (amplitudeIndex >= (amplitudes.length - 1)) {
                amplitudeIndex = 0;
            } else {
                amplitudeIndex++;
            }
        }
    }

    /**
     * Builds a file path in a folder under the external storage root, stamped to the millisecond
     * so successive recordings get distinct names. Locale.US keeps the digits ASCII whatever the
     * device language is.
     */
    private File getOutputFile() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US);
        String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        return new File(storagePath + "/DJ Name Mixer/" + "recordiong_" + dateFormat.format(new Date()) + ".m4a");
    }

    /**
     * Posts the next run before calling tick, so the timer keeps going every 100 ms until
     * stopRecording removes the callback.
     */
    class TickRunnable implements Runnable {

        @Override
        public void run() {
            mHandler.postDelayed(mTickExecutor, 100);
            tick();
        }
    }

    /**
     * Exit-dialog handler: the positive button closes this screen, the negative button only
     * cancels the dialog, and any other button does nothing.
     */
    class ExitDialogListener implements DialogInterface.OnClickListener {
        final DjMixerActivity activity;

        ExitDialogListener(DjMixerActivity djActivity) {
            super();
            activity = djActivity;
        }

        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    finish();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.cancel();
                    break;
            }
        }
    }

    /**
     * Its run has an empty body; onResume posts it through idleHandler after 2 seconds.
     */
    class EmptyRunnable implements Runnable {
        final DjMixerActivity activity;

        EmptyRunnable(DjMixerActivity activity) {
            this.activity = activity;
        }

        public void run() {

        }
    }

    /**
     * Click listener that closes this screen.
     */
    class FinishOnClickListener implements View.OnClickListener {
        DjMixerActivity activity;

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onClick(View view) {
            finish();
        }
    }

    class StartRecordingListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // MediaRecorder needs this order: source, output format, encoder, then output file,
            // and only after that prepare() and start(). HE_AAC needs API 16 (JELLY_BEAN), so
            // older devices fall back to plain AAC at a higher bitrate. A press while recording
            // is ignored.
            if (mRecorder != null) {
                return;
            }
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
                mRecorder.setAudioEncodingBitRate(48000);
            } else {
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mRecorder.setAudioEncodingBitRate(64000);
            }
            mRecorder.setAudioSamplingRate(16000);

            // mkdirs creates the folder before the path is handed to the recorder, because prepare
            // needs a writable location; its result is not checked.
            mOutputFile = getOutputFile();
            mOutputFile.getParentFile().mkdirs();

            mRecorder.setOutputFile(mOutputFile.getAbsolutePath());
            try {
                if (mRecorder != null) {
                    mRecorder.prepare();
                    mRecorder.start();   // Recording is now started
                    mHandler.postDelayed(mTickExecutor, 100);
                }
                // Set after start but before the first tick can run, because the posted tick
                // executes on the same main-thread handler only after this click handler returns.
                mStartTime = SystemClock.elapsedRealtime();
                Toast.makeText(DjMixerActivity.this, "Start Recording... ", Toast.LENGTH_SHORT).show();

            } catch (IOException e) {
                // On failure no timer is posted, no start toast is shown and the recorder is
                // released.
                Log.e("DJ Name Mixer", "prepare() failed " + e.getMessage());
                mRecorder.release();
                mRecorder = null;
            }
        }
    }

    class StopRecordingListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            stopRecording(true);

        }
    }

    /**
     * Stops the recorder in the stop, reset, release order, clears the timer and unschedules
     * ticks. When saveFile is false the last output file is deleted. The toast appears even if
     * nothing was recording.
     */
    protected void stopRecording(boolean saveFile) {

        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.reset();   // You can reuse the object by going back to setAudioSource() step
            mRecorder.release(); // Now the object cannot be reused
            mRecorder = null;
        }

        mStartTime = 0;

        mHandler.removeCallbacks(mTickExecutor);

        // Remove output file.
        if (!saveFile && mOutputFile != null) {
            mOutputFile.delete();
        }
        Toast.makeText(this, "Stop Recording", Toast.LENGTH_SHORT).show();
    }

    /**
     * Turns off looping on a playing player, then stops and releases it. Any exception from a
     * player in the wrong state is printed and swallowed, so the caller can go on to replace the
     * slot.
     */
    private void MPrelease(MediaPlayer mp) {
        if (mp != null) {
            try {
                if (mp.isPlaying()) {
                    mp.setLooping(false);
                }
                mp.stop();
                mp.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds two paints: a thick, about 35% opaque blue line (alpha 88 of 255) and a thin, mostly
     * opaque white one. num does not affect them.
     */
    private void addLineRenderer(int num) {
        Paint paint = new Paint();
        paint.setStrokeWidth(5f);
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(88, 0, 128, 255));
        Paint paint2 = new Paint();
        paint2.setStrokeWidth(0.1f);
        paint2.setAntiAlias(true);
        paint2.setColor(Color.argb(188, 255, 255, 255));

        new LineRenderer(paint, paint2, true);
    }

    /**
     * Reapplies the music stream to both deck players after a master volume change; a playing deck
     * is paused around the call and restarted. Loop players are left as they are.
     */
    private void changeVolume() {

        for (int i = 0; i < deckPlayers.length; i++) {
            if (deckPlayers[i].isPlaying()) {
                deckPlayers[i].pause();
                deckPlayers[i].setAudioStreamType(AudioManager.STREAM_MUSIC);
                deckPlayers[i].start();
            } else {
                deckPlayers[i].setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
        }
    }

    /**
     * Crossfader handler, with cv from 0 to 100. Deck A gets levelA/max × (1 − cv/100) and deck B
     * gets levelB/max × cv/100. For example, with max 15, levelA 12 and cv 25, deck A plays at 0.8
     * × 0.75 = 0.6. level_volume and setCurrentVolume use the same formula, so the three must
     * change together.
     */
    private void cross_volume(int cv) {
        float volA = levelBarA.getProgress() / (float) maxVolume;
        float volB = levelBarB.getProgress() / (float) maxVolume;
        float cvol = cv / 100f;
        for (int i = 0; i < deckPlayers.length; i++) {
            if (!deckPlayers[i].isPlaying()) {
                switch (i) {
                    case DECK_A:
                        deckPlayers[i].setVolume(volA * (1.0f - cvol), volA
                                * (1.0f - cvol));
                        break;
                    case DECK_B:
                        deckPlayers[i].setVolume(volB * cvol, volB * cvol);
                        break;
                }
                continue;
            }
            // A playing deck is paused, given its volume and restarted; the same pause and restart
            // pattern is used in level_volume and setCurrentVolume.
            deckPlayers[i].pause();
            switch (i) {
                case DECK_A:
                    deckPlayers[i].setVolume(volA * (1.0f - cvol), volA
                            * (1.0f - cvol));
                    break;
                case DECK_B:
                    deckPlayers[i].setVolume(volB * cvol, volB * cvol);
                    break;

            }
            deckPlayers[i].start();
        }
    }

    /**
     * Level-slider handler: progres runs from 0 to maxVolume and is scaled by the crossfader share
     * for this deck. For example, progres 10, max 15 and crossfader 50 give deck A 10 × 0.5 / 15 ≈
     * 0.333.
     */
    private void level_volume(int progres, int deckNum) {
        float crossFade = abVolumeBar.getProgress() / 100f;
        if (deckPlayers[deckNum].isPlaying()) {
            deckPlayers[deckNum].pause();

            switch (deckNum) {
                case DECK_A:
                    float volumeA = progres * (1.0f - crossFade);
                    deckPlayers[deckNum].setVolume(volumeA / maxVolume,
                            volumeA / maxVolume);
                    break;
                case DECK_B:
                    float volumeB = progres
                            * crossFade;
                    deckPlayers[deckNum].setVolume(volumeB
                            / maxVolume, volumeB
                            / maxVolume);
                    break;
            }
            deckPlayers[deckNum].start();
        } else {
            switch (deckNum) {
                case DECK_A:
                    float volumeA = progres * (1.0f - crossFade);
                    deckPlayers[deckNum].setVolume((volumeA / maxVolume),
                            (volumeA / maxVolume));
                    break;
                case DECK_B:
                    float volumeB = progres * crossFade;
                    deckPlayers[deckNum].setVolume((volumeB / maxVolume),
                            (volumeB / maxVolume));
                    break;
            }
        }
    }

    /**
     * Shows a non-cancelable single-choice dialog of musicNames, so only Back or OK closes it; the
     * selection made in the list is kept in musicIndexes[deck].
     */
    private void loadMusic(final int musicView, final int deck) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.music).setCancelable(false).setNeutralButton(R.string.back, new CancelDialogListener(this))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    DjMixerActivity activity;

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean resume = deckPlayers[deck].isPlaying();
                        deckPlayers[deck].release();
                        deckPlayers[deck] = MediaPlayer.create(activity, recordBeatIds[activity.musicIndexes[deck]]);
                        deckPlayers[deck].setLooping(true);
                        activity.setCurrentVolume(deck);
                        if (resume) {
                            deckPlayers[deck].start();
                        }
                        dialog.cancel();
                    }
                }).setSingleChoiceItems(musicNames, musicIndexes[deck], new DialogInterface.OnClickListener() {
            DjMixerActivity activity;

            @Override
            public void onClick(DialogInterface dialogInterface, int item) {
                // Deck A stores the row as is; deck B adds recordBeatIds.length / 2, which is 1
                // with two beats, so row 0 maps to beat 1.
                if (deck == DECK_A) {
                    activity.musicIndexes[deck] = item;
                } else {
                    activity.musicIndexes[deck] = activity.recordBeatIds.length / 2 + item;
                }
            }
        });
        dialogBuilder.show();
    }

    /**
     * Starts a file load for deck. If either interstitial is ready, a spinner shows for 2 seconds,
     * then Facebook's ad is tried first and AdMob's second, and the ad's close listener opens the
     * file list. If neither is still ready after the delay, the list opens directly, with a
     * StartApp ad when an id is configured.
     */
    private void loadSD(int deck) {
        Ad_id = 0;
        pendingDeck = deck;
        if (interstitialAd.isAdLoaded() || mInterstitialAd.isLoaded()) {
            loader.setVisibility(View.VISIBLE);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                        interstitialAd.show();
                        loader.setVisibility(View.GONE);
                    } else if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                        loader.setVisibility(View.GONE);
                    } else {
                        loader.setVisibility(View.GONE);
                        pickingFile = true;
                        startActivityForResult(new Intent(DjMixerActivity.this, ListViewActivity.class), 1);
                        pendingDeck = deck;
                        if (!(NIMS_Const.START_APP_ID.equalsIgnoreCase(""))) {
                            StartAppAd.showAd(DjMixerActivity.this);
                        }
                    }
                }
            }, 2000);
        } else {
            // No ad ready: open the file list at once; pickingFile is set first so that onPause
            // does not pause the decks.
            pickingFile = true;
            startActivityForResult(new Intent(this, ListViewActivity.class), 1);
            pendingDeck = deck;
        }
    }

    /**
     * Sets the system music volume index with no flags, so no volume panel appears, then refreshes
     * the deck players.
     */
    private void master_volume(int mv) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mv, 0);
        changeVolume();
    }

    /**
     * Toggles a deck: pausing swaps in the off icon and cancels that deck's spinning-record
     * animation; starting shows the pause icon and starts the animation.
     */
    private void play(int buttonId, final int deck) {
        ImageView pb = (ImageView) findViewById(buttonId);
        if (deckPlayers[deck].isPlaying()) {
            deckPlayers[deck].pause();

            pb.setImageResource(R.drawable.btn_loop_off);

            switch (deck) {
                case DECK_A:
                    rotateAnimA.cancel();
                    break;
                case DECK_B:
                    rotateAnimB.cancel();
                    break;
            }
        } else {
            deckPlayers[deck].start();
            pb.setImageResource(R.drawable.pu);

            switch (deck) {
                case DECK_A:
                    recordImageA.startAnimation(rotateAnimA);
                    break;
                case DECK_B:
                    recordImageB.startAnimation(rotateAnimB);
                    break;
            }
        }
    }

    /**
     * Releases both decks, the effect player and every loop, nulling each slot; each release has
     * its own try so one failure does not skip the rest. init calls it first because the static
     * arrays can still hold players from an earlier instance.
     */
    private void releaseMP() {
        for (int i = 0; i < deckPlayers.length; i++) {
            if (deckPlayers[i] != null) {
                try {
                    deckPlayers[i].release();
                    deckPlayers[i] = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (fxPlayer != null) {
            try {
                fxPlayer.release();
                fxPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < loopPlayers.length; i++) {
            if (loopPlayers[i] != null) {
                try {
                    loopPlayers[i].release();
                    loopPlayers[i] = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loop-only form of releaseMP.
     */
    private void releaseMPLoops() {
        for (int i = 0; i < loopPlayers.length; i++) {
            if (loopPlayers[i] != null) {
                try {
                    loopPlayers[i].release();
                    loopPlayers[i] = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Applies both sliders to one deck with the crossfade formula; called after a deck player is
     * created or replaced so that the new player follows the current mix rather than its own
     * default.
     */
    private void setCurrentVolume(int deck) {
        float crossFade = abVolumeBar.getProgress() / 100f;
        float volA = levelBarA.getProgress() / (float) maxVolume;
        float volB = levelBarB.getProgress() / (float) maxVolume;
        if (deckPlayers[deck].isPlaying()) {
            deckPlayers[deck].pause();
            switch (deck) {
                case DECK_A:
                    deckPlayers[deck].setVolume(volA * (1.0f - crossFade), volA
                            * (1.0f - crossFade));
                    break;
                case DECK_B:
                    deckPlayers[deck].setVolume(volB * crossFade, volB
                            * crossFade);
                    break;
            }
            deckPlayers[deck].start();
        } else {
            switch (deck) {
                case DECK_A:
                    deckPlayers[deck].setVolume(volA * (1.0f - crossFade), volA
                            * (1.0f - crossFade));
                    break;
                case DECK_B:
                    deckPlayers[deck].setVolume(volB * crossFade, volB
                            * crossFade);
                    break;
            }
        }
    }

    /**
     * Acts only on a playing deck: pause plus seekTo(0) rewinds while keeping the player prepared,
     * so a later play starts from the top without another prepare. A paused deck is not rewound.
     */
    private void stop(int buttonId, final int deck) {
        ImageView pb = (ImageView) findViewById(buttonId);
        if (deckPlayers[deck].isPlaying()) {
            deckPlayers[deck].pause();
            deckPlayers[deck].seekTo(0);
            pb.setImageResource(R.drawable.pl);
            switch (deck) {
                case DECK_A:
                    rotateAnimA.cancel();
                    break;
                case DECK_B:
                    rotateAnimB.cancel();
                    break;
            }
        }
    }

    /**
     * Rewinds every playing deck and loop to 0, then restarts them back to back, loops first, so
     * they begin together. Stopped players are left untouched.
     */
    private void sync() {
        boolean[] deckStatus = new boolean[deckPlayers.length];
        boolean[] loopStatus = new boolean[loopPlayers.length];
        Arrays.fill(loopStatus, false);
        for (int i = 0; i < deckPlayers.length; i++) {
            if (deckPlayers[i].isPlaying()) {
                deckPlayers[i].pause();
                deckPlayers[i].seekTo(0);
                deckStatus[i] = true;
            }
        }
        for (int i = 0; i < loopPlayers.length; i++) {
            if (loopPlayers[i].isPlaying()) {
                loopPlayers[i].pause();
                loopPlayers[i].seekTo(0);
                loopStatus[i] = true;
            }
        }
        for (int i = 0; i < loopPlayers.length; i++) {
            if (loopStatus[i]) {
                loopPlayers[i].start();
            }
        }
        for (int i = 0; i < deckPlayers.length; i++) {
            if (deckStatus[i]) {
                deckPlayers[i].start();
            }
        }
    }

    /**
     * Calls addLineRenderer twice.
     */
    public void linePressed(View view) {
        addLineRenderer(1);
        addLineRenderer(2);
    }

    /**
     * Opens the equalizer screen with deck A's audio session id under the key pack +
     * "audioSessionId"; the receiving screen must read the same key. pickingFile keeps the music
     * running meanwhile.
     */
    public void eqA(View view) {
        Intent intent = new Intent(this, EqualizerView.class);
        intent.putExtra(pack + "audioSessionId",
                deckPlayers[DECK_A].getAudioSessionId());
        pickingFile = true;
        Log.d(LOG_TAG, "id = " + deckPlayers[DECK_A].getAudioSessionId());
        startActivityForResult(intent, 1);
    }

    /**
     * Deck B counterpart of eqA.
     */
    public void eqB(View view) {
        Intent intent = new Intent(this, EqualizerView.class);
        intent.putExtra(pack + "audioSessionId",
                deckPlayers[DECK_B].getAudioSessionId());
        pickingFile = true;
        Log.d(LOG_TAG, "id = " + deckPlayers[DECK_B].getAudioSessionId());
        startActivityForResult(intent, 1);
    }

    /**
     * Must run after setContentView, because it looks up views. It releases leftover static
     * players, builds the sound pools and players, attaches the equalizer, wires the views, and
     * then sets the slider defaults.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("WrongConstant")
    public void init() {

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        releaseMP();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // A pool with one stream: a new scratch or effect stops the stream already playing in the
        // same pool.
        scratchPoolA = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        scratchPoolA.setOnLoadCompleteListener(this);
        scratchPoolB = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        scratchPoolB.setOnLoadCompleteListener(this);
        effectPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        effectPool.setOnLoadCompleteListener(this);
        // fx1 matches fxSoundIds[FX_DEFAULT], so the first FX press plays the effect named first.
        fxSoundId = effectPool.load(this, R.raw.fx1, 1);
        scratchSoundA = scratchPoolA.load(this, R.raw.scratch3, 1);
        scratchSoundB = scratchPoolB.load(this, R.raw.scratch4, 1);
        rotateAnimA = AnimationUtils.loadAnimation(this, R.anim.rotate);
        rotateAnimB = AnimationUtils.loadAnimation(this, R.anim.rotate);
        fxPlayer = MediaPlayer.create(this, fxSoundIds[FX_DEFAULT]);
        fxNames = this.getResources().getStringArray(R.array.fx_array);
        musicNames = this.getResources().getStringArray(R.array.music_array);
        maxVolume = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeRange = maxVolume * 2 + 1;
        // Loop and deck resume flags are cleared here because the static arrays can carry flags
        // from an earlier instance.
        Arrays.fill(loopResumeFlags, false);
        for (int i = 0; i < deckPlayers.length; i++) {
            deckPlayers[i] = MediaPlayer.create(this, recordBeatIds[i]);
            deckPlayers[i].setAudioStreamType(AudioManager.STREAM_MUSIC);
            deckPlayers[i].setLooping(true);
        }
        for (int i = 0; i < loopPlayers.length; i++) {
            loopPlayers[i] = MediaPlayer.create(this, loopSoundIds[i]);
            loopPlayers[i].setAudioStreamType(AudioManager.STREAM_MUSIC);
            loopPlayers[i].setLooping(true);
        }

        // Attached to deck A's session with priority 0; its band count alone decides whether both
        // eq buttons stay visible, and onDestroy releases it.
        mEqualizer = new Equalizer(0, deckPlayers[DECK_A].getAudioSessionId());
        bandCount = mEqualizer.getNumberOfBands();
        Log.d(LOG_TAG, "mn " + bandCount);

        if (bandCount != 5) {
            ImageView eqButtonB = (ImageView) findViewById(R.id.btn_eqB);

            ImageView eqButtonA = (ImageView) findViewById(R.id.btn_eqA);

            eqButtonA.setVisibility(View.INVISIBLE);
            eqButtonB.setVisibility(View.INVISIBLE);
        }
        for (int i = 0; i < loopViews.length; i++) {
            loopViews[i] = (ImageView) findViewById(loopViewIds[i]);
            loopViews[i].setOnTouchListener(this);
        }

        fxLeftButton = (ImageView) findViewById(R.id.iv_fx_left);
        fxRightButton = (ImageView) findViewById(R.id.iv_fx_right);
        loadButtonA = (ImageView) findViewById(R.id.iv_loadA);
        loadButtonB = (ImageView) findViewById(R.id.iv_loadB);
        playButtonA = (ImageView) findViewById(R.id.iv_playA);
        playButtonB = (ImageView) findViewById(R.id.iv_playB);
        stopButtonA = (ImageView) findViewById(R.id.iv_stopA);
        stopButtonB = (ImageView) findViewById(R.id.iv_stopB);
        recordImageA = (ImageView) findViewById(R.id.iv_record1);
        recordImageB = (ImageView) findViewById(R.id.iv_record2);
        fxButton = (Button) findViewById(R.id.btn_fx);
        syncButton = (ImageView) findViewById(R.id.btn_sync);


        mTimerTextView = (TextView) findViewById(R.id.timer);
        start = (ImageView) findViewById(R.id.start);
        stop = (ImageView) findViewById(R.id.stop);
        fxLeftButton.setOnTouchListener(this);
        fxRightButton.setOnTouchListener(this);
        loadButtonA.setOnTouchListener(this);
        loadButtonB.setOnTouchListener(this);
        playButtonA.setOnTouchListener(this);
        playButtonB.setOnTouchListener(this);
        stopButtonA.setOnTouchListener(this);
        stopButtonB.setOnTouchListener(this);
        recordImageA.setOnTouchListener(this);
        recordImageB.setOnTouchListener(this);
        fxButton.setOnTouchListener(this);
        syncButton.setOnTouchListener(this);
        start.setOnClickListener(new StartRecordingListener());
        stop.setOnClickListener(new StopRecordingListener());
        abVolumeBar = (SeekBar) findViewById(R.id.sb_AB_volume);
        levelBarA = (SeekBar) findViewById(R.id.sb_levelA_volume);
        levelBarB = (SeekBar) findViewById(R.id.sb_levelB_volume);
        pitchBar = (SeekBar) findViewById(R.id.sb_pitch_fx);
        levelBarA.setMax(maxVolume);
        levelBarB.setMax(maxVolume);
        abVolumeBar.setMax(100);
        abVolumeBar.setProgress(50);
        // Default levels are 85% and 15% of max, cast down: with max 15 they are (int)12.75 = 12
        // and (int)2.25 = 2.
        levelBarA.setProgress((int) (maxVolume * 0.85f));
        levelBarB.setProgress((int) (maxVolume * 0.15f));
        // Listeners are attached after the defaults are set, so those setProgress calls trigger
        // nothing; the two setCurrentVolume calls below apply the defaults explicitly.
        abVolumeBar.setOnSeekBarChangeListener(this);
        levelBarA.setOnSeekBarChangeListener(this);
        levelBarB.setOnSeekBarChangeListener(this);
        pitchBar.setOnSeekBarChangeListener(this);
        setCurrentVolume(DECK_A);
        setCurrentVolume(DECK_B);
        Arrays.fill(deckResumeFlags, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // A null intent means the picker or equalizer returned without data; only the flag is
        // reset and the decks keep their players.
        if (data == null) {
            pickingFile = false;
        } else {
            pickingFile = false;
            url = data.getStringExtra("url");
            // The playing state is captured before release, because the new player starts idle and
            // must be started again to match.
            boolean resume = deckPlayers[pendingDeck].isPlaying();
            MPrelease(deckPlayers[pendingDeck]);
            deckPlayers[pendingDeck] = new MediaPlayer();
            try {
                // Exceptions here are only logged; a failed source makes prepare fail below, which
                // then falls back to the beat.
                deckPlayers[pendingDeck].setDataSource(url);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            deckPlayers[pendingDeck].setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                // Synchronous prepare on the main thread, so a large or remote file delays the UI
                // until it is ready.
                deckPlayers[pendingDeck].prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                // After reloadBeat the slot holds the default beat, so the looping, volume and
                // resume steps below apply to it.
                reloadBeat(pendingDeck);
            } catch (IOException e) {
                e.printStackTrace();
                reloadBeat(pendingDeck);
            }
            deckPlayers[pendingDeck].setLooping(true);
            setCurrentVolume(pendingDeck);
            if (resume) {
                deckPlayers[pendingDeck].start();
            }
        }
    }

    /**
     * A file that cannot be prepared (a failed setDataSource also fails prepare) gives the deck its
     * own beat back, so that it stays playable.
     */
    private void reloadBeat(int deck) {
        deckPlayers[deck].release();
        deckPlayers[deck] = MediaPlayer.create(this, recordBeatIds[deck]);
        Toast.makeText(this, "Cannot play " + url, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reports RESULT_CANCELED to the caller and closes without the exit dialog.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView; the screen is kept on while
        // the mixer is open.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.custom_layoutfile);
        loader = (RelativeLayout) findViewById(R.id.rvloader);
        init();
        // Facebook interstitial; it is loaded only when ads are active.
        interstitialAd = new InterstitialAd(DjMixerActivity.this, Constant.fb_interetial());
        if (NIMS_Const.is_Ads_Active) {
            interstitialAd.loadAd();
            try {
                interstitialAd.setAdListener(new InterstitialAdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {
                        Log.e("", adError.getErrorMessage());
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {

                    }

                    @Override
                    public void onAdClicked(Ad ad) {

                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {

                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        // Completes the load that loadSD handed to the ad, then fetches a new ad
                        // for the next press.
                        if (Ad_id == 0) {
                            pickingFile = true;
                            startActivityForResult(new Intent(DjMixerActivity.this, ListViewActivity.class), 1);
                        }
                        interstitialAd.loadAd();
                    }

                    @Override
                    public void onInterstitialDisplayed(Ad ad) {

                    }
                });
            } catch (Exception e) {
                // ad setup errors are ignored
            }

        }

        mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(DjMixerActivity.this);
        if (NIMS_Const.is_Ads_Active) {

            try {
                List<String> adUnitIds = new ArrayList<>();
                adUnitIds.add(NIMS_Const.ADMOB_INTRESTITIAL_AD_PUB_ID1);
                adUnitIds.add(NIMS_Const.ADMOB_INTRESTITIAL_AD_PUB_ID2);
                Random random = new Random();
                // Picks one of the two AdMob unit ids at random for each instance; nextInt(2)
                // returns 0 or 1.
                mInterstitialAd.setAdUnitId(adUnitIds.get(random.nextInt(adUnitIds.size())));
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {

                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                    }

                    @Override
                    public void onAdClosed() {
                        // Same flow as the Facebook close handler: open the pending file list,
                        // then load the next ad.
                        if (Ad_id == 0) {
                            pickingFile = true;
                            startActivityForResult(new Intent(DjMixerActivity.this, ListViewActivity.class), 1);
                        }
                        requestNewInterstitial();
                    }
                });

                requestNewInterstitial();
            } catch (Exception e) {
                // ad setup errors are ignored
            }
        }

    }

    /**
     * Loads the next AdMob interstitial; called at setup and after each close so one can be ready
     * for the next load press.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = (new AdRequest.Builder()).addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID").build();
        this.mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Releases the players before the rest; a recording still running is stopped and its file
        // kept, then the pools and equalizer are freed.
        releaseMP();
        if (mRecorder != null) {
            stopRecording(true);
        }
        scratchPoolA.release();
        scratchPoolB.release();
        effectPool.release();
        mEqualizer.release();
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        int i = 0;
        while (i < deckPlayers.length) {
            // Skipped while pickingFile is true, so music keeps playing behind the file list or
            // equalizer; otherwise each playing deck is paused and flagged.
            if (!pickingFile) {
                if (deckPlayers[i].isPlaying()) {
                    deckPlayers[i].pause();
                    deckResumeFlags[i] = true;
                }
            }
            ++i;
        }
        for (int j = 0; j < loopPlayers.length; j++) {
            if (!pickingFile) {
                if (loopPlayers[j].isPlaying()) {
                    loopPlayers[j].pause();
                    loopResumeFlags[j] = true;
                }
            }
        }
        super.onPause();
    }

    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Dispatches on slider id; fromUser is not checked.
        switch (seekBar.getId()) {
            case R.id.sb_AB_volume:
                cross_volume(progress);
                break;
            case R.id.sb_levelA_volume:
                level_volume(progress, DECK_A);
                break;
            case R.id.sb_levelB_volume:
                level_volume(progress, DECK_B);
                break;
            case R.id.sb_pitch_fx:
                // Rate is progress × 2 / 100, so 50 gives 1.0 and 100 gives 2.0; it applies only
                // to the last-fired effect stream.
                effectPool.setRate(effectStreamId, progress * 2 / 100f);
                break;
        }
    }

    /**
     * Called before the activity is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Posts idleTask 2 seconds later; flagged decks and loops are then restarted and their
        // flags cleared.
        idleHandler.postDelayed(idleTask, 2000);
        for (int i = 0; i < deckPlayers.length; i++) {
            if (deckResumeFlags[i]) {
                deckPlayers[i].start();
                deckResumeFlags[i] = false;
            }
        }
        for (int i = 0; i < loopPlayers.length; i++) {
            if (loopResumeFlags[i]) {
                loopPlayers[i].start();
                loopResumeFlags[i] = false;
            }
        }
    }

    /**
     * Acts on ACTION_DOWN, so controls respond on press. It returns false, so the event is not
     * consumed and other handlers still receive it.
     */
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A loop pad toggles between playing and stopped-and-rewound, swapping its icon; a pad
            // id matches no case in the switch below.
            for (int i = 0; i < loopViews.length; i++) {
                if (view.getId() == loopViewIds[i]) {
                    if (loopPlayers[i].isPlaying()) {
                        loopViews[i].setImageResource(R.drawable.lb_back2);
                        if (loopPlayers[i].isPlaying()) {
                            loopPlayers[i].pause();
                            loopPlayers[i].seekTo(0);
                        }

                    } else {
                        loopViews[i].setImageResource(R.drawable.btn_loop_on);
                        if (!loopPlayers[i].isPlaying()) {
                            loopPlayers[i].start();
                        }
                    }
                }
            }
            switch (view.getId()) {
                case R.id.iv_loadA:
                    loadSD(DECK_A);
                    break;
                case R.id.iv_loadB:
                    loadSD(DECK_B);
                    break;
                case R.id.iv_stopA:
                    stop(R.id.iv_playA, DECK_A);
                    break;
                case R.id.iv_stopB:
                    stop(R.id.iv_playB, DECK_B);
                    break;
                case R.id.iv_playA:
                    play(R.id.iv_playA, DECK_A);
                    break;
                case R.id.iv_playB:
                    play(R.id.iv_playB, DECK_B);
                    break;
                case R.id.iv_fx_left:
                    // Wraps left: from index 0 it goes to the last effect.
                    if (fxIndex > 0) {
                        --fxIndex;
                    } else {
                        fxIndex = fxNames.length - 1;
                    }
                    fxButton.setText(fxNames[fxIndex]);
                    // load is asynchronous; the new id is stored at once and played by the next FX
                    // press. The rate is then set on the previous effect stream.
                    fxSoundId = effectPool.load(this, fxSoundIds[fxIndex], 1);
                    effectPool.setRate(effectStreamId, pitchBar.getProgress() * 2 / 100f);
                    break;
                case R.id.iv_fx_right:
                    // Wraps right: from the last effect it returns to 0.
                    if (fxIndex < fxNames.length - 1) {
                        ++fxIndex;
                    } else {
                        fxIndex = 0;
                    }
                    fxButton.setText(fxNames[fxIndex]);
                    fxSoundId = effectPool.load(this, fxSoundIds[fxIndex], 1);
                    effectPool.setRate(effectStreamId, pitchBar.getProgress() * 2 / 100f);
                    break;
                case R.id.iv_record1:
                    // Scratch sounds only while the deck is playing, at full volume, priority 0,
                    // with no repeat and normal rate.
                    if (deckPlayers[DECK_A].isPlaying()) {
                        scratchPoolA.play(scratchSoundA, 1, 1, 0, 0, 1);
                    }
                    break;
                case R.id.iv_record2:
                    if (deckPlayers[DECK_B].isPlaying()) {
                        scratchPoolB.play(scratchSoundB, 1, 1, 0, 0, 1);
                    }
                    break;
                case R.id.btn_fx:
                    // Rate is progress × 2 / 100 + 0.01, so 0 gives 0.01 and 50 gives 1.01; the
                    // stream id is kept so the pitch slider can retune this stream.
                    effectStreamId = effectPool.play(fxSoundId, 1, 1, 0, 0,
                            pitchBar.getProgress() * 2 / 100f + 0.01f);
                    break;
                case R.id.btn_sync:
                    sync();
                    break;
            }
        }
        return false;
    }

    /**
     * Used as the music dialog's Back button; it only cancels the dialog.
     */
    class CancelDialogListener implements DialogInterface.OnClickListener {
        final DjMixerActivity activity;

        CancelDialogListener(DjMixerActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int item) {
            dialog.cancel();
        }
    }

    /**
     * Dismisses the activity's dialog field.
     */
    class DismissOnClickListener implements View.OnClickListener {
        DjMixerActivity activity;

        public void onClick(View view) {
            dialog.dismiss();
        }
    }

}
