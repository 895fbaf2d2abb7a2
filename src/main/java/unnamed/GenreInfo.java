package unnamed;

/**
 * A genre of the song book; id goes into the signal's getSongsByGenreApi.
 */
public class GenreInfo {
	public String id;
	/**
	 * The shown name, taken from the genre_titles array at the same position as id in genre_ids.
	 */
	public String title;
}
