/*
 * Base for adapters that keep one row of database values and an instance map, both passed in
 * through initFrom, and that can wrap each item view in a container layout. addMarginToView puts
 * the item view in place of the container's android.R.id.content placeholder, keeping the
 * placeholder's position and layout params. It then tags the wrapper with this adapter, so a view
 * that is already wrapped is returned unchanged. Subclasses supply the remaining BaseAdapter
 * methods, and the image service hook does nothing by default.
 */
package com.meldavo.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.meldavo.database.generated.EntityColumns;
import com.meldavo.imagesmanager.ImageServiceActivityComponent;

import java.util.Hashtable;

public abstract class MEGBaseAdapter extends BaseAdapter implements MEGAdapter{

    /**
     * Zero means no wrapping, so addMarginToView returns the view unchanged.
     */
    protected int containerLayoutId;
    protected ContentValues cursorValues;
    protected Hashtable<String, Object> instanceObject;

    public View addMarginToView(int pos, View convertview){
        View newView = convertview;
        // A tag equal to this adapter marks a wrapper this adapter built, so a recycled wrapper is
        // not wrapped a second time.
        if(convertview.getTag() != this && containerLayoutId != 0){
            ViewGroup frameLayout = getWrapperView(convertview.getContext(), pos);
            View contentView = frameLayout.findViewById(android.R.id.content);
            if(contentView == null){
                // A container layout without a content placeholder leaves the view unwrapped.
                return convertview; // Fallback to the default view
            }

            ViewGroup contentParent = (ViewGroup) contentView.getParent();
            int index = contentParent.indexOfChild(contentView);
            ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();

            // A view can have only one parent, so it is detached before addView.
            if(convertview.getParent() != null){
                ((ViewGroup)convertview.getParent()).removeView(convertview);
            }

            contentParent.addView(convertview, index, layoutParams);
            // The item view takes over the placeholder's id, so lookups by android.R.id.content
            // still find the content.
            convertview.setId(android.R.id.content);
            contentParent.removeView(contentView);

            frameLayout.setTag(this);
            newView = frameLayout;
        }

        return newView;
    }

    /**
     * Inflated with no parent. position is not used here, so a subclass can override this to
     * choose a container per position.
     */
    public ViewGroup getWrapperView(Context context, int position){
        return (ViewGroup)View.inflate(context, containerLayoutId, null);
    }

    @Override
    public void initFrom(ContentValues cursorValues, Hashtable<String, Object> instanceObject){
        this.cursorValues = cursorValues;
        this.instanceObject = instanceObject;
    }

    @Override
    public String getTitle(){
        // Returns null until initFrom has supplied non-null values.
        String name = null;
        if(this.cursorValues != null)
            name =  this.cursorValues.getAsString(EntityColumns.TITLE);
        return name;
    }

    public MEGBaseAdapter(){
        super();
    }

    public void setContainerLayoutId(int containerLayoutId){
        this.containerLayoutId = containerLayoutId;
    }

    @Override
    public void setImageServiceComponents(AdapterView<?> parent,
                                          ImageServiceActivityComponent activityComponent,
                                          int defaultBitmapForImageViewResID) {
        // default does nothing
    }
}
