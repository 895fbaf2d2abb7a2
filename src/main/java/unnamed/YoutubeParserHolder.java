package unnamed;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the YouTube Data API replies the search screen and the player ask for: search.list (a
 * page of videos) and videos.list (their titles and durations).
 */
public final class YoutubeParserHolder {

	public static final YoutubeParserHolder parser = new YoutubeParserHolder();

	/**
	 * Every part is optional, so "PT" alone matches and gives 0; a duration with a day part
	 * (P1DT2H) does not match, and toSeconds returns 0 for it.
	 */
	private static final Pattern DURATION = Pattern.compile("PT(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");

	/**
	 * The videos of a search.list reply, as songs, with the token of the next page as key ("" on
	 * the last page).
	 */
	public Pair<String, Vector<SongInfo>> parseSearchResult(String json) throws JSONException {
		JSONObject reply = new JSONObject(json);
		JSONArray items = reply.getJSONArray("items");
		Vector<SongInfo> songs = new Vector<SongInfo>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			// Each item must carry id.videoId; an item without one makes getString throw
			// JSONException and the whole page fails.
			songs.add(toSong(item.getJSONObject("id").getString("videoId"), item));
		}
		// optString gives "" when the reply has no nextPageToken, which marks the last page.
		return new Pair<String, Vector<SongInfo>>(reply.optString("nextPageToken"), songs);
	}

	/**
	 * Sets the title and the duration (seconds) of each song the videos.list reply describes.
	 */
	public void populateVideoDetails(Vector<SongInfo> songs, String json) throws JSONException {
		JSONArray items = new JSONObject(json).getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			// Every item is checked against every song, so duplicate ids all get the details, and
			// songs with no matching item keep their old title and duration.
			for (SongInfo song : songs) {
				if (item.getString("id").equals(song.youtubeId)) {
					song.title = item.getJSONObject("snippet").getString("title");
					song.duration = toSeconds(item.getJSONObject("contentDetails").getString("duration"));
				}
			}
		}
	}

	/**
	 * The first video of a videos.list reply as a song; null when the video is unknown.
	 */
	public SongInfo parse(String json) throws JSONException {
		JSONArray items = new JSONObject(json).getJSONArray("items");
		// An unknown or removed video comes back as an empty items array, not as an error.
		if (items.length() == 0)
			return null;
		JSONObject item = items.getJSONObject(0);
		SongInfo song = toSong(item.getString("id"), item);
		song.duration = toSeconds(item.getJSONObject("contentDetails").getString("duration"));
		return song;
	}

	private static SongInfo toSong(String videoId, JSONObject item) throws JSONException {
		JSONObject snippet = item.getJSONObject("snippet");
		SongInfo song = new SongInfo();
		song.youtubeId = videoId;
		song.title = snippet.getString("title");
		song.authorName = snippet.getString("channelTitle");
		song.thumbUrl = snippet.getJSONObject("thumbnails").getJSONObject("default").getString("url");
		return song;
	}

	/**
	 * An ISO 8601 duration such as PT3M5S in seconds.
	 */
	private static int toSeconds(String duration) {
		Matcher m = DURATION.matcher(duration);
		if (!m.matches())
			return 0;
		int seconds = 0;
		// Hours, minutes, seconds folded in base 60: PT1H2M5S gives (1*60+2)*60+5 = 3725.
		for (int i = 1; i <= 3; i++)
			seconds = seconds * 60 + (m.group(i) == null ? 0 : Integer.parseInt(m.group(i)));
		return seconds;
	}
}
