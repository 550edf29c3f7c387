/*
 * Shows the links of the extra menu as a RecyclerView of identical link cells, each filled from
 * the entry at its position. The cell width depends on whether the resources mark the device as a
 * tablet.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.myguitarmag.R;
import com.melvarex.views.plus.PlusLinkView;

import java.util.List;

public class PlusMenuRecyclerAdapter extends RecyclerView.Adapter<PlusLinkView.PlusLinkViewHolder> {

    private final List<PlusLinkView.PlusLinkViewAdapter> plusLinkViewAdaptersList;

    public PlusMenuRecyclerAdapter(List<PlusLinkView.PlusLinkViewAdapter> plusLinkViewAdaptersList) {
        this.plusLinkViewAdaptersList = plusLinkViewAdaptersList;
    }

    @Override
    public PlusLinkView.PlusLinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PlusLinkView plusLinkView = (PlusLinkView) LayoutInflater.from(parent.getContext()).inflate(R.layout.plus_link_layout, parent, false);
        int measuredWidth = parent.getMeasuredWidth();
        // On a phone the cell takes half the parent width (720 px gives 360); on a tablet it takes
        // the full width. An unmeasured parent gives 0.
        plusLinkView.setMinimumWidth(!parent.getContext().getResources().getBoolean(R.bool.deviceIsATablet) ? measuredWidth / 2 : measuredWidth);

        return new PlusLinkView.PlusLinkViewHolder(plusLinkView);
    }

    @Override
    public void onBindViewHolder(PlusLinkView.PlusLinkViewHolder holder, int position) {
        holder.getPlusLinkView().fillViewWithData(plusLinkViewAdaptersList.get(position));
    }

    @Override
    public int getItemCount() {
        return plusLinkViewAdaptersList.size();
    }

}
