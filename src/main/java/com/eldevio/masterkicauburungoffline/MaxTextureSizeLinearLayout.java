/*
 * Draws a LinearLayout once to copy the hardware canvas's maximum bitmap width and height into
 * TextureLimits, then stops drawing.
 */
package com.eldevio.masterkicauburungoffline;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Clearing the will-not-draw flag is what makes onDraw run for this layout.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Record the hardware canvas bitmap limits on the first draw only
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            if (canvas.isHardwareAccelerated()) {
                TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }
        
        // Turning the flag back on makes later frames skip onDraw.
        this.setWillNotDraw(true);
    }
}
