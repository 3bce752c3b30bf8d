/*
 * A LinearLayout that reads an animation length from its layout attributes, loads a fade
 * animation, keeps a listener that hides the panel when an animation ends, and carries one integer
 * through saved view state.
 */
package com.lorberia.adella;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import resources.Styleable;

public class SlidingPanel extends LinearLayout {
    /**
     * The field default matches the attribute fallback, so a layout without the attribute gives
     * the same value.
     */
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, Styleable.SlidingPanel, 0, 0);
        // 300 is returned when the layout does not set it.
        duration = array.getInt(Styleable.SlidingPanel_duration, 300);
        // A TypedArray must be recycled once read; duration already holds its value, so nothing
        // uses the array afterwards.
        array.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener(){
        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE hides the panel and also gives back its layout space once the animation
            // finishes.
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }
    };

    static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {
            @Override
            public final Object createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public final Object[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int savedValue;

        private SavedState(Parcel parcel) {
            super(parcel);
            // Reads must follow the order in writeToParcel: superclass state first, then this int.
            savedValue = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(this.savedValue);
        }
    }
}
