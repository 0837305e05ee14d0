/*
 * Drives the mixer screen under Robolectric the way a user would. setUp starts it through
 * StartDjMixer, touch sends a finger-down and runs the main loop, and play moves the main looper
 * clock on, so playing media players advance by that many milliseconds. The deck and loop players
 * come from DjMixerActivity's static arrays after each start. Two shadows swap in for single tests
 * through @Config: one records what SoundPool.setRate receives, the other makes the microphone
 * fail to prepare.
 */
package talrenex.artmakerdjmusicmixer.djsongmixer.mimic.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Environment;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import talrenex.artmakerdjmusicmixer.djsongmixer.mimic.R;

@RunWith(RobolectricTestRunner.class)
public class DjMixerActivityTest {
    private ActivityController<DjMixerActivity> controller;
    private DjMixerActivity activity;
    private MediaPlayer deckA;
    private MediaPlayer deckB;

    /** Keeps the last rate that SoundPool.setRate was given, which Robolectric drops. */
    @Implements(SoundPool.class)
    public static class ShadowRateSoundPool extends ShadowSoundPool {
        /**
         * Static so the test can read them without reaching the shadow instance; each call
         * overwrites them, so only the last setRate is seen.
         */
        static int streamId;
        static float rate;

        @Implementation
        protected void setRate(int streamID, float rate) {
            ShadowRateSoundPool.streamId = streamID;
            ShadowRateSoundPool.rate = rate;
        }
    }

    /** A microphone that cannot be had: prepare() fails, and stop() unstarted throws, as on a device. */
    @Implements(MediaRecorder.class)
    public static class ShadowBusyRecorder extends ShadowMediaRecorder {
        /**
         * The shadow whose prepare ran, kept so the test can check afterwards that the activity
         * released that recorder.
         */
        static ShadowBusyRecorder busy;

        @Implementation
        protected void prepare() {
            busy = this;
            // sneak lets the checked IOException leave a method that declares none: E is inferred
            // as RuntimeException, so the compiler asks for no throws clause, and the erased cast
            // lets the IOException through unchanged.
            ShadowBusyRecorder.<RuntimeException>sneak(new IOException("busy"));
        }

        @Implementation
        protected void stop() {
            throw new IllegalStateException("stop() before start()");
        }

        @SuppressWarnings("unchecked")
        private static <E extends Exception> void sneak(Exception e) throws E {
            throw (E) e;
        }
    }

    @Before
    public void setUp() {
        // start gives every data source a 60000 ms length and runs the activity through setup; the
        // decks are fetched from the static array only afterwards, so they are the players this
        // start set up.
        controller = StartDjMixer.start();
        activity = controller.get();
        deckA = DjMixerActivity.deckPlayers[DjMixerActivity.DECK_A];
        deckB = DjMixerActivity.deckPlayers[DjMixerActivity.DECK_B];
    }

    private void touch(int id) {
        StartDjMixer.touch(activity, id);
    }

