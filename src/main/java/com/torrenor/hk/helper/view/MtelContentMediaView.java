/*
 * Shows a swipeable set of media pages, each either an embedded video view or an image loaded from
 * a URL, with a circle indicator tracking the current page. init inflates the layout and styles
 * the indicator, setMedia builds the pager adapter from the list, and the adapter creates each
 * page from its MediaLib entry. Every video view the adapter creates is kept in youtubeViewList so
 * that callWhenOnStop can pass a stop call to each.
 */
package com.torrenor.hk.helper.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.torrenor.hk.R;
import com.torrenor.hk.helper.utils.DP;
import com.torrenor.hk.object.jsonbean.mtel.MediaLib;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class MtelContentMediaView extends FrameLayout {
	
	List<MediaLib> mMedia;
	ViewPager viewPager;
	CirclePageIndicator cpi;
	
	public MtelContentMediaView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MtelContentMediaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MtelContentMediaView(Context context) {
		super(context);
		init();
	}

	public void init(){
		// The layout is inflated without a parent and added to this frame at the end of init.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.view_content_media, null);
		cpi = (CirclePageIndicator) view.findViewById(R.id.content_media_viewpager_indicator);
        viewPager = (ViewPager) view.findViewById(R.id.content_media_viewpager);
        // init view
        int radius_dp = 5;
		
        // The indicator dots use a 5 dp radius, and the same pixel value pads the indicator on
        // every side.
        int radius_pixel = DP.dpToPixel(radius_dp, getContext());
        cpi.setRadius(radius_pixel);
        cpi.setPadding(radius_pixel, radius_pixel, radius_pixel, radius_pixel);
        cpi.setStrokeWidth(0f);
        cpi.setPageColor(getResources().getColor(R.color.product_a88765));
        cpi.setFillColor(Color.WHITE);
        
        youtubeViewList = new ArrayList<YoutubeView>();
        this.addView(view);
	}
	
	List<YoutubeView> youtubeViewList;
	
	public void setMedia(List<MediaLib> media){
		mMedia = media;
		// A null or empty list hides the pager and sets no adapter.
		if(mMedia!=null&&mMedia.size()>0){
			Log.d("mediadebug", "view size: "+mMedia.size());
			ImageAdapter adapter = new ImageAdapter(mMedia);
			viewPager.setAdapter(adapter);
			// The offscreen limit equals the item count, so every page stays alive once built
			// instead of being destroyed while swiping.
			viewPager.setOffscreenPageLimit(mMedia.size());
			cpi.setViewPager(viewPager);
		}
		else{
			viewPager.setVisibility(View.GONE);
		}
	}
	
	private class ImageAdapter extends PagerAdapter{
		public ImageAdapter(List<MediaLib> mediaList) {
			super();
			this.mediaList = mediaList;
		}
		List<MediaLib> mediaList;
		@Override
		public int getCount() {
			return mediaList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			MediaLib media = mediaList.get(position);
			View view;
			// Only a type of exactly "Video" makes a video page, and any other type is treated as
			// an image URL.
			if(media.type.equals("Video")){
				Log.d("mediadebug", "adapter video: "+position+" "+media.url);
				YoutubeView youtubeView = new YoutubeView(getContext());
				view = youtubeView;
				youtubeView.setYoutubeEmbdedLink(media.url);
				// This list is only ever added to, so callWhenOnStop reaches every video page this
				// adapter has built.
				youtubeViewList.add(youtubeView);
				collection.addView(youtubeView);
			}
			else{
				Log.d("mediadebug", "adapter image: "+position+" "+media.url);
				ImageView iv = new ImageView(getContext());
				view = iv;
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				
				UrlImageViewHelper.setUrlDrawable(iv, media.url);
				collection.addView(iv);
			}
			// The page view itself is the key object, which isViewFromObject matches by equality.
			return view;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View v, Object obj) {
			return v.equals(obj);
		}
		
		
		
	}

	public void callWhenOnStop(){
		for(YoutubeView view:youtubeViewList){
			view.callOnStop();
		}

	}

}
