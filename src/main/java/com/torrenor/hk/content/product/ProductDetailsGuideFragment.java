/*
 * Shows a product's user guide as a swipeable series of step images, one page per image, with a
 * dot indicator below. onCreateView reads the hero flag and the product from the arguments bundle,
 * logs the screen name and applies one of two colour themes. It then splits the product's
 * comma-separated guide link string into image URLs and hands them to the inner adapter, which
 * builds each page on demand and numbers it from 1. When the link string is null, no adapter is
 * set and the indicator is never bound.
 */
package com.torrenor.hk.content.product;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.R;
import com.torrenor.hk.helper.utils.DP;
import com.torrenor.hk.object.jsonbean.mtel.PackingObject;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Arrays;
import java.util.List;

public class ProductDetailsGuideFragment extends AbstractProductFragment {

    /**
     * Stores the flag and the product under the same keys that onCreateView reads back, so the
     * fragment rebuilds its state from its arguments rather than from constructor fields.
     */
    public static Fragment newInstance(Context context, boolean isHeroProduct, PackingObject packingObject) {
        ProductDetailsGuideFragment fragment = new ProductDetailsGuideFragment();
        Bundle args = new Bundle();
        args.putBoolean("isHeroProduct", isHeroProduct);
        args.putSerializable("ProductPackingObject", packingObject);

        fragment.setArguments(args);

        return fragment;
    }

    boolean isHeroProduct;
    PackingObject mProductPackingObject;

    @Override
    protected int getSection() {
        // Returns one of two section codes chosen by the hero flag. isHeroProduct is only filled
        // in onCreateView, so before that call it is false and the second code is returned.
        return isHeroProduct ? 5552 : 5554;
    }

    ImageView topBar;
    ViewPager viewPager;
    CirclePageIndicator cpi;
    StepAdapter stepAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.product_details_guide, null);
        // Both fields are re-read from the arguments on every view creation, so they are set again
        // whenever the view is rebuilt.
        mProductPackingObject = (PackingObject) getArguments().getSerializable("ProductPackingObject");
        isHeroProduct = getArguments().getBoolean("isHeroProduct");

        if (isHeroProduct) {
            Logger.logScreen(getActivity(), "Hero About Guide Screen");
        } else {
            Logger.logScreen(getActivity(), "Product Guide Screen");
        }

        // The view lookups must come before setViewStyle, which themes topBar and cpi.
        topBar = (ImageView) root.findViewById(R.id.product_details_guide_topbar);

        viewPager = (ViewPager) root.findViewById(R.id.product_details_guide_viewpager);
        cpi = (CirclePageIndicator) root.findViewById(R.id.product_details_guide_indicator);

        setViewStyle(root);

        if (mProductPackingObject.product_userguide_link != null) {
            // For example, "a.jpg,b.jpg,c.jpg" gives three pages. String.split drops trailing
            // empty pieces, so "a.jpg,b.jpg," still gives two.
            String[] userguide = mProductPackingObject.product_userguide_link.split(",");
            stepAdapter = new StepAdapter(Arrays.asList(userguide));
            viewPager.setAdapter(stepAdapter);

            // Binds the indicator only after the adapter is set, because the indicator takes its
            // dot count from the pager's adapter.
            cpi.setViewPager(viewPager);
            // The 5dp value is converted to pixels so the dot radius and padding look the same
            // size on any screen density.
            int dp5 = DP.dpToPixel(5, getActivity());
            cpi.setRadius(dp5);
            cpi.setStrokeWidth(0f);
            cpi.setPadding(dp5, dp5, dp5, dp5);
        }

        return root;
    }

    /**
     * Both themes use a white fill for the current page's dot. They differ only in the background,
     * the top bar image and the colour of the other dots.
     */
    private void setViewStyle(View root) {
        if (isHeroProduct) {
            root.setBackgroundResource(R.drawable.bestsellingcomment_bg);
            topBar.setImageResource(R.drawable.bestselling_topbar);
            cpi.setPageColor(getResources().getColor(R.color.bestselling_7fb4a6));
            cpi.setFillColor(Color.WHITE);
        } else {
            root.setBackgroundResource(R.drawable.product_bg);
            topBar.setImageResource(R.drawable.product_topbar);
            cpi.setPageColor(getResources().getColor(R.color.product_a88765));
            cpi.setFillColor(Color.WHITE);
        }
    }

    /**
     * Each URL in the list becomes one page, in list order.
     */
    private class StepAdapter extends PagerAdapter {

        List<String> imageList;

        public StepAdapter(List<String> stepImages) {
            imageList = stepImages;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.product_details_guide_item, null);
            TextView stepNumber = (TextView) view.findViewById(R.id.product_details_guide_stepnumber);
            ImageView image = (ImageView) view.findViewById(R.id.product_details_guide_image);

            stepNumber.setText(String.format(getString(R.string.product_details_guide_stepnumber), (position + 1) + ""));
            UrlImageViewHelper.setUrlDrawable(image, imageList.get(position));


            ((ViewPager) collection).addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
        }

        @Override
        public int getCount() {
            return imageList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the inflated view as its
            // key.
            return view == object;
        }
    }
}
