package talrenex.artmakerdjmusicmixer.djsongmixer.mimic.Ads;

/**
 * Ad settings. Ads are active, but this project has no ad units, so every id is empty.
 */
public class NIMS_Const {
    public static boolean is_Ads_Active = true;
    public static String ADMOB_INTRESTITIAL_AD_PUB_ID1 = "";
    public static String ADMOB_INTRESTITIAL_AD_PUB_ID2 = "";
    public static String START_APP_ID = "";
}
