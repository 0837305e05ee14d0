package talrenex.artmakerdjmusicmixer.djsongmixer.mimic.Activity;

import android.app.Activity;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Equalizes the deck whose audio session id comes under DjMixerActivity.pack + "audioSessionId":
 * one bar per band, labelled with its centre frequency, over the band-level range. It returns no
 * result data, since onActivityResult takes any data as a picked song.
 */
public class EqualizerView extends Activity {
    Equalizer equalizer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int sessionId = getIntent().getIntExtra(DjMixerActivity.pack + "audioSessionId", 0);
        equalizer = new Equalizer(0, sessionId);
        equalizer.setEnabled(true);
        short[] levelRange = equalizer.getBandLevelRange();
        final short minLevel = levelRange[0];
        short maxLevel = levelRange[1];
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
            final short bandIndex = band;
            TextView label = new TextView(this);
            // getCenterFreq gives milliHertz.
            label.setText(equalizer.getCenterFreq(band) / 1000 + " Hz");
            SeekBar bar = new SeekBar(this);
            bar.setMax(maxLevel - minLevel);
            // A new equalizer is flat: every band starts at 0 millibels.
            bar.setProgress(-minLevel);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    equalizer.setBandLevel(bandIndex, (short) (progress + minLevel));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            layout.addView(label);
            layout.addView(bar);
        }
        setContentView(layout);
    }
}
