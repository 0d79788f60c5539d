/*
 * Builds the product description header: a swipeable media pager of images and YouTube embeds with
 * a page indicator, a brand background, a Facebook like box, and share and favourite buttons. init
 * inflates the layout and wires the buttons at construction. setProduct binds a product, and the
 * button taps pass that product to ProductDescCallback, so a tap before setProduct passes null.
 * setIsHeroProduct switches the buttons and indicator between two colour themes. YouTube pages are
 * recorded as they are created so that callWhenOnStop can stop each one.
 */
package com.torrenor.hk.content.product;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.widget.LikeView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.torrenor.hk.CacheManager;
import com.torrenor.hk.Logger;
import com.torrenor.hk.R;
import com.torrenor.hk.helper.utils.DP;
import com.torrenor.hk.helper.view.YoutubeView;
import com.torrenor.hk.object.jsonbean.mtel.PackingObject;
import com.torrenor.hk.object.jsonbean.mtel.ProductBrandObject;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailsDescriptionView extends FrameLayout {

    ImageView addFav;
    ImageView share;
    CirclePageIndicator cpi;
    ViewPager viewPager;
    ImageView background;
    LikeView likeView;
    boolean isHeroProduct;
    /**
     * Filled by ImageAdapter.instantiateItem and walked by callWhenOnStop.
     */
    List<YoutubeView> youtubeViewList;

    public ProductDetailsDescriptionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ProductDetailsDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProductDetailsDescriptionView(Context context) {
        super(context);
        init();
    }

    /**
     * Can stay null; both click handlers check it before calling.
     */
    ProductDescCallback mProductDescCallback;

    public void setProductDescCallback(ProductDescCallback obj) {
        mProductDescCallback = obj;
    }

    /**
     * init also calls this with false, so the normal theme is the default. Only the views are
     * restyled, and the indicator fill stays white in both themes.
     */
    public void setIsHeroProduct(boolean flag) {
        isHeroProduct = flag;
        if (flag) {
            share.setImageResource(R.drawable.bestselling_btn_share);
            addFav.setImageResource(R.drawable.bestselling_like_selector);
            cpi.setPageColor(getResources().getColor(R.color.bestselling_7fb4a6));
            cpi.setFillColor(Color.WHITE);
        } else {
            share.setImageResource(R.drawable.product_btn_share);
            addFav.setImageResource(R.drawable.product_like_selector);
            cpi.setPageColor(getResources().getColor(R.color.product_a88765));
            cpi.setFillColor(Color.WHITE);
        }
    }

    /**
     * The favourite click handler inverts this selected state, so it must match the stored
     * favourite state for onFav to receive the right target value.
     */
    public void setIsFav(boolean flag) {
        addFav.setSelected(flag);
    }

    public void init() {


        // Inflated without a parent and attached to this FrameLayout at the end of init, so the
        // lookups below run on the still-detached tree.
        View root = LayoutInflater.from(getContext())
                .inflate(R.layout.product_details_descriptionview, null);

        addFav = (ImageView) root.findViewById(R.id.product_details_description_addfav);
        share = (ImageView) root.findViewById(R.id.product_details_description_share);
        cpi = (CirclePageIndicator) root
                .findViewById(R.id.product_details_description_indicator);
        viewPager = (ViewPager) root
                .findViewById(R.id.product_details_description_viewpager);

        background = (ImageView) root.findViewById(R.id.product_details_description_background);

        likeView = (LikeView) root.findViewById(R.id.product_details_likeView);

        // logs the like tap without consuming the touch, so the LikeView underneath still gets it
        root.findViewById(R.id.product_details_likeView_cover).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(isHeroProduct) {
                    // The cast requires this view to be created with an Activity as its context.
                    Logger.logEvent((Activity) getContext(), "Hero", "Social_FB_like", null);
                }else{
                    Logger.logEvent((Activity) getContext(), "Product", "Social_FB_like", null);
                }
                return false;
            }
        });

        // Five dp, converted to pixels, serves as both the dot radius and the indicator padding.
        int padding = DP.dpToPixel(5, getContext());
        cpi.setRadius(padding);
        cpi.setPadding(padding, padding, padding, padding);
        cpi.setStrokeWidth(0);

        // This must follow the lookups above, because setIsHeroProduct restyles share, addFav and
        // cpi.
        setIsHeroProduct(false);
        setIsFav(false);

        share.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mProductDescCallback != null) {
                    mProductDescCallback.onShare(mProductPackingObject);
                }
            }
        });
        addFav.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mProductDescCallback != null) {
                    // Passes the state the user is asking for, so an unselected button sends true.
                    // The button is not toggled here; setIsFav has to be called to show the
                    // result.
                    mProductDescCallback.onFav(mProductPackingObject, !addFav.isSelected());
                }
            }
        });


        // Created before any adapter exists, so instantiateItem always has a list to add to.
        youtubeViewList = new ArrayList<YoutubeView>();
        addView(root);
    }

    PackingObject mProductPackingObject;

    /**
     * The object must not be null because its web link is read at once. Each call rebinds the like
     * box, the background and the pager to this product.
     */
    public void setProduct(PackingObject object) {
        mProductPackingObject = object;


        likeView.setLikeViewStyle(LikeView.Style.BOX_COUNT);
        likeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
        likeView.setHorizontalAlignment(LikeView.HorizontalAlignment.LEFT);
        //change the object we want to like/unlike
        likeView.setObjectId(mProductPackingObject.getWebLink());
        // Errors from the like box are swallowed.
        likeView.setOnErrorListener(new LikeView.OnErrorListener() {
            @Override
            public void onError(Bundle error) {
            }
        });

        // Looks the brand up in the cache by id; if none is found, the background keeps whatever
        // image it already had.
        ProductBrandObject brandObj = CacheManager.getProductBrandById(getContext(), object.product_brand_id);
        if (brandObj != null) {
            UrlImageViewHelper.setUrlDrawable(background, brandObj.listingPageImageUrl);
        }

        if (mProductPackingObject.getMedia().size() > 0) {
            ImageAdapter adapter = new ImageAdapter(mProductPackingObject.getMedia());
            viewPager.setVisibility(View.VISIBLE);
            viewPager.setAdapter(adapter);
            cpi.setViewPager(viewPager);
            // The offscreen limit equals the media count, so every page is created and kept alive.
            // For example, 4 media items keep all 4 pages, including any YouTube views, in memory
            // instead of destroying distant ones.
            viewPager.setOffscreenPageLimit(mProductPackingObject.getMedia().size());
        }else{
            // The pager stays hidden until a product with media shows it again. The indicator
            // is left unbound.
            viewPager.setVisibility(View.GONE);
        }
    }


    /**
     * Meant to be forwarded from the host's onStop; it calls callOnStop on every YouTube view
     * created so far.
     */
    public void callWhenOnStop(){
        for(YoutubeView youtubeView : youtubeViewList){
            youtubeView.callOnStop();
        }
    }

    /**
     * Serves one page per media string. It holds the caller's list by reference, so that list must
     * not change while the pager uses it.
     */
    private class ImageAdapter extends PagerAdapter {

        List<String> productMedia;

        public ImageAdapter(List<String> photoList) {
            productMedia = photoList;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {

            final String media = productMedia.get(position);

            View view;

            // Any string that contains "youtube" anywhere is treated as an embed link and
            // everything else is loaded as an image URL, so an image URL with "youtube" in its
            // path would become a video page.
            if (media.contains("youtube")) {
                YoutubeView youtubeView = new YoutubeView(getContext());
                youtubeView.setYoutubeEmbdedLink(media);
                view = youtubeView;
                ((ViewPager) collection).addView(view);
                youtubeViewList.add(youtubeView);
            } else {
                ImageView image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.FIT_XY);

                UrlImageViewHelper.setUrlDrawable(image, media);
                view = image;
                ((ViewPager) collection).addView(view);
            }


            // The page view itself is the key object, which isViewFromObject compares by identity.
            return view;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
        }

        @Override
        public int getCount() {
            return productMedia.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }

    }

    /**
     * Implemented by the host to act on share and favourite taps; both methods receive the product
     * last passed to setProduct.
     */
    public interface ProductDescCallback {
        public void onShare(PackingObject packingObject);

        public void onFav(PackingObject packingObject, boolean flag);
    }


}
