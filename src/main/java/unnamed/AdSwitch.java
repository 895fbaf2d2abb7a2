package unnamed;

/**
 * Which interstitial network the app shows: StartApp once its developer id is set in app_1.xml
 * (MainActivity registers StartApp only then), AdMob otherwise.
 */
public final class AdSwitch {

	public static boolean isStartAppEnabled() {
		// An empty or missing DevId keeps AdMob; no other setting is read.
		return !Utils.isNullOrEmpty(AppData.getVersionInfo().DevId);
	}
}
