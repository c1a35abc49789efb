/*
 * Binds FeedItems into a single row layout. The null header slot becomes a spacer as tall as
 * spacing, and each null ad slot becomes a frame that AdHelper fills unless ads are disabled. The
 * adapter works on the caller's List object itself: setItems swaps it and redraws, while addItems,
 * removeItem and updateItem change or rebind single positions. Binding also stamps each item with
 * the app's current playing state.
 */
package app.feeditem.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.ads.AdHelper;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;
import com.horse.racing.news.R;

import java.text.DateFormat;
import java.util.Hashtable;
import java.util.List;

/**
 * The feed list's rows. Index 0 is always a null header slot; other nulls are ad slots.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_HEADER = -2;
    public static final int TYPE_AD = -1;

    public final ApplicationContext context;
    /**
     * This list also backs getItems, so callers see the same list; a null list counts as empty.
     */
    public List<FeedItem> items;
    /**
     * Maps a feed id to its Feed, used for the feed title shown; may be null.
     */
    public final Hashtable<Long, Feed> feedsById;
    public final int itemLayout;
    /**
     * In pixels: the header's height and every item row's margin on all four sides.
     */
    public final int spacing;
    public final AdHelper adHelper;
    public boolean active = true;

    public FeedItemAdapter(Context context, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int itemLayout, int secondLayout, int spacing,
                           boolean isGrid, boolean isList, String layoutName, AdHelper adHelper, int adSpan) {
        this.context = (ApplicationContext) context.getApplicationContext();
        this.items = items;
        this.feedsById = feedsById;
        this.itemLayout = itemLayout;
        this.spacing = spacing;
        this.adHelper = adHelper;
    }

    public FeedItem getItem(int position) {
        // Out-of-range positions give null, like header and ad slots, so callers treat all three
        // alike.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<FeedItem> getItems() { return items; }

    public void setItems(List<FeedItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /** Appends a page (with its slots) after the rows already shown. */
    public void addItems(List<FeedItem> more) {
        // E.g. 21 rows plus a page of 10 notifies positions 21 to 30.
        int start = items.size();
        // The list must be modifiable, as addAll and remove change it in place.
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public void removeItem(FeedItem feedItem) {
        int position = items.indexOf(feedItem);
        // indexOf gives -1 for an item not in the list; the > 0 check skips that case and index 0.
        if (position > 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /** Rebinds the row that shows this item. */
    public void updateItem(FeedItem feedItem) {
        int position = items.indexOf(feedItem);
        if (position > 0) {
            notifyItemChanged(position);
        }
    }

    /** A list coming back to the front shows what changed while it was away (e.g. the playing item). */
    public void setActive(boolean active) {
        // Only a change from inactive to active redraws; other calls just record the flag.
        if (active && !this.active) {
            notifyDataSetChanged();
        }
        this.active = active;
    }

    @Override
    public int getItemCount() { return items == null ? 0 : items.size(); }

    @Override
    public int getItemViewType(int position) {
        // Tested before the null check, since index 0 also holds null.
        if (position == 0) {
            return TYPE_HEADER;
        }
        // Rows of other layouts share the app's view pool, so an item's type is its layout.
        return items.get(position) == null ? TYPE_AD : itemLayout;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_HEADER) {
            view = new View(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spacing));
        } else if (viewType == TYPE_AD) {
            FrameLayout frame = new FrameLayout(parent.getContext());
            frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // With no helper, or with ads disabled, the frame stays empty and wraps to no height.
            if (adHelper != null && !context.adsDisabled) {
                frame.addView(adHelper.createAdView(parent.getContext()));
            }
            view = frame;
        } else {
            // Rows inflated into a RecyclerView get RecyclerView.LayoutParams, which are margin
            // params, so the cast below holds.
            view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(spacing, spacing, spacing, spacing);
            // The background is chosen when the holder is made, not on each bind.
            view.setBackgroundResource(context.themeManager.isDarkTheme() ? R.color.card_background_dark
                    : R.color.card_background_light);
        }
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FeedItem item = getItem(position);
        // Header and ad rows have nothing to bind.
        if (item == null) {
            return;
        }
        View view = holder.itemView;
        boolean dark = context.themeManager.isDarkTheme();
        // The poll of the list compares these with the app's player to know when to rebind.
        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(context.playingFeedItemId);
        item.playState = context.playState;

        TextView title = view.findViewById(R.id.feeditem_title);
        title.setText(item.getTitle());
        // Read items take the footer colour and unread ones the title colour, each in the theme's
        // variant.
        int titleColour = item.getIsRead() ? (dark ? R.color.theme_dark_footer : R.color.theme_light_footer)
                : (dark ? R.color.theme_dark_title : R.color.theme_light_title);
        title.setTextColor(context.getResources().getColor(titleColour));

        // The entry in feedsById for the item's feed id wins over the item's own feed object,
        // which is the fallback when there is no entry.
        Feed feed = item.getFeed() != null && feedsById != null ? feedsById.get(item.getFeed().getFeedId()) : null;
        if (feed == null) {
            feed = item.getFeed();
        }
        ((TextView) view.findViewById(R.id.feeditem_feed)).setText(feed != null ? feed.getTitle() : null);
        ((TextView) view.findViewById(R.id.feeditem_date)).setText(item.PubDate != null
                ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(item.PubDate) : null);

        SimpleDraweeView image = view.findViewById(R.id.feeditem_image);
        // Hidden for an empty link, so a recycled row doesn't show the previous item's picture.
        if (TextUtils.isEmpty(item.ImageLink)) {
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            image.setImageURI(item.ImageLink);
        }

        ImageView star = view.findViewById(R.id.feeditem_star);
        star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);

        TextView download = view.findViewById(R.id.feeditem_download);
        // No enclosure, or a state downloadText doesn't list, hides the label.
        String state = item.getEnclosureLink() != null ? downloadText(item) : null;
        download.setVisibility(state != null ? View.VISIBLE : View.GONE);
        download.setText(state);
    }

    /** The enclosure's download state as the row shows it; null when there is no download. */
    public String downloadText(FeedItem item) {
        switch (item.DownloadState) {
            case Download.STATE_QUEUED:
            case Download.STATE_RESTARTING:
                return context.getString(R.string.download_queued);
            case Download.STATE_STOPPED:
                // The percentage is cut to a whole number, so 42.9 shows as 42.
                return context.getString(R.string.download_paused, (int) item.PercentDownloaded);
            case Download.STATE_DOWNLOADING:
                return context.getString(R.string.download_progress, (int) item.PercentDownloaded);
            case Download.STATE_COMPLETED:
                return context.getString(R.string.download_done);
            case Download.STATE_FAILED:
                return context.getString(R.string.download_failed);
            default:
                return null;
        }
    }
}
