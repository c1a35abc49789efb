package app.feeditem.feed.parser;

import android.content.Context;

import com.appyet.data.Feed;

public class RdfFeedParser {
    public final Context context;

    public RdfFeedParser(Context context) {
        this.context = context;
    }

    public FeedParseResult parse(Feed feed) {
        return new FeedParseResult(FeedParseResult.Status.Failed, null);
    }
}
