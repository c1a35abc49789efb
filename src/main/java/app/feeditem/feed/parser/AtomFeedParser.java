/*
 * Supplies the element names "feed" and "entry" to BaseFeedParser, which does all the reading.
 */
package app.feeditem.feed.parser;

import android.content.Context;

/** Reads Atom feeds: a feed root holding entries. */
public class AtomFeedParser extends BaseFeedParser {
	public AtomFeedParser(Context context) {
		super(context, "feed", "entry");
	}
}
