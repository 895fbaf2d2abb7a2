package unnamed;

import java.util.UUID;

/**
 * A user of the server; the signed-in one is AppData.getCurrentUser().
 */
public class UserInfo {
	public UUID id;
	public String name;
	public String email;
	/**
	 * UserInfoParser neither reads nor stores this field.
	 */
	public String password;
	public String thumbUrl;
	/**
	 * 0 e-mail, 1 Facebook, 2 Google.
	 */
	public int type;
	public int recordedCount;
	public int followingCount;
	public int followerCount;
	/**
	 * Whether the viewer follows this user.
	 */
	public boolean isFollowing;
}
