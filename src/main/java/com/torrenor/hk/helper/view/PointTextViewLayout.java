/*
 * Stacks a bold title and an HTML-rendered body vertically and rebuilds both on every setPointText
 * call. setResource should come first, because setPointText reads mTitleColor when it builds the
 * title.
 */
package com.torrenor.hk.helper.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrenor.hk.R;
import com.torrenor.hk.helper.utils.DP;
import com.torrenor.hk.helper.utils.HtmlTagHandler;

public class PointTextViewLayout extends LinearLayout {
	int mPointResource;
	int mTitleColor;
	

	public PointTextViewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setOrientation(VERTICAL);
	}

	public PointTextViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOrientation(VERTICAL);
	}

	public PointTextViewLayout(Context context) {
		super(context);
		this.setOrientation(VERTICAL);
	}
	
	public void setResource(int pointRessource, int titleColor){
		mPointResource = pointRessource;
		mTitleColor = titleColor;
	}
	
	public void setPointText(boolean showPoint, String title, String htmlString, int dp_marginBetweenPoints){
		// Clearing first keeps repeated calls from piling up extra titles and bodies.
		this.removeAllViews();
		int marginPX = DP.dpToPixel(dp_marginBetweenPoints, getContext());
		TextView titleTV = new TextView(getContext());
		titleTV.setText(title);
		titleTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_small));
		titleTV.setTypeface(null, Typeface.BOLD);
		// The left padding is zero, and the dp gap is applied to the top, right and bottom of both
		// text views.
		titleTV.setPadding(0, marginPX, marginPX, marginPX);
		titleTV.setTextColor(mTitleColor);
		 
		addView(titleTV);
		
		TextView tv = new TextView(getContext());
		// No image getter is given, and tags that Html.fromHtml does not know are passed to
		// HtmlTagHandler.
		tv.setText(Html.fromHtml(htmlString, null, new HtmlTagHandler()));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_small));
		tv.setPadding(0, marginPX, marginPX, marginPX);
		addView(tv);
	}

}
