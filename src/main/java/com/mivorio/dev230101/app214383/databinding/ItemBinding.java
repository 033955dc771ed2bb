/*
 * Wraps one inflated dashboard item view and looks up its root, image and title children once by
 * id, so an adapter holder reads them as final fields instead of searching the view tree on every
 * bind.
 */
package com.mivorio.dev230101.app214383.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev230101.app214383.R;

/**
 * Binding of the dashboard item layout (dashboard_item.xml), written by hand the way the generated
 * binding classes look.
 */
public class ItemBinding extends ViewDataBinding {
    
    public final View itemRoot;
    public final ImageView itemImage;
    public final TextView itemTitle;
    
    protected ItemBinding(View root) {
        super(root);
        this.itemRoot = root.findViewById(R.id.item_root);
        this.itemImage = root.findViewById(R.id.item_image);
        this.itemTitle = root.findViewById(R.id.item_title);
    }
    
    public static ItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // The layout is always inflated unattached, so the view handed to the binding is the item
        // itself rather than the parent that an attaching inflate would return; attaching is then
        // done by hand.
        View view = inflater.inflate(R.layout.dashboard_item, root, false);
        if (attachToRoot) {
            root.addView(view);
        }
        return new ItemBinding(view);
    }
    
}
