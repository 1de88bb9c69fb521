/*
 * An image that toggles its selected state on each click. When a container is set, it copies the
 * new state to every child of that container, and then it reports the state and its position to
 * the listener.
 */
package com.callarel.vida.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class SelectableView extends ImageView implements View.OnClickListener {
    
    public static interface SelectionListener {
        public void onSelectionChanged(boolean selected, int position);
    }
    
    private SelectionListener listener;
    
    private int position;
    private ViewGroup container;
    
    public SelectableView(Context context) {
        this(context, null);
    }
    
    public SelectableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }
    
    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void onClick(View v) {
        // Toggling happens first, so the container's children and the listener see the new state.
        setSelected(!isSelected());
        
        if (this.container != null) {
            for (int i=0; i<this.container.getChildCount(); i++) {
                this.container.getChildAt(i).setSelected(this.isSelected());
            }
        }
        
        if (listener != null) {
            listener.onSelectionChanged(isSelected(), position);
        }
    }

}
