package talrenex.artmakerdjmusicmixer.djsongmixer.mimic.Activity;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import talrenex.artmakerdjmusicmixer.djsongmixer.mimic.R;

/**
 * Starts the mixer as a device would, with Robolectric as the host: the media info below is the
 * device's part, since MediaPlayer.create gives null under Robolectric without it. Run it with
 * mvn -q test -Dtest=StartDjMixer to print what the started screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartDjMixer {
    static ActivityController<DjMixerActivity> start() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        return Robolectric.buildActivity(DjMixerActivity.class).setup();
    }

    /** A finger put down on the view, as the screen hands it in; then the main loop runs. */
    static void touch(Activity activity, int id) {
        activity.findViewById(id).dispatchTouchEvent(
                MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void show() {
        DjMixerActivity activity = start().get();
        System.out.println("FX: " + ((Button) activity.findViewById(R.id.btn_fx)).getText());
        print(activity, "Level A", R.id.sb_levelA_volume);
        print(activity, "Level B", R.id.sb_levelB_volume);
        print(activity, "Crossfader", R.id.sb_AB_volume);
        System.out.println("EQ buttons: "
                + (activity.findViewById(R.id.btn_eqA).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }

    private static void print(DjMixerActivity activity, String name, int id) {
        SeekBar bar = activity.findViewById(id);
        System.out.println(name + ": " + bar.getProgress() + " of " + bar.getMax());
    }
}
