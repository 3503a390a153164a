/*
 * Measures an image view so that a zero width or height in the measure spec is filled in from the
 * drawable's intrinsic aspect ratio, while the other side is kept as given. Without a drawable, or
 * when the computation throws, it falls back to the normal image view measuring.
 */
package com.obberex.mhc.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AspectRatioImageView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			Drawable d = getDrawable();
			if (d != null) {
				// Only the sizes are read and the spec modes are ignored, so an exact size and an
				// upper bound are handled the same way.
				int width = View.MeasureSpec.getSize(widthMeasureSpec); 
				int height = View.MeasureSpec.getSize(heightMeasureSpec); 

				if (height == 0 && width == 0) {
					setMeasuredDimension(width, height);
				}
				else if (height == 0) {
					// The arithmetic is integer: a width of 300 with a 200x100 drawable gives
					// 300*100/200 = 150. A zero intrinsic width throws, and the catch below
					// handles it.
					int h = (int) (width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
					setMeasuredDimension(width, h);
				}
				else if (width == 0) {
					int w = (int) (height * d.getIntrinsicWidth() / d.getIntrinsicHeight());
					setMeasuredDimension(w, height);
				}
				else {
					setMeasuredDimension(width, height);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		catch (Exception e) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
