package talrenex.artmakerdjmusicmixer.djsongmixer.mimic.Activity;

import android.graphics.Paint;

/**
 * Keeps the line paint, the flash paint and whether the colour cycles, as addLineRenderer hands
 * them in.
 */
public class LineRenderer {
    private final Paint paint;
    private final Paint flashPaint;
    private final boolean cycleColor;

    public LineRenderer(Paint paint, Paint flashPaint, boolean cycleColor) {
        this.paint = paint;
        this.flashPaint = flashPaint;
        this.cycleColor = cycleColor;
    }
}
