package com.mivorio.dev230101.app214383;

import android.content.Context;
import android.databinding.ViewDataBinding;

import com.mivorio.dev230101.app214383.databinding.ItemBinding;

/**
 * What a dashboard gives its DashboardAdapter: the items, how to bind them, and the clicks.
 */
public interface DashboardCallbacks extends ItemClickListener {
    
    String[] getClassNamesArray(Context context);
    
    ItemBindingUtils getItemBindingUtils();
    
    /**
     * Turns the holder's generic binding into the item binding that ItemBindingUtils fills.
     */
    ItemBinding getBinding(ViewDataBinding binding);
    
}
