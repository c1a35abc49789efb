/*
 * Supplies "rss" and "item" to BaseFeedParser, whose loop does all the reading.
 */
package app.feeditem.feed.parser;

import android.content.Context;

/** Reads RSS 2.0 feeds: an rss root whose channel holds items. */
public class RssFeedParser extends BaseFeedParser {
	public RssFeedParser(Context context) {
		super(context, "rss", "item");
	}
}
