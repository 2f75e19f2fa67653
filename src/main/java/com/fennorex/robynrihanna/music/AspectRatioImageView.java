package com.fennorex.robynrihanna.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An extended ImageView which sizes itself from the aspect ratio of its drawable, 
 * matching its width, its height or both, depending on the flags set in XML. The 
 * available size can be further limited by an XML-specified width and/or height ratio 
 * relative to the dimensions of an ancestor view specified by ID.
 */
public class AspectRatioImageView extends ImageView {
	// fields
	private final boolean matchWidthFlag, matchHeightFlag;
	private final double widthRatio, heightRatio;
	private final int referenceViewId;
	
	/**
	 * Constructor
	 */	
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        // The match flag is a bit field: bit 1 matches width, bit 2 matches height, and 3 sets
        // both.
        matchWidthFlag = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
        matchHeightFlag = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
        // -1 means no reference view, which disables the ancestor-ratio limit below.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        
        a.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    		// get paddings
    		int hPad = getPaddingLeft() + getPaddingRight();
    		int vPad = getPaddingTop() + getPaddingBottom();
    		
    		// get the the maximum width and/or height, if specified in relation to the width and/or height of another view in the view hierarchy
    		double maxW = MeasureSpec.getSize(widthMeasureSpec) - hPad;
    		// Available content size excludes padding; padding is added back when the final spec
    		// is built.
    		double maxH = MeasureSpec.getSize(heightMeasureSpec) - vPad;
    		
    		// The ancestor walk is skipped when both ratios are 1, so a reference id alone never
    		// limits the size.
    		if ((referenceViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
				ViewParent parent = getParent();
				
				// Only the nearest ancestor with the matching id is used; the walk stops at the
				// first non-View parent such as the view root.
				while (parent != null && parent instanceof View) {
					View parentView = (View)parent;
					
					if (parentView.getId() == referenceViewId) {
						// NOTE: this may return null if no layout params have yet been defined
						ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
						
						if (layoutParams != null) {
							// get the width, which can either be hard-coded or match a view of yet undetermined size
							double w = (layoutParams.width > 0) ?
									layoutParams.width :
									parentView.getMeasuredWidth();
							
							// Example: a 1000 px reference with widthRatio 0.5 and 20 px of
							// horizontal padding gives a limit of 480.
							w *= widthRatio;
							w -= hPad;
							
							// get the height, which can either be hard-coded or match a view of yet undetermined size
							double h = (layoutParams.height > 0) ?
									layoutParams.height :
									parentView.getMeasuredHeight();
							
							h *= heightRatio;
							h -= vPad;
							
							// if the width is nonzero, make sure the image's width does not exceed the reference width
							// similarly, if the height is nonzero, make sure the image's height does not exceed the reference height
							if (w > 0 && maxW > w) {
								maxW = w;
							}
							
							if (h > 0 && maxH > h) {
								maxH = h;
							}
						}
						
						break;
					} 
						
					parent = parentView.getParent();					
				}			
			}

    		Drawable d = getDrawable();
    		
    		if (d != null) {
    			if (matchWidthFlag && matchHeightFlag) {
					// set the ImageView's size to the image's size, scaled up or down to match the minimum of the reference ratio and/or any 
					// existing width or height constraints imposed in the XML layout for this ImageView 
					double iW = d.getIntrinsicWidth();
					double iH = d.getIntrinsicHeight();
							
					if (iW > 0 && iH > 0) {			
						// The smaller scale factor keeps the whole image inside both limits.
						// Example: a 200x100 image in 400x400 gives min(2, 4) = 2, so 400x200.
						double s = Math.min(Math.abs(maxW / iW), Math.abs(maxH / iH));
						
						// convert floating point width and height to integers, then add the corresponding horizontal padding to the image's width 
						// and vertical padding to the image's height before re-converting the sum to a specification, and invoke the parent's 
						// method to perform the actual measurement.
						iW = s * iW + 0.5;
						iH = s * iH + 0.5;

						super.onMeasure(
								MeasureSpec.makeMeasureSpec((int)iW + hPad, MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec((int)iH + vPad, MeasureSpec.EXACTLY)
							);
					} else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				} else if (matchWidthFlag) {
					// scale the ImageView's height proportionately with its width, limited to the minimum of the reference ratio or any existing 
					// XML layout constraints. 
					double iW = d.getIntrinsicWidth();
							
					// A zero or negative intrinsic width (for example a colour drawable) would
					// divide by zero, so the default measurement is used instead.
					if (iW > 0) {					
						double iH = d.getIntrinsicHeight();
						
						// convert the scaled floating point height to an integer, then add the vertical padding to the image's scaled height before 
						// re-converting the sum to a specification, and pass this, with the limited width, to the parent's method.
						iH = iH * maxW / iW + 0.5;
						
						super.onMeasure(MeasureSpec.makeMeasureSpec((int)maxW + hPad, MeasureSpec.getMode(widthMeasureSpec)), MeasureSpec.makeMeasureSpec((int)iH + vPad, MeasureSpec.EXACTLY));
					} else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				} else if (matchHeightFlag) {
					// scale the ImageView's width proportionately with its height, limited to the minimum of the reference ratio or any existing 
					// XML layout constraints. 
					double iH = d.getIntrinsicHeight();
							
					// Guards the division below against drawables without an intrinsic height.
					if (iH > 0) {					
						double iW = d.getIntrinsicWidth();
						
						// convert the scaled floating point width to an integer, then add the horizontal padding to the image's scaled width before 
						// re-converting the sum to a specification, and pass this, with the limited height, to the parent's method.
						iW = iW * maxH / iH + 0.5;
						
						super.onMeasure(MeasureSpec.makeMeasureSpec((int)iW + hPad, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)maxH + vPad, MeasureSpec.getMode(heightMeasureSpec)));
					} else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				} else {
    				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    			}
    		} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		}
    }
}
