/*
 * Runs the product details screen: a header with brand, names and rating, three tabs, and
 * add-to-cart and buy-now buttons, with the tab content shown as a child sub-section fragment.
 * newInstance stores the hero flag and the product in the arguments. onCreateView reads them,
 * styles the views for the hero or normal theme, and calls changeCurrentPacking, which loads the
 * description sub-section and fills the header. A tab click swaps the sub-section unless
 * currentSubSection already matches it, and updateSectionUI keeps the tab highlight and that field
 * in step. Both purchase buttons share one permission check that depends on whether the user is
 * staff.
 */
package com.torrenor.hk.content.product;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrenor.hk.AbstractContentFragmentActivity;
import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.TorrenorUtils;
import com.torrenor.hk.R;
import com.torrenor.hk.content.cart.CartManager;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.helper.view.StarRatingView;
import com.torrenor.hk.object.jsonbean.mtel.PackingObject;

import java.util.ArrayList;

public class ProductDetailsFragment extends AbstractProductFragment implements
        View.OnClickListener {

    /**
     * The packing shown in the header and acted on by the purchase buttons; changeCurrentPacking
     * replaces it.
     */
    PackingObject currentProductPackingObject;
    /**
     * Chooses the theme, the mode passed to sub-section fragments, the analytics category and the
     * value returned by getSection.
     */
    boolean isHeroProduct;
    /**
     * Set only in updateSectionUI; onClick compares against it so that it does not reload the tab
     * already shown.
     */
    int currentSubSection;
    ImageView topbarDescription;
    ImageView topbarComment;
    ImageView topbarRecommended;
    ImageView topbar;
    TextView brandName;
    TextView productNameEN;
    TextView productNameTC;
    StarRatingView mStarRatingView;
    RelativeLayout addCart;
    RelativeLayout buyNow;
    RelativeLayout infoLayout;
    LinearLayout bottomLayout;

    /**
     * Holds the packings of the same product, found by product_id in onCreateView.
     */
    ArrayList<PackingObject> mPackingList;

    /**
     * The values go into the arguments Bundle, which outlives fragment recreation. PackingObject
     * must be Serializable for putSerializable.
     */
    public static Fragment newInstance(Context context, boolean isHeroProduct, PackingObject prodoct) {
        final ProductDetailsFragment f = new ProductDetailsFragment();

        final Bundle args = new Bundle();
        args.putBoolean("isHeroProduct", isHeroProduct);
        args.putSerializable("PackingObject", prodoct);
        f.setArguments(args);

        return f;
    }

    /**
     * isHeroProduct is only read from the arguments in onCreateView, so before that this returns
     * the non-hero value.
     */
    @Override
    protected int getSection() {
        // best-selling details section : product details section
        return isHeroProduct ? 5552
                : 5554;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with no parent; the fragment framework attaches the returned root.
        final ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.product_details_container, null);
        // The hero flag from the arguments can only be turned off here, never on. A missing
        // is_product_hero leaves it as it is.
        isHeroProduct = getArguments().getBoolean("isHeroProduct");
        currentProductPackingObject = (PackingObject) getArguments().getSerializable("PackingObject");

        // The lookup result is dereferenced at once, so the product must be found by its
        // product_id.
        mPackingList = TorrenorUtils.findProduct(getActivity() , currentProductPackingObject.product_id).product_packings;


        if( "N".equals(currentProductPackingObject.is_product_hero) ){
            isHeroProduct = false;
        }

        topbarDescription = (ImageView) root
                .findViewById(R.id.product_details_tab_description);
        topbarComment = (ImageView) root
                .findViewById(R.id.product_details_tab_comment);
        topbarRecommended = (ImageView) root
                .findViewById(R.id.product_details_tab_recommended);
        topbar = (ImageView) root.findViewById(R.id.product_details_topbar);
        addCart = (RelativeLayout) root
                .findViewById(R.id.product_details_addcart);
        buyNow = (RelativeLayout) root.findViewById(R.id.product_details_buynow);
        brandName = (TextView) root
                .findViewById(R.id.product_details_brandname);
        productNameEN = (TextView) root
                .findViewById(R.id.product_details_productname_en);
        productNameTC = (TextView) root
                .findViewById(R.id.product_details_productname_tc);
        mStarRatingView = (StarRatingView) root
                .findViewById(R.id.product_details_rating);
        infoLayout = (RelativeLayout) root
                .findViewById(R.id.product_details_info_layout);
        bottomLayout = (LinearLayout) root
                .findViewById(R.id.product_details_bottom_layout);
        // Must run after the view lookups above and after the hero flag is settled, since it
        // styles those views by the flag.
        setViewStyle(root);

        addCart.setOnClickListener(this);
        buyNow.setOnClickListener(this);
        // Loads the description sub-section and fills the header for the packing passed in the
        // arguments.
        changeCurrentPacking( currentProductPackingObject );

        return root;
    }

    /**
     * Can be called again to show another packing. It always loads the description tab, even if
     * another tab was open, and keeps the fragment's hero flag. Setting the tab listeners again is
     * harmless because each call replaces the previous listener.
     */
    public void changeCurrentPacking( PackingObject newObjectToShow){
        currentProductPackingObject = newObjectToShow;
        Log.d("devtag","currentProductPackingObject: "+ currentProductPackingObject.product_id + " " + currentProductPackingObject.packing_id);
        Fragment mProductDetailsDescriptionFragment = ProductDetailsDescriptionFragment
                .newInstance(getActivity(),isHeroProduct , currentProductPackingObject);
        FragmentHelper.changeSubSection(this,mProductDetailsDescriptionFragment);
        topbarDescription.setOnClickListener(this);
        topbarRecommended.setOnClickListener(this);
        topbarComment.setOnClickListener(this);

        brandName.setText(currentProductPackingObject.product_brand_id);
        productNameEN.setText(currentProductPackingObject.product_packing_detail_name_en);
        productNameTC.setText(currentProductPackingObject.product_packing_detail_name);

        mStarRatingView.setStar(true, currentProductPackingObject.getRating() , 3);
    }


    /**
     * Runs once from onCreateView; a later change to isHeroProduct does not restyle the views.
     */
    private void setViewStyle(View root) {

        if (isHeroProduct) {
            root.setBackgroundResource(R.drawable.bestsellingcomment_bg);
            topbar.setImageResource(R.drawable.bestselling_topbar);
            brandName.setTextColor(getResources().getColor(
                    R.color.bestselling_7fb4a6));
            productNameEN.setTextColor(getResources().getColor(
                    R.color.bestselling_7fb4a6));
            productNameTC.setTextColor(getResources().getColor(
                    R.color.bestselling_7fb4a6));
            mStarRatingView.setResource(R.drawable.bestsellingcomment_star_on,
                    R.drawable.bestsellingcomment_star_off);
        } else {
            root.setBackgroundResource(R.drawable.product_bg);
            topbar.setImageResource(R.drawable.product_topbar);
            brandName.setTextColor(getResources().getColor(
                    R.color.product_717071));
            productNameEN.setTextColor(getResources().getColor(
                    R.color.product_717071));
            productNameTC.setTextColor(getResources().getColor(
                    R.color.product_717071));
            mStarRatingView.setResource(R.drawable.product_star_on,
                    R.drawable.product_star_off);
        }
    }

    /**
     * Expects the mode of the sub-section now shown; a value matching no case leaves every view
     * unchanged. Only the add-comment mode hides the info block and the bottom bar, and it keeps
     * the comment tab highlighted.
     */
    public void updateSectionUI(int section) {
        switch (section) {
            // description tab
            case AbstractProductSubFragment.SUB_MODE_DESCRIPTION:
                topbarDescription.setSelected(true);
                topbarRecommended.setSelected(false);
                topbarComment.setSelected(false);
                currentSubSection = section;
                infoLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                break;
            // comment tab
            case AbstractProductSubFragment.SUB_MODE_COMMENT:
                topbarDescription.setSelected(false);
                topbarComment.setSelected(true);
                topbarRecommended.setSelected(false);
                currentSubSection = section;
                infoLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                break;
            // recommended tab
            case AbstractProductSubFragment.SUB_MODE_RECOMMENDED:
                topbarDescription.setSelected(false);
                topbarComment.setSelected(false);
                topbarRecommended.setSelected(true);
                currentSubSection = section;
                infoLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                break;
            // comment editing hides the product info and bottom bar
            case AbstractProductSubFragment.SUB_MODE_ADD_COMMENT:
                topbarDescription.setSelected(false);
                topbarComment.setSelected(true);
                topbarRecommended.setSelected(false);
                currentSubSection = section;
                infoLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onClick(View v) {

        // Read on every click, so a login change between taps takes effect.
        boolean isStaff = LoginManager.isStaff(getActivity());

        switch (v.getId()) {

            case R.id.product_details_tab_description:
                if (currentSubSection != AbstractProductSubFragment.SUB_MODE_DESCRIPTION) {
                    Fragment mProductDetailsDescriptionFragment = ProductDetailsDescriptionFragment
                            .newInstance(getActivity(),isHeroProduct , currentProductPackingObject);
                    FragmentHelper.changeSubSection(this,mProductDetailsDescriptionFragment);
                }
                break;
            case R.id.product_details_tab_comment:
                // The add-comment mode is a separate case value from the comment mode, so tapping
                // the comment tab while adding a comment loads the comment sub-section again.
                if (currentSubSection != AbstractProductSubFragment.SUB_MODE_COMMENT) {
                    Fragment mProductDetailsCommentFragment = ProductDetailsCommentFragment
                            .newInstance(getActivity(),isHeroProduct , currentProductPackingObject);
                    FragmentHelper.changeSubSection(this, mProductDetailsCommentFragment);
                }
                break;
            case R.id.product_details_tab_recommended:
                if (currentSubSection != AbstractProductSubFragment.SUB_MODE_RECOMMENDED) {
                    Fragment mProductDetailsRecommendedFragment = ProductDetailsRecommendedFragment
                            .newInstance(getActivity(),isHeroProduct , currentProductPackingObject);
                    FragmentHelper.changeSubSection(this,mProductDetailsRecommendedFragment);
                }
                break;

            case R.id.product_details_addcart:

                // Staff are checked only against allow_purchase_staff and everyone else only
                // against allow_purchase_member. The value must be exactly "Y", so null, "y" or
                // "N" all block. For example, a staff user with staff flag "N" and member flag "Y"
                // is refused.
                boolean allowPurchase = false;
                if( isStaff ){
                    if( currentProductPackingObject.allow_purchase_staff != null && currentProductPackingObject.allow_purchase_staff.equals("Y")) {
                        allowPurchase = true;
                    }
                }
                if( !isStaff ){
                    if( currentProductPackingObject.allow_purchase_member != null && currentProductPackingObject.allow_purchase_member.equals("Y") ) {
                        allowPurchase = true;
                    }
                }

                if ( allowPurchase ) {
                    // Adds the packing by product and packing id, then refreshes the cart count.
                    // The cast requires the host activity to be an
                    // AbstractContentFragmentActivity.
                    CartManager.addProductToCart(getActivity(),
                            currentProductPackingObject.product_id , currentProductPackingObject.packing_id );
                    ((AbstractContentFragmentActivity) getActivity())
                            .updateCartNum();
                    alert(getString(R.string.added_to_cart));

                    // The brand id is sent as the event label, under the Hero or Product category.
                    if(isHeroProduct) {
                        Logger.logEvent(getActivity(), "Hero" , "Order_addcart" , currentProductPackingObject.product_brand_id);
                    }else{
                        Logger.logEvent(getActivity(), "Product" , "Order_addcart" , currentProductPackingObject.product_brand_id);
                    }

                } else {
                    alert(getString(R.string.product_disable_purchase));
                }
                break;
            case R.id.product_details_buynow:

                // Applies the same rule as add-to-cart. allowPurchase is declared in the earlier
                // case but is still in scope here, so it is assigned again rather than redeclared.
                allowPurchase = false;
                if( isStaff ){
                    if( currentProductPackingObject.allow_purchase_staff != null && currentProductPackingObject.allow_purchase_staff.equals("Y")) {
                        allowPurchase = true;
                    }
                }
                if( !isStaff ){
                    if( currentProductPackingObject.allow_purchase_member != null && currentProductPackingObject.allow_purchase_member.equals("Y") ) {
                        allowPurchase = true;
                    }
                }

                // Unlike add-to-cart, no confirmation alert is shown; after the item is added the
                // activity moves straight to another section.
                if ( allowPurchase ) {
                    CartManager.addProductToCart(getActivity(),
                            currentProductPackingObject.product_id , currentProductPackingObject.packing_id );
                    ((AbstractContentFragmentActivity) getActivity())
                            .updateCartNum();
                    // go to the cart section
                    ((AbstractContentFragmentActivity) getActivity())
                            .gotoSection(5565,null);

                    if(isHeroProduct) {
                        Logger.logEvent(getActivity(), "Hero" , "Order_checkout" , currentProductPackingObject.product_brand_id);
                    }else{
                        Logger.logEvent(getActivity(), "Product" , "Order_checkout" , currentProductPackingObject.product_brand_id);
                    }
                } else {
                    alert(getString(R.string.product_disable_purchase));
                }

                break;
        }
    }
}
