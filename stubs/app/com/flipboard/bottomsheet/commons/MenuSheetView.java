package com.flipboard.bottomsheet.commons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.horse.racing.news.R;

import java.util.List;

/**
 * Stand-in for the app's variant of Flipboard's bottomsheet MenuSheetView, the long-press menu
 * (the library is not served, and the app's variant also takes a dark flag and ids to leave out):
 * shows a menu resource's items as rows, leaving out the ids it is given, and hands the chosen
 * item to its listener.
 */
public class MenuSheetView extends LinearLayout {
    public enum MenuType { LIST }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    public final OnMenuItemClickListener listener;
    public final boolean dark;

    /**
     * menuType is ignored here and the rows are always a vertical list, while the library uses it
     * to choose a list or a grid.
     */
    public MenuSheetView(Context context, MenuType menuType, AttributeSet attrs, OnMenuItemClickListener listener,
            boolean dark) {
        super(context, attrs);
        this.listener = listener;
        this.dark = dark;
        setOrientation(VERTICAL);
    }

    /** Shows the menu's visible items, except those with the given ids, as rows. */
    @SuppressLint("RestrictedApi")
    public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
        removeAllViews();
        MenuBuilder menu = new MenuBuilder(getContext());
        new MenuInflater(getContext()).inflate(menuRes, menu);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible() || hiddenIds.contains(item.getItemId())) {
                continue;
            }
            // Rows show only the item's title, while the library's rows also show the item's icon.
            TextView row = new TextView(getContext());
            row.setText(item.getTitle());
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setTextColor(getResources().getColor(dark ? R.color.main_text_dark : R.color.main_text_light));
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMenuItemClick(item);
                }
            });
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
