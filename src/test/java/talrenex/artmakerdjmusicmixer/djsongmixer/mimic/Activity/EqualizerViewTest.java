/*
 * Follows the mixer's EQ B button to a working equalizer: the request must carry deck B's audio
 * session and set pickingFile, and the screen it opens adds a label and a bar per band.
 */
package talrenex.artmakerdjmusicmixer.djsongmixer.mimic.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import talrenex.artmakerdjmusicmixer.djsongmixer.mimic.R;

@RunWith(RobolectricTestRunner.class)
public class EqualizerViewTest {
    @Test
    public void theEqButtonOpensABarPerBandOnThatDecksSession() {
        DjMixerActivity mixer = StartDjMixer.start().get();
        mixer.findViewById(R.id.btn_eqB).performClick();
        ShadowActivity.IntentForResult request = shadowOf(mixer).getNextStartedActivityForResult();
        assertEquals(EqualizerView.class.getName(), request.intent.getComponent().getClassName());
        int session = DjMixerActivity.deckPlayers[DjMixerActivity.DECK_B].getAudioSessionId();
        assertEquals(session, request.intent.getIntExtra(DjMixerActivity.pack + "audioSessionId", -1));
        assertTrue(mixer.pickingFile);

        EqualizerView eq = Robolectric.buildActivity(EqualizerView.class, request.intent).setup().get();
        assertTrue(eq.equalizer.getEnabled());
        ViewGroup bands = (ViewGroup) ((ViewGroup) eq.findViewById(android.R.id.content)).getChildAt(0);
        // Each band adds two views, so 10 children means five bands.
        assertEquals(10, bands.getChildCount());
        // Child 2 is the label of band 1, its centre frequency divided by 1000.
        assertEquals(eq.equalizer.getCenterFreq((short) 1) / 1000 + " Hz", ((TextView) bands.getChildAt(2)).getText());

        SeekBar second = (SeekBar) bands.getChildAt(3);
        shadowOf(second).getOnSeekBarChangeListener().onProgressChanged(second, 300, true);
        // The bar sets progress plus the minimum level, so reading back 300 holds when that
        // minimum is 0 here.
        assertEquals(300, eq.equalizer.getBandLevel((short) 1));
    }
}
