/*
 * parse opens an HTTP connection to the feed's link and hands a namespace-aware pull parser to
 * read; the Feed and its items come back inside a FeedParseResult. read rejects a document whose
 * first element isn't rootName. It then opens a FeedItem at each itemName start tag and adds it at
 * the matching end tag. readItemElement fills the item's fields through readText, parseDate,
 * parseDuration and setEnclosure, and any exception while fetching or parsing ends as Failed.
 */
package app.feeditem.feed.parser;

import android.content.Context;
import android.util.Xml;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.feeditem.util.Logger;

/**
 * Fetches a feed's link and reads its items: the loop that RSS, Atom and RDF share. A format names
 * its root element and its item element; the elements inside are read by their local names.
 */
public abstract class BaseFeedParser {
	public static final String MEDIA_NAMESPACE = "http://search.yahoo.com/mrss/";

	public final Context context;
	/**
	 * With namespaces on, "RDF" here matches a prefixed rdf:RDF root.
	 */
	public final String rootName;
	public final String itemName;

	public BaseFeedParser(Context context, String rootName, String itemName) {
		this.context = context;
		this.rootName = rootName;
		this.itemName = itemName;
	}

	public FeedParseResult parse(Feed feed) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
			// Up to 15 s to connect and 30 s per read; a timeout throws and ends as Failed.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return new FeedParseResult(FeedParseResult.Status.Failed, null);
			}
			try (InputStream input = connection.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				// With namespaces on, getName gives local names, so content:encoded arrives as
				// "encoded", and media tags are told apart by getNamespace.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				parser.setInput(input, null);
				return read(parser, feed);
			}
		} catch (Exception ex) {
			// A fetch that fails or a document that is not XML.
			Logger.error(ex);
			return new FeedParseResult(FeedParseResult.Status.Failed, null);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public final FeedParseResult read(XmlPullParser parser, Feed feed) throws Exception {
		while (parser.next() != XmlPullParser.START_TAG) {
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
				return new FeedParseResult(FeedParseResult.Status.Failed, null);
			}
		}
		// A document of another format is not this parser's.
		if (!rootName.equals(parser.getName())) {
			Logger.debug(feed.getLink() + " is not " + rootName);
			return new FeedParseResult(FeedParseResult.Status.Failed, null);
		}
		Feed result = new Feed();
		result.setLink(feed.getLink());
		List<FeedItem> items = new ArrayList<>();
		// Non-null only between an item's start and end tags; that decides whether a tag belongs
		// to an item or to the feed.
		FeedItem item = null;
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.END_TAG && itemName.equals(parser.getName())) {
				if (item.Guid == null) {
					item.Guid = item.Link;
				}
				items.add(item);
				item = null;
			} else if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			} else if (itemName.equals(parser.getName())) {
				item = new FeedItem();
			} else if (item != null) {
				// Tags at any depth inside an item come here. Names readItemElement doesn't know
				// are left alone, and their children arrive as start tags of their own.
				readItemElement(parser, item);
			} else if ("title".equals(parser.getName()) && result.getTitle() == null) {
				result.setTitle(readText(parser));
			}
		}
		result.setFeedItems(items);
		return new FeedParseResult(FeedParseResult.Status.Success, result);
	}

	/** Reads one element inside an item; the parser stands on its start tag. */
	public void readItemElement(XmlPullParser parser, FeedItem item) throws Exception {
		String name = parser.getName();
		boolean media = MEDIA_NAMESPACE.equals(parser.getNamespace());
		String url = media ? parser.getAttributeValue(null, "url") : null;
		switch (name) {
		case "title":
			item.Title = readText(parser);
			break;
		case "link":
			// Atom gives the address in href, and an enclosure as a link with rel="enclosure".
			String href = parser.getAttributeValue(null, "href");
			String rel = parser.getAttributeValue(null, "rel");
			if (href == null) {
				item.Link = readText(parser);
			} else if ("enclosure".equals(rel)) {
				setEnclosure(parser, item, href);
			} else if (rel == null || "alternate".equals(rel)) {
				item.Link = href;
			}
			break;
		case "description":
		case "summary":
			// The first of description and summary is kept, but encoded and non-media content
			// below replace it.
			if (item.Description == null) {
				item.Description = readText(parser);
			}
			break;
		case "content":
			if (media) {
				// String.valueOf turns a missing medium attribute into "null", so the comparison
				// can't throw. Non-image media becomes the enclosure only when none is set yet, so
				// an earlier enclosure tag wins.
				if (String.valueOf(parser.getAttributeValue(null, "medium")).equals("image")) {
					item.ImageLink = url;
				} else if (item.EnclosureLink == null) {
					setEnclosure(parser, item, url);
				}
				break;
			}
			// Atom's full content goes before its summary, as content:encoded does in RSS.
		case "encoded":
			item.Description = readText(parser);
			break;
		case "pubDate":
		case "date":
		case "published":
		case "updated":
			// The first date tag wins, e.g. published before updated keeps published. A date
			// parseDate can't read leaves null, so a later date tag gets its turn.
			if (item.PubDate == null) {
				item.PubDate = parseDate(readText(parser));
			}
			break;
		case "guid":
		case "id":
			item.Guid = readText(parser);
			break;
		case "enclosure":
			setEnclosure(parser, item, parser.getAttributeValue(null, "url"));
			break;
		case "duration":
			item.EnclosureDuration = parseDuration(readText(parser));
			break;
		case "thumbnail":
			if (media) {
				item.ImageLink = url;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Reads type and length from the tag the parser stands on, so it must run before the parser
	 * moves on. The length is trimmed, so " 1024 " gives 1024. A length that isn't a number is
	 * logged and leaves EnclosureLength as it was, with link and type already set.
	 */
	public static void setEnclosure(XmlPullParser parser, FeedItem item, String url) {
		item.EnclosureLink = url;
		item.EnclosureType = parser.getAttributeValue(null, "type");
		String length = parser.getAttributeValue(null, "length");
		try {
			item.EnclosureLength = length == null ? null : Long.valueOf(length.trim());
		} catch (NumberFormatException ex) {
			Logger.error(ex);
		}
	}

	/** The element's text, and the text of any markup inside it; leaves the parser on its end tag. */
	public static String readText(XmlPullParser parser) throws Exception {
		// This is the element's own depth, so the loop stops only at its matching end tag, even
		// when nested elements close first.
		int depth = parser.getDepth();
		StringBuilder text = new StringBuilder();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth) {
			if (parser.getEventType() == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		return text.toString().trim();
	}

	/** RFC 822 dates (RSS) and ISO 8601 dates (Atom, Dublin Core); null when neither fits. */
	public static Date parseDate(String text) {
		// ISO text is fitted to the Z pattern: fractional seconds go, a final Z becomes +0000 and
		// the offset's colon is dropped, so 10:20:30.123+02:00 ends as 10:20:30+0200.
		String iso = text.replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000")
				.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		// Formats are tried in order and the first that parses wins. parse accepts a matching
		// prefix, so trailing text is ignored, and only the formats with a T get the edited text.
		// Locale.US keeps English day and month names readable whatever the device language.
		String[] formats = { "EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z",
				"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd" };
		for (String format : formats) {
			try {
				return new SimpleDateFormat(format, Locale.US).parse(format.contains("T") ? iso : text);
			} catch (Exception ex) {
				// The next format is tried.
			}
		}
		Logger.debug("unknown date " + text);
		return null;
	}

	/** itunes:duration as seconds: "SS", "MM:SS" or "HH:MM:SS". */
	public static Integer parseDuration(String text) {
		try {
			int seconds = 0;
			for (String part : text.split(":")) {
				// Each part multiplies the total so far by 60, so "1:02:03" gives 3723 and "90"
				// gives 90.
				seconds = seconds * 60 + Integer.parseInt(part.trim());
			}
			return seconds;
		} catch (NumberFormatException ex) {
			Logger.error(ex);
			return null;
		}
	}
}
