/*
 * A RecyclerView that lets go of its adapter as soon as it is detached from its window; its three
 * constructors only forward to RecyclerView's, so it can be built in code or inflated from XML.
 */
package com.mivorio.dev230101.app214383;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

@SuppressWarnings("unused")
public class DetachingRecyclerView extends RecyclerView {
    
    public DetachingRecyclerView(Context context) {
        super(context);
    }
    
    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    /**
     * Releases the adapter when the view is detached from its window.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the views it currently shows.
        swapAdapter(null, true);
    }
    
}
