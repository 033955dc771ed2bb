/*
 * Wraps a data-binding root as a list row and passes a tap on the row, together with the holder
 * itself, to the ItemClickListener.
 */
package com.mivorio.dev230101.app214383;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holds one dashboard item's binding and hands its clicks to the listener.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    
    public final ViewDataBinding binding;
    private final ItemClickListener listener;
    
    public ItemViewHolder(ViewDataBinding binding, ItemClickListener listener) {
        super(binding.getRoot());
        this.binding = binding;
        this.listener = listener;
        // Taps on the row root reach onClick; the listener is used without a null check, so it
        // must be given.
        itemView.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View view) {
        listener.onItemClick(view, this);
    }
    
}
