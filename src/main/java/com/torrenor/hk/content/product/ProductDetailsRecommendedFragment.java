/*
 * Shows the products related to the current product and lets the user open one of them.
 * onCreateView reads the hero flag and the product from the arguments, logs the screen, themes the
 * bar and the embedded ProductDetailsRecommendedView, and then wires everything up.
 * setupRecommended turns the product's related_product string into a list of packing objects via
 * TorrenorUtils.findPacking and passes that list to the view. The left control replaces this
 * sub-section with the comment fragment for the same product. Tapping a product in the view logs
 * an event and opens a details fragment for the tapped product.
 */
package com.torrenor.hk.content.product;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.TorrenorUtils;
import com.torrenor.hk.R;
import com.torrenor.hk.object.jsonbean.mtel.PackingObject;

import java.util.ArrayList;

public class ProductDetailsRecommendedFragment extends AbstractProductSubFragment {

    /**
     * Uses the same argument keys as the other product sub-fragments, so the product and the flag
     * can be passed unchanged between them.
     */
    public static Fragment newInstance(Context context, boolean isHeroProduct, PackingObject packingObject) {
        ProductDetailsRecommendedFragment fragment = new ProductDetailsRecommendedFragment();
        Bundle args = new Bundle();
        args.putBoolean("isHeroProduct", isHeroProduct);
        args.putSerializable("ProductPackingObject", packingObject);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected int getSection() {
        return SUB_MODE_RECOMMENDED;
    }

    LinearLayout recommendedGoLeft;
    RelativeLayout recommendedBar;
    LinearLayout recommendedContent;
    ProductDetailsRecommendedView recommendedProductView;

    boolean isHeroProduct;
    PackingObject mProductPackingObject;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.product_details_recommended, null);
        isHeroProduct = getArguments().getBoolean("isHeroProduct");
        mProductPackingObject = (PackingObject) getArguments().getSerializable("ProductPackingObject");

        if (isHeroProduct) {
            Logger.logScreen(getActivity(), "Hero Related Product Screen");
        } else {
            Logger.logScreen(getActivity(), "Product Related Product Screen");
        }

        // The lookups must run before setViewStyle and setupRecommended, which use all four views.
        recommendedGoLeft = (LinearLayout) root.findViewById(R.id.product_details_recommended_left);
        recommendedBar = (RelativeLayout) root.findViewById(R.id.product_details_recommended_bar);
        recommendedContent = (LinearLayout) root.findViewById(R.id.product_details_recommended);
        recommendedProductView = (ProductDetailsRecommendedView) root.findViewById(R.id.product_details_recommended_productview);

        setViewStyle(root);

        setupRecommended();

        return root;
    }

    private void setViewStyle(View root) {
        if (isHeroProduct) {
            recommendedBar.setBackgroundColor(getResources().getColor(R.color.bestselling_7fb4a6));
            recommendedProductView.setIsHeroProduct(true);
        } else {
            recommendedBar.setBackgroundColor(getResources().getColor(R.color.product_a88765));
            recommendedProductView.setIsHeroProduct(false);
        }
    }

    private void setupRecommended() {

        recommendedGoLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Swaps back to the comment sub-section, passing the same flag and product so it
                // shows the product currently on screen.
                Fragment mProductDetailsCommentFragment = ProductDetailsCommentFragment.newInstance(getActivity(), isHeroProduct, mProductPackingObject);
                FragmentHelper.changeSubSection(getParentFragment(), mProductDetailsCommentFragment);
            }
        });

        // The view shows the first parsed product as soon as it receives the list.
        recommendedProductView.setPackingList(parseRelatedProduct(mProductPackingObject));
        recommendedProductView.setProductViewCallback(new ProductDetailsRecommendedView.ProductViewCallback() {

            @Override
            public void onProductClick(PackingObject packingObject) {

                if (isHeroProduct) {
                    // The event label uses the brand of the product on this page, not the brand of
                    // the tapped product.
                    Logger.logEvent(getActivity(), "Hero", "Click_content_relatedpro", mProductPackingObject.product_brand_id);
                } else {
                    Logger.logEvent(getActivity(), "Product", "Click_content_relatedpro", mProductPackingObject.product_brand_id);
                }

                // The new page's hero mode comes from the tapped product. Only the exact string
                // "Y" counts as hero: null, "y" or any other value gives false, and "Y".equals
                // avoids a null dereference.
                Fragment mProductDetailsFragment = ProductDetailsFragment.newInstance(getActivity(), "Y".equals(packingObject.is_product_hero), packingObject);

                FragmentHelper.startChildFragment(getActivity(), mProductDetailsFragment);

            }
        });
    }

    /**
     * Expects comma-separated "first/second" id pairs. For example, "A/1,B/2,C" yields lookups for
     * A/1 and B/2, while "C" is skipped because it splits into one part. Pairs that findPacking
     * cannot resolve are dropped and the order is kept. A null field gives an empty list.
     */
    private ArrayList<PackingObject> parseRelatedProduct(PackingObject packingObject) {
        ArrayList<PackingObject> packingList = new ArrayList<PackingObject>();

        if (packingObject.related_product != null) {
            String[] entries = packingObject.related_product.split(",");

            for (String entry : entries) {
                String[] ids = entry.split("/");
                if (ids.length == 2) {
                    PackingObject packing = TorrenorUtils.findPacking(getActivity(), ids[0], ids[1]);
                    if (packing != null) {
                        packingList.add(packing);
                    }
                }
            }
        }

        return packingList;

    }
}
