/*
 * Reuses ProductDetailsFragment's detail screen for a PackingObject passed in through newInstance,
 * assigning the view fields the parent declares and giving them this screen's own background, top
 * bar, text colour and star images. onCreateView assigns every view before setViewStyle uses them,
 * and only then hands the packing to changeCurrentPacking. The recommended tab is hidden, and the
 * add-to-cart and buy-now buttons send their clicks to the inherited onClick.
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

import com.torrenor.hk.R;
import com.torrenor.hk.helper.view.StarRatingView;
import com.torrenor.hk.object.jsonbean.mtel.PackingObject;

public class RegimentFragment extends ProductDetailsFragment {

    /**
     * The packing is stored under "PackingObject", the key onCreateView reads back with
     * getSerializable.
     */
    public static Fragment newInstance(Context context, PackingObject obj) {
        RegimentFragment f = new RegimentFragment();

        Bundle b = new Bundle();
        b.putSerializable("PackingObject", obj);
        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.product_details_container, null);

        Log.d("DebugTag","Current page : RegimentFragment");

        currentProductPackingObject = (PackingObject) getArguments().getSerializable("PackingObject");

        topbarDescription = (ImageView) root.findViewById(R.id.product_details_tab_description);
        topbarComment = (ImageView) root.findViewById(R.id.product_details_tab_comment);
        topbarRecommended = (ImageView) root.findViewById(R.id.product_details_tab_recommended);
        // This screen shows only the description and comment tabs.
        topbarRecommended.setVisibility(View.GONE);

        topbar = (ImageView) root.findViewById(R.id.product_details_topbar);
        addCart = (RelativeLayout) root.findViewById(R.id.product_details_addcart);
        buyNow = (RelativeLayout) root.findViewById(R.id.product_details_buynow);
        brandName = (TextView) root.findViewById(R.id.product_details_brandname);
        productNameEN = (TextView) root.findViewById(R.id.product_details_productname_en);
        productNameTC = (TextView) root.findViewById(R.id.product_details_productname_tc);
        mStarRatingView = (StarRatingView) root.findViewById(R.id.product_details_rating);
        infoLayout = (RelativeLayout) root.findViewById(R.id.product_details_info_layout);
        bottomLayout = (LinearLayout) root.findViewById(R.id.product_details_bottom_layout);

        setViewStyle(root);
        // The fragment itself is the listener, so both buttons are handled by the onClick it
        // inherits.
        addCart.setOnClickListener(this);
        buyNow.setOnClickListener(this);

        // Runs last because it receives the packing read from the arguments after every view field
        // is set.
        changeCurrentPacking(currentProductPackingObject);

        return root;
    }

    /**
     * The brand name and both product names get the same colour, and the rating view gets this
     * screen's star images for its on and off states.
     */
    private void setViewStyle(View root){
        root.setBackgroundResource(R.drawable.product_bg);
        topbar.setImageResource(R.drawable.product_topbar);
        brandName.setTextColor(getResources().getColor(R.color.product_717071));
        productNameEN.setTextColor(getResources().getColor(R.color.product_717071));
        productNameTC.setTextColor(getResources().getColor(R.color.product_717071));

        mStarRatingView.setResource(R.drawable.product_star_on,R.drawable.product_star_off);
    }

}
