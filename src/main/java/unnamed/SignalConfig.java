/*
 * Plain holder with one public String per config entry and no logic of its own. Every field starts
 * null, so an entry absent from config.xml reads as null to whoever uses it. Nothing here checks
 * that a URL is well formed or has the right number of %s slots; a template whose slots differ
 * from what its caller passes fails or misbuilds only at the caller's format call.
 */
package unnamed;

/**
 * The server URLs and texts of config.xml, filled field by field by SymbolTable.readConfig. The
 * URL templates take their %s arguments in the order their callers pass them.
 */
public class SignalConfig {
	public String version;
	public String signUpUrl;
	public String signInUrl;
	public String fbSignInUrl;
	public String loggedInUrl;
	public String getUserInfoApi;
	public String getUserActivitiesApi;
	public String uploadAvatarUrl;
	public String updateAvatarApi;
	public String avatarsUrl;
	public String userBannerUrl;
	public String followApi;
	public String unfollowApi;
	public String getFollowersApi;
	public String getFollowingApi;
	public String uploadUrl30;
	public String reshareUrl;
	public String getUserSongUrl;
	public String publicRecordsUrl;
	public String getTopUserSongsApi;
	public String getNewUserSongsApi;
	public String getUserRecordsApi;
	public String searchUserSongsApi;
	public String increaseNumOfPlaysApi;
	public String likeVideoApi;
	public String getCommentsOfSongApi;
	public String addCommentApi;
	public String getSongsByGenreApi;
	public String searchSongsApi;
	public String getSongInfoByMyIDApi;
	public String dataUrl;
	public String playerUrl;
	public String shareUserSongUrl;
	public String shareOnFacebookUrl;
	public String redirectUrl;
	public String youtubeUrl;
	public String youtubeSearchApiUrl;
	public String youtubeGetVideoDetailsUrl;
	public String youtubeDeveloperKey;
	public String appendQuery;
	public String sendAdsUrlApiToServer;
	public String inviteSubject;
	public String inviteContent;
	public String testText;
	public String feedbackMsg;
	public String shareOnlyMeMsg;
	public String shareEveryoneMsg;
}
