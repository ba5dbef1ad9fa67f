package unnamed;

/**
 * One RSS item.
 */
public final class FeedItem
{
	/**
	 * Fields start empty, so an item missing a tag keeps "" instead of null.
	 */
	public String title = "";
	public String description = "";
	public String link = "";
}
