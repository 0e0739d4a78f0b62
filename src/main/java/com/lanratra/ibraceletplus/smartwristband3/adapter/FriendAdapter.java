/*
 * Adds one step to SimpleAdapter's binding. The constructor remembers which view id the from/to
 * mapping gives "tvFriendAgree", and getView sets that view's enabled state from the row's flag
 * after the normal binding.
 */
package com.lanratra.ibraceletplus.smartwristband3.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * The friends' ranking rows. Binds like SimpleAdapter; besides, a row's "tvAgreeEnable" flag
 * (1: the user may still like this friend today, 0: already liked) enables or disables the view
 * bound to "tvFriendAgree", the like count.
 */
public class FriendAdapter extends SimpleAdapter {

    private final List<? extends Map<String, ?>> mData;
    private int mAgreeViewId = View.NO_ID;

    public FriendAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        mData = data;
        for (int i = 0; i < from.length && i < to.length; i++) {
            if ("tvFriendAgree".equals(from[i])) {
                // There is no break, so a duplicated key leaves the last mapping. With no match
                // the id stays NO_ID and findViewById returns null.
                mAgreeViewId = to[i];
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        View agree = view.findViewById(mAgreeViewId);
        Object enable = mData.get(position).get("tvAgreeEnable");
        if (agree != null && enable != null) {
            // The flag is compared as text, so both "1" and the integer 1 enable the view; a row
            // without the flag leaves a recycled view as it was.
            agree.setEnabled("1".equals(enable.toString()));
        }
        return view;
    }
}
