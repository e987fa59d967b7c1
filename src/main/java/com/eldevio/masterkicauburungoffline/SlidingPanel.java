/*
 * A LinearLayout that, when built, reads a duration from its styled attributes and loads a fade
 * animation. It also holds a listener that hides the panel when an animation it is attached to
 * ends, and a SavedState that carries one int through a Parcel.
 */
package com.eldevio.masterkicauburungoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Index 0 below is the first attribute of this styleable; the TypedArray must be recycled
        // once read.
        TypedArray ta = context.obtainStyledAttributes(attrs, AttrTable.Styleable.SlidingPanel, 0,0);
        // If the layout omits the attribute, the duration stays at 300.
        this.duration = ta.getInt(0, 300);
        ta.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE, not INVISIBLE, so the hidden panel takes no space in its parent's layout.
            setVisibility(GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    static class SavedState extends BaseSavedState {
        int savedValue;

        /**
         * Reads in the same order writeToParcel writes, base state first and then savedValue;
         * changing either order corrupts restored state.
         */
        private SavedState(Parcel in) {
            super(in);
            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(savedValue);
        }

        /**
         * Parcelable needs a public static CREATOR to rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
