package unnamed;

/**
 * The app's storage folders (set by MainActivity.initActivity under getExternalFilesDir) and the
 * enums the screens share.
 */
public final class Constants {
	/**
	 * Null until initActivity sets them; until then FileUtils.init does nothing.
	 */
	public static String FOLDER_APP;
	public static String FOLDER_RECORDS;
	public static String FOLDER_DATA;
	public static String FOLDER_SOURCE;

	public enum LeftTitleType { Back, None }

	public enum RightTitleType { Icon, None }

	public enum ItemType { Separator, ShowMore, Song, Title }

	public enum SearchType { Song, Youtube }

	public enum SongListType { History, Later }

	public enum ExploreType { New, Popular }

	public enum FollowType { Follower, Following }
}
