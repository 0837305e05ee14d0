package talrenex.artmakerdjmusicmixer.djsongmixer.mimic.Ads;

public class Constant {
    /**
     * The Facebook interstitial placement id. This project has no ad account, so it is empty.
     */
    public static String fb_interetial() {
        return "";
    }
}
