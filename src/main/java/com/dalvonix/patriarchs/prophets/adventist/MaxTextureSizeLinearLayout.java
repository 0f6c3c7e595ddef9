/*
 * Captures the hardware canvas's largest bitmap width and height into the static TextureLimits
 * fields on the first draw, then turns its own drawing off, so even a software-canvas first draw
 * ends the capture.
 */
package com.dalvonix.patriarchs.prophets.adventist;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Layout that records the maximum bitmap width/height of a hardware accelerated canvas.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A ViewGroup skips onDraw by default; clearing that flag lets the first draw reach
		// onDraw.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				&& canvas.isHardwareAccelerated()) {
			TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
		}
		setWillNotDraw(true);	
	}

}
