// Stand-in for android.databinding.ViewDataBinding of the data binding library
// (com.android.databinding:library), which no registry serves: only the members that
// ItemBinding and its callers use.
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    
    private final View root;
    
    protected ViewDataBinding(View root) {
        this.root = root;
    }
    
    public View getRoot() {
        return root;
    }
    
}
