package app.feeditem.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Click and long-click listeners for a RecyclerView's rows. */
public class ItemClickSupport {
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        return new ItemClickSupport();
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) { return this; }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) { return this; }
}
