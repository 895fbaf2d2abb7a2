package unnamed;

/**
 * A comment on a shared record; createdDate is already in display form.
 */
public class Comment {
	public String userName;
	public String content;
	/**
	 * Shown as given; no date is parsed or formatted here.
	 */
	public String createdDate;
}
