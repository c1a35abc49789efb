package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

/** Stand-in for the card library's CardWithList: a header and a list of rows. */
public abstract class CardWithList extends Card {
    public interface ListObject {
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject item);
    }

    public class DefaultListObject implements ListObject {
        public final Card parentCard;
        public OnItemClickListener onItemClickListener;

        public DefaultListObject(Card parentCard) {
            this.parentCard = parentCard;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            onItemClickListener = listener;
        }
    }

    public CardHeader header;
    public List<ListObject> children;

    public CardWithList(Context context) {
        super(context);
    }

    public void init() {
        header = initCardHeader();
        children = initChildren();
        initCard();
    }

    public abstract CardHeader initCardHeader();

    public abstract List<ListObject> initChildren();

    public abstract int getChildLayoutId();

    public abstract View setupChildView(int childPosition, ListObject object, View convertView, ViewGroup parent);

    public abstract void initCard();
}
