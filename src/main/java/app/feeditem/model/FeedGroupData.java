/*
 * A holder with a single public list of Long ids.
 */
package app.feeditem.model;

import java.util.List;

/** A FeedGroup module's JsonData: the ids of the feeds it groups. */
public class FeedGroupData {
    public List<Long> feedIds;
}