    /**
     * Runs what falls due on the main looper within millis; a playing deck is expected to be at
     * least that far along afterwards.
     */
    private static void play(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private int shown(int imageViewId) {
        return shadowOf(((ImageView) activity.findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
    }

    private DataSource raw(int id) {
        // The android.resource URI form that a raw id takes as a data source, so equality with a
        // player's data source shows which raw file it holds.
        return DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + id);
    }

    private void assertLooping(MediaPlayer player, int rawId) {
        assertEquals(raw(rawId), shadowOf(player).getDataSource());
        assertTrue(player.isLooping());
    }

    private void assertBar(int id, int progress, int max) {
        SeekBar bar = activity.findViewById(id);
        assertEquals(progress, bar.getProgress());
        assertEquals(max, bar.getMax());
    }

    private void assertGain(float expected, MediaPlayer deck) {
        assertEquals(expected, shadowOf(deck).getLeftVolume(), 1e-6f);
        assertEquals(expected, shadowOf(deck).getRightVolume(), 1e-6f);
    }

    @Test
    public void startsWithBothDecksOnTheirBeatsSixLoopsAndTheBarsSet() {
        assertLooping(deckA, R.raw.record1_beat);
        assertLooping(deckB, R.raw.record2_beat);
        for (int i = 0; i < 6; i++) {
            // loopSoundIds[i] holds the raw id for pad i+1, so each loop player must be looping
            // that resource.
            assertLooping(DjMixerActivity.loopPlayers[i], activity.loopSoundIds[i]);
        }
        assertBar(R.id.sb_levelA_volume, 12, 15);
        assertBar(R.id.sb_levelB_volume, 2, 15);
        assertBar(R.id.sb_AB_volume, 50, 100);
    }

    @Test
    public void playTogglesTheDeckAndItsSpinAndPauseKeepsThePosition() {
        touch(R.id.iv_playA);
        assertTrue(deckA.isPlaying());
        // Three play icons are in use: pu while playing, btn_loop_off after a pause, pl after a
        // stop.
        assertEquals(R.drawable.pu, shown(R.id.iv_playA));
        assertEquals(activity.rotateAnimA, activity.recordImageA.getAnimation());
        assertFalse(deckB.isPlaying());

        play(1000);
        touch(R.id.iv_playA);
        assertFalse(deckA.isPlaying());
        int position = deckA.getCurrentPosition();
        assertTrue(position >= 1000);
        play(1000);
        assertEquals(position, deckA.getCurrentPosition());
        assertEquals(R.drawable.btn_loop_off, shown(R.id.iv_playA));
        // Animation.cancel sets the start time to Long.MIN_VALUE, so this shows the spin was
        // cancelled, not merely left running.
        assertEquals(Long.MIN_VALUE, activity.rotateAnimA.getStartTime());
    }

    @Test
    public void stopRewindsAPlayingDeckAndLeavesAPausedOne() {
        touch(R.id.iv_playB);
        play(1000);
        touch(R.id.iv_stopB);
        assertFalse(deckB.isPlaying());
        assertEquals(0, deckB.getCurrentPosition());
        assertEquals(R.drawable.pl, shown(R.id.iv_playB));
        assertEquals(Long.MIN_VALUE, activity.rotateAnimB.getStartTime());

        touch(R.id.iv_playA);
        play(1000);
        touch(R.id.iv_playA);
        int position = deckA.getCurrentPosition();
        touch(R.id.iv_stopA);
        // Stop on a paused deck must change nothing: the position of at least 1000 ms and the
        // paused icon both stay.
        assertTrue(position >= 1000);
        assertEquals(position, deckA.getCurrentPosition());
        assertEquals(R.drawable.btn_loop_off, shown(R.id.iv_playA));
    }

    @Test
    public void aLoopPadTogglesItsOwnLoopAndRewindsItWhenOff() {
        MediaPlayer loop3 = DjMixerActivity.loopPlayers[2];
        touch(R.id.iv_loop3);
        assertTrue(loop3.isPlaying());
        assertEquals(R.drawable.btn_loop_on, shown(R.id.iv_loop3));
        for (int i = 0; i < 6; i++) {
            // Pads map by index, iv_loopN to loopPlayers[N-1], and touching one must start no
            // other loop.
            assertEquals(i == 2, DjMixerActivity.loopPlayers[i].isPlaying());
        }

        play(1000);
        touch(R.id.iv_loop3);
        assertFalse(loop3.isPlaying());
        assertEquals(0, loop3.getCurrentPosition());
        assertEquals(R.drawable.lb_back2, shown(R.id.iv_loop3));
    }

    @Test
    @Config(shadows = ShadowRateSoundPool.class)
    public void fxArrowsWrapAroundTheNamesAndFxPlaysAtThePitch() {
        Button fx = activity.findViewById(R.id.btn_fx);
        touch(R.id.iv_fx_left);
        // The FX name starts at FX 1, so one step left wraps to the last name, FX 14, and one step
        // right from there wraps back to FX 1.
        assertEquals("FX 14", fx.getText().toString());
        touch(R.id.btn_fx);
        ShadowSoundPool.Playback played = shadowOf(activity.effectPool).getResourcePlaybacks(R.raw.fx14).get(0);
        // With the pitch bar at its starting 50, the effect is played at 50 × 2 / 100 + 0.01 =
        // 1.01.
        assertEquals(50 * 2 / 100f + 0.01f, played.rate, 1e-6f);

        touch(R.id.iv_fx_right);
        assertEquals("FX 1", fx.getText().toString());
        touch(R.id.iv_fx_right);
        assertEquals("FX 2", fx.getText().toString());
        touch(R.id.btn_fx);
        assertTrue(shadowOf(activity.effectPool).wasResourcePlayed(R.raw.fx2));

        activity.pitchBar.setProgress(75);
        // A pitch change goes to the stream id the last play returned; progress 75 gives a rate of
        // 75 × 2 / 100 = 1.5.
        assertEquals(activity.effectStreamId, ShadowRateSoundPool.streamId);
        assertEquals(1.5f, ShadowRateSoundPool.rate, 1e-6f);
    }

    @Test
    public void aRecordScratchesOnlyWhileItsDeckPlays() {
        touch(R.id.iv_record1);
        assertFalse(shadowOf(activity.scratchPoolA).wasResourcePlayed(R.raw.scratch3));

        touch(R.id.iv_playA);
        touch(R.id.iv_record1);
        touch(R.id.iv_record2);
        assertTrue(shadowOf(activity.scratchPoolA).wasResourcePlayed(R.raw.scratch3));
        // Deck B is not playing, so its record stays silent even though deck A's record scratched.
        assertFalse(shadowOf(activity.scratchPoolB).wasResourcePlayed(R.raw.scratch4));
    }

    @Test
    public void syncRestartsEveryPlayingDeckAndLoopFromZeroAndLeavesTheRest() {
        touch(R.id.iv_playB);
        play(500);
        // Deck B is paused at 500 ms or later, so sync must leave it at that position and not
        // start it.
        touch(R.id.iv_playB);
        int positionB = deckB.getCurrentPosition();
        touch(R.id.iv_playA);
        touch(R.id.iv_loop5);
        play(1000);

        // No time passes after the touch, so a restarted player reads 0; loop 1 was never started
        // and must stay off.
        touch(R.id.btn_sync);
        assertTrue(deckA.isPlaying());
        assertEquals(0, deckA.getCurrentPosition());
        assertTrue(DjMixerActivity.loopPlayers[4].isPlaying());
        assertEquals(0, DjMixerActivity.loopPlayers[4].getCurrentPosition());
        assertFalse(deckB.isPlaying());
        assertTrue(positionB >= 500);
        assertEquals(positionB, deckB.getCurrentPosition());
        assertFalse(DjMixerActivity.loopPlayers[0].isPlaying());
    }

    @Test
    public void crossfaderAndLevelBarsSetEachDecksGain() {
        touch(R.id.iv_playB);
        activity.abVolumeBar.setProgress(25);
        // A deck's gain is its level over 15 times its crossfader share: at 25, A's share is 0.75
        // and B's 0.25, so A gets 12 / 15 × 0.75 = 0.6 and B gets 2 / 15 × 0.25 ≈ 0.033.
        assertGain(12 / 15f * 0.75f, deckA);
        assertGain(2 / 15f * 0.25f, deckB);
        assertTrue(deckB.isPlaying());

        activity.levelBarB.setProgress(10);
        assertGain(10 / 15f * 0.25f, deckB);
        activity.levelBarA.setProgress(15);
        assertGain(0.75f, deckA);
        activity.abVolumeBar.setProgress(100);
        // At 100 the crossfader gives A nothing and B its whole level, 10 / 15.
        assertGain(0f, deckA);
        assertGain(10 / 15f, deckB);
    }

    @Test
    public void recordWritesTheMicrophoneToTheMixerFolderAndTicksTheTimer() {
        activity.findViewById(R.id.start).performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(activity, "mRecorder");
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
        File output = new File(shadow.getOutputPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "DJ Name Mixer"), output.getParentFile());
        assertTrue(output.getParentFile().isDirectory());
        // Expected name: recordiong_, eight digits, an underscore, nine digits and .m4a, inside
        // the DJ Name Mixer folder, which start must create.
        assertTrue(output.getName().matches("recordiong_\\d{8}_\\d{9}\\.m4a"));
        assertEquals("Start Recording... ", ShadowToast.getTextOfLatestToast());

        play(75300);
        TextView timer = activity.findViewById(R.id.timer);
        // 75300 ms is 75 s and 300 ms, shown as minutes, seconds and tenths: 1:15.3.
        assertEquals("1:15.3", timer.getText().toString());

        activity.findViewById(R.id.stop).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        assertEquals("Stop Recording", ShadowToast.getTextOfLatestToast());
        play(1000);
        assertEquals("1:15.3", timer.getText().toString());
    }

    @Test
    public void aSecondStartKeepsTheRecordingAndClosingTheMixerStopsIt() {
        activity.findViewById(R.id.start).performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(activity, "mRecorder");
        activity.findViewById(R.id.start).performClick();
        assertEquals(recorder, ReflectionHelpers.getField(activity, "mRecorder"));

        // Pausing, stopping and destroying the activity must release the recorder and halt the
        // timer, as the unchanged text after another second shows.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        TextView timer = activity.findViewById(R.id.timer);
        String shown = timer.getText().toString();
        play(1000);
        assertEquals(shown, timer.getText().toString());
    }

    @Test
    @Config(shadows = ShadowBusyRecorder.class)
    public void aRecorderThatCannotPrepareIsReleasedAndStopStillWorks() {
        activity.findViewById(R.id.start).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ShadowBusyRecorder.busy.getState());
        activity.findViewById(R.id.stop).performClick();
        // The shadow's stop throws, so Stop passes here only if the activity does not call stop on
        // a recorder that never started.
        assertEquals("Stop Recording", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopWithNoRecordingOnlyShowsTheToast() {
        activity.findViewById(R.id.stop).performClick();
        assertNull(ReflectionHelpers.getField(activity, "mRecorder"));
        assertEquals("Stop Recording", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backFinishesCanceled() {
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void leavingPausesWhatPlaysAndComingBackRestartsExactlyThose() {
        touch(R.id.iv_playA);
        touch(R.id.iv_loop2);
        controller.pause();
        assertFalse(deckA.isPlaying());
        assertFalse(DjMixerActivity.loopPlayers[1].isPlaying());

        controller.resume();
        assertTrue(deckA.isPlaying());
        assertTrue(DjMixerActivity.loopPlayers[1].isPlaying());
        assertFalse(deckB.isPlaying());
        assertFalse(DjMixerActivity.loopPlayers[0].isPlaying());
    }

    @Test
    public void whileTheSongListIsInFrontLeavingKeepsEverythingPlaying() {
        touch(R.id.iv_playA);
        // iv_loadB opens the song list, and while that picker is in front, leaving the mixer must
        // not pause deck A.
        touch(R.id.iv_loadB);
        controller.pause();
        assertTrue(deckA.isPlaying());
    }
}
