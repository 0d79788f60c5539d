/*
 * Draws a row or column of five star images from two drawable resources and, when rating is
 * enabled, lets a tap set the count. setResource must be called before setStar, since the images
 * are chosen while the stars are built. setStar stores orientation, count and margin at its end so
 * that a star click can redraw with the same layout.
 */
package com.torrenor.hk.helper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torrenor.hk.helper.utils.DP;

public class StarRatingView extends LinearLayout {
	
	int mStarOnResource;
	int mStarOffResource;
	int mNumStars;
	int mMarginDp;
	boolean mIsHorizontal;
	
	public interface RateStarListener{
		void onRateStar(int starNum);
	}
	boolean isRateStarEnable;
	RateStarListener mRateStarListener;

	public StarRatingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public StarRatingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StarRatingView(Context context) {
		super(context);
		init();
	}
	
	public void init(){
		mNumStars = 0;
		mIsHorizontal = true;
		setOrientation(LinearLayout.HORIZONTAL);
	}
	public void setResource(int starOnResource, int starOffResource){
		mStarOnResource = starOnResource;
		mStarOffResource = starOffResource;
	}
	/**
	 * Always draws five stars. The first numStars are "on"; values above 5 turn all on and values
	 * of 0 or less turn all off. marginDp goes through dpToPixel, so it is taken as dp.
	 */
	public void setStar(boolean isHorizontal, int numStars, int marginDp){
		this.removeAllViews();
		if(isHorizontal){setOrientation(LinearLayout.HORIZONTAL);}
		else{setOrientation(LinearLayout.VERTICAL);}
		int margin = DP.dpToPixel(marginDp, getContext());
		for(int i = 0; i<5; i++){
			ImageView star = new ImageView(getContext());
			// Example: numStars=3 turns on indices 0, 1 and 2 and leaves 3 and 4 off.
			if(i<numStars){
				star.setImageResource(mStarOnResource);
			}
			else{
				star.setImageResource(mStarOffResource);
			}
			star.setPadding(margin, margin, margin, margin);
			this.addView(star);
			
			star.setTag(i);
			star.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Rating is off until setRateStarEnable(true) is called, so taps are ignored
					// by default.
					if(isRateStarEnable){
						// The tag holds the star's index, so tapping the third star (tag 2)
						// redraws with 3 stars on before the listener gets 3.
						int newStarNum = (Integer) v.getTag()+1;
						setStar(mIsHorizontal, newStarNum, mMarginDp);
						if(mRateStarListener!=null){mRateStarListener.onRateStar(newStarNum);}
					}
				}
			});
		}
		mIsHorizontal = isHorizontal;
		// The raw count is stored, so getNumStars can return values outside 0 to 5, such as 8.
		mNumStars = numStars;
		mMarginDp = marginDp;
	}
	public void setRateStarEnable(boolean isRateStarEnable){
		this.isRateStarEnable = isRateStarEnable;
	}
	public int getNumStars(){
		return mNumStars;
	}
	public void setRateStarListener(RateStarListener l){
		mRateStarListener = l;
	}
	

}
