package f.h.a.d;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.List;

/** Stand-in for the long-press menu view. */
public class d_2 extends LinearLayout {
    public enum c_2 { LIST }

    public interface d_3 {
        boolean onMenuItemClick(MenuItem item);
    }

    public d_2(Context context, c_2 style, AttributeSet attrs, d_3 listener, boolean dark) {
        super(context, attrs);
    }

    public void g(int menuRes, List<Integer> hiddenIds) {
    }
}
