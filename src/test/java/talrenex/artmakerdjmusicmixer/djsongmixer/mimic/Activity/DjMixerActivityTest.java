package talrenex.artmakerdjmusicmixer.djsongmixer.mimic.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

import talrenex.artmakerdjmusicmixer.djsongmixer.mimic.R;

@RunWith(RobolectricTestRunner.class)
public class DjMixerActivityTest {
    private ActivityController<DjMixerActivity> controller;
    private DjMixerActivity activity;

    @Before
    public void setUp() {
        controller = StartDjMixer.start();
        activity = controller.get();
    }

    private DataSource raw(int id) {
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

    @Test
    public void startsWithBothDecksOnTheirBeatsSixLoopsAndTheBarsSet() {
        assertLooping(DjMixerActivity.deckPlayers[DjMixerActivity.DECK_A], R.raw.record1_beat);
        assertLooping(DjMixerActivity.deckPlayers[DjMixerActivity.DECK_B], R.raw.record2_beat);
        for (int i = 0; i < 6; i++) {
            assertLooping(DjMixerActivity.loopPlayers[i], activity.loopSoundIds[i]);
        }
        assertBar(R.id.sb_levelA_volume, 12, 15);
        assertBar(R.id.sb_levelB_volume, 2, 15);
        assertBar(R.id.sb_AB_volume, 50, 100);
    }
}
