/*
 * Inflates one card per position and binds it from the map at that position in the caller's list.
 * The ViewHolder finds the two text views once per inflated card, so rebinding on scroll only sets
 * text.
 */
package com.lanratra.ibraceletplus.smartwristband3.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The sport card's row of today's sports: one item per map, showing its "tvName" (the sport) over
 * its "tvValue" (the calories). The list is the caller's; it refills it and calls
 * notifyDataSetChanged.
 */
public class SportCardAdapter extends RecyclerView.Adapter<SportCardAdapter.ViewHolder> {

    private final LayoutInflater mInflater;
    private final ArrayList<HashMap<String, String>> mData;

    public SportCardAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        mInflater = LayoutInflater.from(context);
        mData = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.item_sport_card, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HashMap<String, String> item = mData.get(position);
        // A map that lacks either key passes null, which TextView shows as empty text.
        holder.tvName.setText(item.get("tvName"));
        holder.tvValue.setText(item.get("tvValue"));
    }

    @Override
    public int getItemCount() {
        // Read live from the shared list, so this count changes as soon as the caller changes the
        // list.
        return mData.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName;
        final TextView tvValue;

        ViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tvName);
            tvValue = (TextView) itemView.findViewById(R.id.tvValue);
        }
    }
}
