/*
 * Image view that shows a named drawable when its layout sets no image, and sizes itself as a
 * square scaled from the height its parent offers.
 */
package com.bririra.werewolfmafia;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class SkyView extends ImageView {
	
	// Circle in center with source image
	Context mContext;
	boolean checkedSource = false;
	
	public SkyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;	
		if (!checkedSource) {
			checkedSource = true;
			// The fallback drawable is looked up by name in this app's package only when the
			// layout supplied no image.
			if (this.getDrawable() == null) {
				Log.d("Main", "No drawable");
				Resources res = getResources(); 
				int resID1 = res.getIdentifier("skycirclesmaller" , "drawable", mContext.getPackageName());
				this.setImageResource(resID1);
			} else {
				Log.d("Main", "Found drawable");
			}
		}
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
 
        // The width spec is ignored, and both sides come from the offered height: a height of 100
        // px gives a 282 by 282 view.
        this.setMeasuredDimension((int)(parentHeight * 2.82843), (int)(parentHeight * 2.82843));
    }
}
