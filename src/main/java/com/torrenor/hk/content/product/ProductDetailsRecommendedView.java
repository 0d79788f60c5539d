/*
 * A compound view with five thumbnail slots above a detail panel that shows one selected related
 * product. setPackingList loads the first five product images into the thumbnails and shows the
 * first product. Tapping thumbnail n shows product n and moves the highlight overlay to that slot.
 * setIsHeroProduct re-tints the panel and overlays; init calls it with false, so the view has a
 * theme before any caller sets one. Tapping the large image reports the shown product through the
 * registered callback.
 */
package com.torrenor.hk.content.product;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.torrenor.hk.R;
import com.torrenor.hk.helper.view.StarRatingView;
import com.torrenor.hk.object.jsonbean.mtel.PackingObject;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailsRecommendedView extends FrameLayout {

    /**
     * All three constructors call init, so the view gets the same children whether it is inflated
     * from XML or built in code.
     */
    public ProductDetailsRecommendedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ProductDetailsRecommendedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProductDetailsRecommendedView(Context context) {
        super(context);
        init();
    }

    /**
     * Only five slots exist, so products past index 4 in the list are never shown.
     */
    ImageView thumbnail1;
    ImageView thumbnail2;
    ImageView thumbnail3;
    ImageView thumbnail4;
    ImageView thumbnail5;
    /**
     * Each cover overlays its thumbnail to mark the selected slot. After any selection exactly one
     * cover is visible, because clearCover runs before the chosen one is shown.
     */
    View cover1;
    View cover2;
    View cover3;
    View cover4;
    View cover5;
    TextView recommendedBrandName;
    TextView recommendedProductNameEn;
    TextView recommendedProductNameTC;
    StarRatingView recommendedRating;
    TextView RecommendedVolume;
    TextView RecommendedPrice;
    ImageView recommendedImage;
    LinearLayout recommendedContentLayout;

    /**
     * Starts as an empty list so that thumbnail taps before setPackingList fail their size checks
     * and do nothing.
     */
    List<PackingObject> mPackingList = new ArrayList<PackingObject>();
    boolean isHeroProduct;

    /**
     * The two themes differ only in colours; both set the same star drawables. This can be called
     * at any time after init.
     */
    public void setIsHeroProduct(boolean isHeroProduct) {
        this.isHeroProduct = isHeroProduct;
        if (isHeroProduct) {
            recommendedContentLayout.setBackgroundColor(getResources().getColor(R.color.bestselling_7fb4a6));
            recommendedRating.setResource(R.drawable.product_star_small_on, R.drawable.product_star_small_off);
            cover1.setBackgroundColor(getResources().getColor(R.color.bestselling_7fb4a6_cover));
            cover2.setBackgroundColor(getResources().getColor(R.color.bestselling_7fb4a6_cover));
            cover3.setBackgroundColor(getResources().getColor(R.color.bestselling_7fb4a6_cover));
            cover4.setBackgroundColor(getResources().getColor(R.color.bestselling_7fb4a6_cover));
            cover5.setBackgroundColor(getResources().getColor(R.color.bestselling_7fb4a6_cover));
        } else {
            recommendedContentLayout.setBackgroundColor(getResources().getColor(R.color.product_a88765));
            recommendedRating.setResource(R.drawable.product_star_small_on, R.drawable.product_star_small_off);
            cover1.setBackgroundColor(getResources().getColor(R.color.product_a88765_cover));
            cover2.setBackgroundColor(getResources().getColor(R.color.product_a88765_cover));
            cover3.setBackgroundColor(getResources().getColor(R.color.product_a88765_cover));
            cover4.setBackgroundColor(getResources().getColor(R.color.product_a88765_cover));
            cover5.setBackgroundColor(getResources().getColor(R.color.product_a88765_cover));
        }
    }

    public void init() {
        // Inflated without a parent and attached by addView at the end of init.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.product_details_recommended_content, null);

        thumbnail1 = (ImageView) root.findViewById(R.id.product_details_recommended_thumbnail1);
        thumbnail2 = (ImageView) root.findViewById(R.id.product_details_recommended_thumbnail2);
        thumbnail3 = (ImageView) root.findViewById(R.id.product_details_recommended_thumbnail3);
        thumbnail4 = (ImageView) root.findViewById(R.id.product_details_recommended_thumbnail4);
        thumbnail5 = (ImageView) root.findViewById(R.id.product_details_recommended_thumbnail5);
        cover1 = root.findViewById(R.id.product_details_recommended_thumbnail1_cover);
        cover2 = root.findViewById(R.id.product_details_recommended_thumbnail2_cover);
        cover3 = root.findViewById(R.id.product_details_recommended_thumbnail3_cover);
        cover4 = root.findViewById(R.id.product_details_recommended_thumbnail4_cover);
        cover5 = root.findViewById(R.id.product_details_recommended_thumbnail5_cover);
        recommendedBrandName = (TextView) root.findViewById(R.id.product_details_recommended_brandname);
        recommendedProductNameEn = (TextView) root.findViewById(R.id.product_details_recommended_productname_en);
        recommendedProductNameTC = (TextView) root.findViewById(R.id.product_details_recommended_productname_tc);
        recommendedRating = (StarRatingView) root.findViewById(R.id.product_details_recommended_rating);
        RecommendedVolume = (TextView) root.findViewById(R.id.product_details_recommended_volume);
        RecommendedPrice = (TextView) root.findViewById(R.id.product_details_recommended_price);
        recommendedImage = (ImageView) root.findViewById(R.id.product_details_recommended_image);
        recommendedContentLayout = (LinearLayout) root.findViewById(R.id.product_details_recommended_contentlayout);

        // Each thumbnail's listener checks that the list reaches its index (size > 0 for slot 1, >
        // 1 for slot 2, and so on), so tapping an empty slot has no effect.
        thumbnail1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mPackingList.size() > 0) {
                    Log.d("devtag", "1: " + mPackingList.size());
                    putProductInfo(mPackingList.get(0));
                    clearCover();
                    cover1.setVisibility(View.VISIBLE);
                }
            }
        });

        thumbnail2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d("devtag", "2: onclick" + mPackingList.size());
                if (mPackingList.size() > 1) {
                    Log.d("devtag", "2: " + mPackingList.size());
                    putProductInfo(mPackingList.get(1));
                    clearCover();
                    cover2.setVisibility(View.VISIBLE);
                }
            }
        });

        thumbnail3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mPackingList.size() > 2) {
                    Log.d("devtag", "3: " + mPackingList.size());
                    putProductInfo(mPackingList.get(2));
                    clearCover();
                    cover3.setVisibility(View.VISIBLE);
                }
            }
        });

        thumbnail4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mPackingList.size() > 3) {
                    Log.d("devtag", "4: " + mPackingList.size());
                    putProductInfo(mPackingList.get(3));
                    clearCover();
                    cover4.setVisibility(View.VISIBLE);
                }
            }
        });

        thumbnail5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mPackingList.size() > 4) {
                    Log.d("devtag", "5: " + mPackingList.size());
                    putProductInfo(mPackingList.get(4));
                    clearCover();
                    cover5.setVisibility(View.VISIBLE);
                }
            }
        });

        // Must come after the lookups above, since it tints recommendedContentLayout,
        // recommendedRating and all five covers.
        setIsHeroProduct(false);

        addView(root);
    }

    /**
     * Hides all five covers; callers then show the one for the selected slot.
     */
    private void clearCover() {
        cover1.setVisibility(View.GONE);
        cover2.setVisibility(View.GONE);
        cover3.setVisibility(View.GONE);
        cover4.setVisibility(View.GONE);
        cover5.setVisibility(View.GONE);
    }

    /**
     * Keeps the passed list itself, so the thumbnail taps later read whatever that list holds.
     */
    public void setPackingList(List<PackingObject> packingObjList) {
        this.mPackingList = packingObjList;
        Log.d("devtag", "size: " + mPackingList.size());
        // Loads an image for each of the first five entries. For example, a list of 7 fills slots
        // 1 to 5 and ignores the last two, while a list of 2 fills slots 1 and 2 and leaves slots
        // 3 to 5 with their current drawables.
        for (int i = 0; i < mPackingList.size(); i++) {
            if (i >= 5) {
                break;
            }
            PackingObject packingObj = mPackingList.get(i);

            switch (i) {
                case 0:
                    UrlImageViewHelper.setUrlDrawable(thumbnail1, packingObj.getFirstImage());
                    break;
                case 1:
                    UrlImageViewHelper.setUrlDrawable(thumbnail2, packingObj.getFirstImage());
                    break;
                case 2:
                    UrlImageViewHelper.setUrlDrawable(thumbnail3, packingObj.getFirstImage());
                    break;
                case 3:
                    UrlImageViewHelper.setUrlDrawable(thumbnail4, packingObj.getFirstImage());
                    break;
                case 4:
                    UrlImageViewHelper.setUrlDrawable(thumbnail5, packingObj.getFirstImage());
                    break;
            }

        }

        // On an empty list the detail panel and the covers are left as they were.
        if (packingObjList.size() > 0) {
            putProductInfo(packingObjList.get(0));
            clearCover();
            cover1.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the detail panel from one product; the price is shown as "HK$" followed by the raw
     * field, e.g. "120" becomes "HK$120". The image listener is replaced on each call, so a tap
     * always reports the most recently shown product, which is captured through the final
     * parameter.
     */
    public void putProductInfo(final PackingObject recommendedProduct) {
        recommendedBrandName.setText(recommendedProduct.product_brand_id);
        recommendedProductNameEn.setText(recommendedProduct.product_packing_detail_name_en);
        recommendedProductNameTC.setText(recommendedProduct.product_packing_detail_name);
        recommendedRating.setStar(true, recommendedProduct.getRating(), 3);
        RecommendedVolume.setText(recommendedProduct.unit);
        RecommendedPrice.setText("HK$" + recommendedProduct.amt_unit_member_regular_price);
        UrlImageViewHelper.setUrlDrawable(recommendedImage, recommendedProduct.getFirstImage());
        recommendedImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The callback is optional; while none is set, taps on the large image are
                // ignored.
                if (mProductViewCallback != null) {
                    mProductViewCallback.onProductClick(recommendedProduct);
                }
            }
        });
    }

    public interface ProductViewCallback {
        void onProductClick(PackingObject product);
    }

    /**
     * Set through setProductViewCallback; it stays null until then.
     */
    ProductViewCallback mProductViewCallback;

    public void setProductViewCallback(ProductViewCallback cb) {
        mProductViewCallback = cb;
    }

}
