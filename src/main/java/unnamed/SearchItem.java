package unnamed;

/**
 * A row of the search results: a title, a song (dataInfo is the SongInfo), a "show more" row
 * (dataInfo is the Vector of SongInfo behind it) or a separator.
 */
public class SearchItem {
	/**
	 * itemType decides what dataInfo holds and must be cast to.
	 */
	public Constants.ItemType itemType;
	public Constants.SearchType searchType;
	public Object dataInfo;
}
