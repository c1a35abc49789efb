/*
 * Supplies "RDF" and "item" to BaseFeedParser; with namespaces on, "RDF" matches rdf:RDF.
 */
package app.feeditem.feed.parser;

import android.content.Context;

/** Reads RDF (RSS 1.0) feeds: an rdf:RDF root holding items. */
public class RdfFeedParser extends BaseFeedParser {
	public RdfFeedParser(Context context) {
		super(context, "RDF", "item");
	}
}
