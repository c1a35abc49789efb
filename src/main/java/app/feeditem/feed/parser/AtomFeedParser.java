package app.feeditem.feed.parser;

import android.content.Context;

import com.appyet.data.Feed;

public class AtomFeedParser {
    public final Context context;

    public AtomFeedParser(Context context) {
        this.context = context;
    }

    public FeedParseResult parse(Feed feed) {
        return new FeedParseResult(FeedParseResult.Status.Failed, null);
    }
}
