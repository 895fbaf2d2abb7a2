package unnamed;

import java.util.UUID;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads users from the server's replies ({"Result":true,"Content":user or [user]}) and keeps
 * the signed-in user in the "current_user" preference, stored in the same reply form.
 */
public final class UserInfoParser {

	/**
	 * Null when the reply is refused (Result false) or malformed.
	 */
	public static UserInfo parseUserInfo(String json) {
		try {
			JSONObject result = new JSONObject(json);
			if (result.getBoolean("Result")) {
				// A missing Content throws and also ends in null.
				return readUser(result.getJSONObject("Content"));
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * A bad item stops the list, keeping the users read before it.
	 */
	public static Vector<UserInfo> parseUsers(String json) {
		Vector<UserInfo> users = new Vector<UserInfo>();
		try {
			JSONObject result = new JSONObject(json);
			if (result.getBoolean("Result")) {
				JSONArray arr = result.getJSONArray("Content");
				for (int i = 0; i < arr.length(); i++) {
					// An item without a valid ID throws here and ends the loop.
					users.add(readUser(arr.getJSONObject(i)));
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return users;
	}

	/**
	 * Null removes the stored user. The password is not stored.
	 */
	public static void saveCurrentUser(UserInfo user) {
		try {
			if (user == null) {
				Utils.removeSharedPref("current_user");
				return;
			}
			JSONObject json = new JSONObject();
			// A null id throws here. The catch logs it and the user stored earlier stays.
			json.put("ID", user.id.toString());
			json.put("Name", user.name);
			json.put("Email", user.email);
			json.put("Type", user.type);
			json.put("ThumbUrl", user.thumbUrl);
			json.put("NumOfRecords", user.recordedCount);
			json.put("NumOfFollowing", user.followingCount);
			json.put("NumOfFollowers", user.followerCount);
			json.put("IsFollowing", user.isFollowing);
			JSONObject result = new JSONObject();
			result.put("Result", true);
			result.put("Content", json);
			// Wrapped like a server reply so parseUserInfo can read the preference back.
			Utils.saveToSharedPref("current_user", result.toString());
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	private static UserInfo readUser(JSONObject json) throws Exception {
		UserInfo user = new UserInfo();
		// ID is the only required field. Missing others read as null, 0 or false.
		user.id = UUID.fromString(json.getString("ID"));
		user.name = json.optString("Name", null);
		user.email = json.optString("Email", null);
		user.type = json.optInt("Type");
		user.thumbUrl = json.optString("ThumbUrl", null);
		user.recordedCount = json.optInt("NumOfRecords");
		user.followingCount = json.optInt("NumOfFollowing");
		user.followerCount = json.optInt("NumOfFollowers");
		user.isFollowing = json.optBoolean("IsFollowing");
		return user;
	}
}
