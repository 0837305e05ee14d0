/*
 * Covers the round trip from the mixer's load button through the song list and back. setUp makes
 * two songs, one in the storage root and one in the DJ Name Mixer folder, plus a text file, then
 * starts the mixer. Each test asks deck B for a song and hands the list's result back through
 * receiveResult as onActivityResult would get it. The shadow here makes prepare fail on an idle
 * player, so a failed load is seen by the mixer.
 */
package talrenex.artmakerdjmusicmixer.djsongmixer.mimic.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

import talrenex.artmakerdjmusicmixer.djsongmixer.mimic.R;

@RunWith(RobolectricTestRunner.class)
public class ListViewActivityTest {
    private DjMixerActivity mixer;
    private File song;

    /** prepare() on a player left idle by a failed setDataSource throws, as on a device. */
    @Implements(MediaPlayer.class)
    public static class ShadowDeviceMediaPlayer extends ShadowMediaPlayer {
        @Implementation
        protected void prepare() {
            // The base shadow would prepare an idle player anyway, hiding whether the mixer
            // recovers from a failed setDataSource.
            if (getState() == State.IDLE) {
                throw new IllegalStateException("prepare() while idle");
            }
            super.prepare();
        }
    }

    @Before
    public void setUp() throws IOException {
        File storage = Environment.getExternalStorageDirectory();
        File recordings = new File(storage, "DJ Name Mixer");
        recordings.mkdirs();
        new File(storage, "a_beat.wav").createNewFile();
        song = new File(recordings, "b_take.mp3");
        song.createNewFile();
        // Has no song ending, so the list must leave it out.
        new File(storage, "notes.txt").createNewFile();
        mixer = StartDjMixer.start().get();
    }

    private ShadowActivity.IntentForResult loadDeckB() {
        StartDjMixer.touch(mixer, R.id.iv_loadB);
        // The request is kept so the same intent can go back with the result.
        ShadowActivity.IntentForResult request = shadowOf(mixer).getNextStartedActivityForResult();
        assertEquals(ListViewActivity.class.getName(), request.intent.getComponent().getClassName());
        return request;
    }

    @Test
    public void aSongTappedInTheListLoadsIntoThePendingDeck() {
        StartDjMixer.touch(mixer, R.id.iv_playB);
        ShadowActivity.IntentForResult request = loadDeckB();
        ListViewActivity list = Robolectric.buildActivity(ListViewActivity.class, request.intent).setup().get();
        ListView songs = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        // Two rows: the .txt file is left out and the song inside the subfolder is found.
        assertEquals(2, songs.getCount());
        // Names sort without regard to case, so a_beat.wav comes first.
        assertEquals("a_beat.wav", songs.getItemAtPosition(0));
        assertEquals("b_take.mp3", songs.getItemAtPosition(1));

        // Tapping row 1 must return the subfolder song's full path, not just its name.
        songs.performItemClick(null, 1, 1);
        assertTrue(list.isFinishing());
        assertEquals(song.getAbsolutePath(), shadowOf(list).getResultIntent().getStringExtra("url"));

        shadowOf(mixer).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        MediaPlayer deckB = DjMixerActivity.deckPlayers[DjMixerActivity.DECK_B];
        assertEquals(DataSource.toDataSource(song.getAbsolutePath()), shadowOf(deckB).getDataSource());
        assertTrue(deckB.isLooping());
        assertTrue(deckB.isPlaying());
        // Deck B keeps its gain for the new song: level 2 of 15 times the centred crossfader's
        // 0.5, about 0.067.
        assertEquals(2 / 15f * 0.5f, shadowOf(deckB).getLeftVolume(), 1e-6f);
    }

    @Test
    @Config(shadows = ShadowDeviceMediaPlayer.class)
    public void aSongThatCannotBeReadGivesTheDeckItsBeatBack() {
        StartDjMixer.touch(mixer, R.id.iv_playB);
        ShadowActivity.IntentForResult request = loadDeckB();
        // setDataSource for that path now throws, leaving deck B idle, so the mixer must fall back
        // to its record2_beat resource, keep playing and toast the path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(song.getAbsolutePath()), new IOException("unreadable"));

        shadowOf(mixer).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("url", song.getAbsolutePath()));
        MediaPlayer deckB = DjMixerActivity.deckPlayers[DjMixerActivity.DECK_B];
        assertEquals(DataSource.toDataSource("android.resource://" + mixer.getPackageName() + "/" + R.raw.record2_beat),
                shadowOf(deckB).getDataSource());
        assertTrue(deckB.isPlaying());
        assertEquals("Cannot play " + song.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backOnTheListLeavesBothDecksAsTheyWere() {
        // A copy taken beforehand, so the check after a cancelled pick compares the very same
        // player objects.
        MediaPlayer[] decks = DjMixerActivity.deckPlayers.clone();
        ShadowActivity.IntentForResult request = loadDeckB();
        assertTrue(mixer.pickingFile);
        ListViewActivity list = Robolectric.buildActivity(ListViewActivity.class, request.intent).setup().get();

        list.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
        shadowOf(mixer).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertArrayEquals(decks, DjMixerActivity.deckPlayers);
        // A cancelled pick still clears pickingFile.
        assertFalse(mixer.pickingFile);
    }
}
