package it.lorlalin.RMI;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Takes the place of an existing RelativeLayout in the activity. It keeps that layout's params,
 * children, position and id, so the whole area acts as one clickable view.
 */
public class CustomButton extends RelativeLayout {

    public CustomButton(Context context, int layoutIdToReplace) {
        super(context);
        
        // If either check fails, construction ends early and leaves an empty view that is attached
        // to nothing.
        if (!(context instanceof Activity)) return;
        Activity a = (Activity) context;
        
        View view = a.findViewById(layoutIdToReplace);
        if (!(view instanceof RelativeLayout)) return;
        
        RelativeLayout layoutToReplace = (RelativeLayout)view;
        
        // mantain the same layout param for the custom button
        this.setLayoutParams(layoutToReplace.getLayoutParams());
        
        // move all the children of the layout to the custom button
        while(layoutToReplace.getChildCount() > 0) {
            // Always index 0: each removal shifts the rest down, and a view must leave its old
            // parent before addView accepts it.
            View child = layoutToReplace.getChildAt(0);
            layoutToReplace.removeViewAt(0);
            this.addView(child);
            
            // With children not clickable, touches fall through to this view.
            child.setClickable(false);
            child.setFocusable(false);
            child.setFocusableInTouchMode(false);
        }
        
        // empty the layout
        layoutToReplace.removeAllViews();
        
        // make sure the custom button will catch the touch event
        this.setClickable(true);
        this.setFocusable(true);
        this.setFocusableInTouchMode(false);
        
        // replace the old layout with the new custom view in the parent
        ViewGroup parent = (ViewGroup)layoutToReplace.getParent();
        // The index is read before removal so the button takes the same slot among its siblings.
        int index = parent.indexOfChild(layoutToReplace);
        parent.removeView(layoutToReplace);
        parent.addView(this, index);
        
        // make sure the custom button have the same old layout id
        this.setId(layoutIdToReplace);
    }

    /**
     * Searches only this button's subtree. It does nothing if the id is missing or is not a
     * TextView.
     */
    public void setText(int id, CharSequence text) {
        View view = findViewById(id);
        if (view != null && view instanceof TextView)
            ((TextView)view).setText(text);
    }

    public void setImageResource(int id, int drawableId) {
        View view = findViewById(id);
        if (view != null && view instanceof ImageView)
            ((ImageView)view).setImageResource(drawableId);
    }
}
