package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

/**
 * Stand-in for the card library's CardViewNative: draws a card's header (its inner layout) and
 * its rows (the card's child layout) and reports a row's click to the row's listener.
 */
public class CardViewNative extends LinearLayout {
    public CardWithList card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public CardWithList getCard() {
        return card;
    }

    public void setCard(CardWithList card) {
        this.card = card;
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (card.header != null) {
            View header = inflater.inflate(card.header.getInnerLayout(), this, false);
            card.header.setupInnerViewElements(this, header);
            addView(header);
        }
        LinearListView rows = new LinearListView(getContext());
        for (int i = 0; i < card.children.size(); i++) {
            CardWithList.ListObject object = card.children.get(i);
            View row = card.setupChildView(i, object, inflater.inflate(card.getChildLayoutId(), rows, false), rows);
            int position = i;
            row.setOnClickListener(view -> {
                CardWithList.OnItemClickListener listener = ((CardWithList.DefaultListObject) object).onItemClickListener;
                if (listener != null) {
                    listener.onItemClick(rows, view, position, object);
                }
            });
            rows.addView(row);
        }
        addView(rows);
    }

    public void replaceCard(CardWithList card) {
        setCard(card);
    }
}
