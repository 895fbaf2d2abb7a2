/*
 * Holds the app's settings as public, mutable fields that other code reads and assigns: version
 * strings, ad unit and ad display switches, update prompt text, timing values for ads, background
 * rotation and fades, volume limits, animation, popup and background options, and a support
 * address. Only some fields have defaults here; the rest start as null, 0 or false until assigned.
 */
package unnamed;

public final class AppConfig {

	public String Version;
	public String CodeVersion;
	
	//app version
	public String AppVersion;
	public String PlayerCodeVersion = "1";
	
	public String DevId;
	public String AdsId;
	
	
	public String AdmobAdUnitId;
	
	public String AdmobIntersitialAdUnitId;
	
	public int SmaatoPublisherId;
	public int SmaatoAdspaceId;
	
	
	public boolean ShowIntersitialAdsWhenStart = false;
	public boolean ShowIntersitialAdsWhenExitOnly = false;
	
	public boolean ShowUpdateApp = false;
	public String UpdateAppMsg;
	public String UpdateAppTitle;
	
	
	public String AppLink;
	
	
	public boolean ShowBannerAds;
	
	/**
	 * Only this value carries a unit; the other timing numbers below are read elsewhere in
	 * whatever unit their users expect.
	 */
	public int ShowAdsInRunningTime = 10000; //ms = 10s
	public int ShowAdsInRunningRepeatTime = 300000;
	public int AutoReloadFrequency = 10;
	public int RotateBGTime = 8000;
	
	public int FadeInWaitTime = 4000;
	public boolean EnableToRecordByMic = true;
	
	public float DefaultBackgroundVolume = 1f;
	
	public int MaxVolume = 20;
	
	//animation
	public String MainBGImage;
	public String AnimationBGs;
	
	public String AnimationVersion;
	
	public String SignalVersion;
	
	public boolean EnableCustomAds = false;
	
	
	public int RotateAdsTime = 60;
	
	public int TimeToGetAdsUrl = 120;
	
	public String BannerTypes;
	
	public boolean ShowAdsMsg = true;
	

	public boolean EnableFullAds = false;
	
	public boolean EnableStreamDirectly = true;
	
	
	public String PopupAdVersion;
	
	public String PopupAdsType;
	
	public boolean EnableBG = false;
	
	
	public String SupportEmail;

}
