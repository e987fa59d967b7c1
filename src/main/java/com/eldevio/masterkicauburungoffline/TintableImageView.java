/*
 * An ImageView that tints its drawable with a color filter chosen from a ColorStateList in a given
 * PorterDuff mode (SRC_IN by default). The tint comes from attribute index 0 as either a color
 * resource or an inline color, and it is applied again whenever the drawable state changes and the
 * list is stateful. setImageTint replaces the list and mode, or clears the filter when the list is
 * null.
 */
package com.eldevio.masterkicauburungoffline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs){
        super(context, attrs);
        this.loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        this.loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            if (context != null) {
                TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(context, attrs, AttrTable.Styleable.TintableImageView, defStyle, 0);
                // A non-zero resource id is resolved through AppCompatResources. Otherwise the
                // attribute is read directly as a color, which may yield null and leave the view
                // untinted.
                int id = attributes.getResourceId(0, 0);
                if (id != 0) {
                    this.tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, id);
                } else {
                    this.tintList = attributes.getColorStateList(0);
                }
                attributes.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // A missing tint resource leaves the image untinted.
        }
    }

    private void applyTint() {
        if (this.tintList != null) {
            // Picks the color for the current drawable state, such as pressed or focused, and
            // falls back to 0 when no entry matches.
            this.setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
        }
    }

    public final void setImageTint(ColorStateList colorStateList, PorterDuff.Mode mode) {
        this.tintList = colorStateList;
        this.tintMode = mode;
        if (this.tintList != null) {
            super.setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
            invalidate();
        } else {
            // A null list removes any existing filter, so the image shows its own colors.
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list gives the same color in every state, so it is not re-applied.
        if (this.tintList != null && this.tintList.isStateful()) {
            applyTint();
        }
    }

}
