/*
 * Stand-in for sephiroth74's HListView (it.sephiroth.android.library.widget), which no package
 * registry serves: the horizontal list view that layouts name. The row, the adapter, the
 * selection and the scroll reports live in AbsHListView.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HListView extends AbsHListView {

    private boolean headerDividersEnabled = true;
    private boolean footerDividersEnabled = true;

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** This list has no header views, so the flag is only kept. */
    public void setHeaderDividersEnabled(boolean enabled) {
        headerDividersEnabled = enabled;
    }

    /** This list has no footer views, so the flag is only kept. */
    public void setFooterDividersEnabled(boolean enabled) {
        footerDividersEnabled = enabled;
    }
}
