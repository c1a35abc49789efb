package app.feeditem.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.ads.AdHelper;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import java.util.Hashtable;
import java.util.List;

/**
 * The feed list's rows. Index 0 is always a null header slot; other nulls are ad slots.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<FeedItem> items;

    public FeedItemAdapter(Context context, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int itemLayout, int secondLayout, int spacing,
                           boolean isGrid, boolean isList, String layoutName, AdHelper adHelper, int adSpan) {
        this.items = items;
    }

    public FeedItem getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<FeedItem> getItems() { return items; }

    public void setItems(List<FeedItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> more) { }
    public void removeItem(FeedItem feedItem) { }
    public void updateItem(FeedItem feedItem) { }
    public void setActive(boolean active) { }

    @Override
    public int getItemCount() { return items == null ? 0 : items.size(); }

    @Override
    public int getItemViewType(int position) { return 1; }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
}
