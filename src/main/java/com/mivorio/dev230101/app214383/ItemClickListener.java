package com.mivorio.dev230101.app214383;

import android.view.View;

/**
 * Receives the clicks on a dashboard item.
 */
public interface ItemClickListener {
    
    /**
     * view is the item's root view; holder gives access to its binding and position.
     */
    void onItemClick(View view, ItemViewHolder holder);
    
}
