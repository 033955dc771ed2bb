package com.mivorio.dev230101.app214383;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.mivorio.dev230101.app214383.databinding.ItemBinding;

/**
 * One item per entry of the dashboard's class names: its title and an image.
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    
    /**
     * Placeholder images, taken in turn by position.
     */
    private static final int[] IMAGES = {R.drawable.dashboard_item_0};
    
    private final Context context;
    private final DashboardCallbacks callbacks;
    private final String[] classNames;
    private final int ratioWidth;
    private final int ratioHeight;
    
    /**
     * imageRatio is the width:height of each item's image, e.g. "3:1".
     */
    public DashboardAdapter(Context context, DashboardCallbacks callbacks, String imageRatio) {
        this.context = context;
        this.callbacks = callbacks;
        this.classNames = callbacks.getClassNamesArray(context);
        // The ratio needs two integers around a colon; a missing colon or a non-numeric part
        // throws here, when the adapter is built.
        String[] ratio = imageRatio.split(":");
        this.ratioWidth = Integer.parseInt(ratio[0].trim());
        this.ratioHeight = Integer.parseInt(ratio[1].trim());
        // The position is the item id, so each item keeps its own transition names.
        setHasStableIds(true);
    }
    
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemBinding binding = ItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        RecyclerView.LayoutManager layoutManager = ((RecyclerView) parent).getLayoutManager();
        int spans = layoutManager instanceof GridLayoutManager ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
        // The list's width is shared equally among the spans, before any decoration offsets.
        int itemWidth = parent.getMeasuredWidth() / spans;
        // Before the list is measured the image keeps the layout's height.
        if (itemWidth > 0) {
            // Ratio 3:1 with a 1080 px list in 3 spans: width 360, height 360 * 1 / 3 = 120.
            // Multiplying first keeps the integer rounding to one step.
            binding.itemImage.getLayoutParams().height = itemWidth * ratioHeight / ratioWidth;
        }
        return new ItemViewHolder(binding, callbacks);
    }
    
    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // IMAGES wraps by position; with a single entry every item gets the same image.
        callbacks.getItemBindingUtils().bind(context, callbacks.getBinding(holder.binding),
                ActivityTitles.getTitle(context, position), IMAGES[position % IMAGES.length]);
    }
    
    @Override
    public int getItemCount() {
        return classNames.length;
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
}
