/*
 * Builds the hero product landing page from the cached HeroProduct/HeroProductLandingPage content
 * list, filling up to three fixed slots from list positions 0, 1 and 2 with an image, a title and
 * a first description. Each filled slot looks up one packing for its content's product and package
 * ids, and the slot's row, cart and buy-now listeners all share it. The row opens product details
 * as a child fragment. The cart button adds the packing and refreshes the activity's cart count.
 * Buy-now also adds it, then switches to section 5565.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.torrenor.hk.AbstractContentFragmentActivity;
import com.torrenor.hk.CacheManager;
import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.TorrenorUtils;
import com.torrenor.hk.R;
import com.torrenor.hk.content.cart.CartManager;
import com.torrenor.hk.object.jsonbean.mtel.Content;
import com.torrenor.hk.object.jsonbean.mtel.PackingObject;

import java.util.ArrayList;

public class HeroProductMainPageFragment extends AbstractProductFragment {
	
	/**
	 * MainActivity.updateSectionUI receives this section id on resume and each time the fragment
	 * is unhidden.
	 */
	@Override
	protected int getSection()
	{
		return 5552;
	}
    /**
     * The context argument is unused; each call returns a new instance with no arguments bundle,
     * so all slot data comes from the cache in onCreateView.
     */
    public static Fragment newInstance(Context context)
    {
    	return new HeroProductMainPageFragment();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the inflated root is returned unattached, and the layout params of
        // its top element are not applied here.
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.heroproduct_mainpage_fragment, null);
        // The screen view is logged once per view creation, not on each resume or unhide.
        Logger.logScreen(getActivity(),"Hero Home Screen");
        
		// A slot whose content entry is missing keeps its layout defaults and never gets click
		// listeners, so tapping it does nothing.
		ImageView image1 =(ImageView)root.findViewById(R.id.heroproduct_mainpage_image1);
		ImageView image2 =(ImageView)root.findViewById(R.id.heroproduct_mainpage_image2);
		ImageView image3 =(ImageView)root.findViewById(R.id.heroproduct_mainpage_image3);
		
		RelativeLayout rl1 = (RelativeLayout)root.findViewById(R.id.heroproduct_mainpage_row1);
		RelativeLayout rl2 = (RelativeLayout)root.findViewById(R.id.heroproduct_mainpage_row2);
		RelativeLayout rl3 = (RelativeLayout)root.findViewById(R.id.heroproduct_mainpage_row3);
        ImageView buynow1 = (ImageView)root.findViewById(R.id.heroproduct_mainpage_buynow1);
        ImageView buynow2 = (ImageView)root.findViewById(R.id.heroproduct_mainpage_buynow2);
        ImageView buynow3 = (ImageView)root.findViewById(R.id.heroproduct_mainpage_buynow3);
        ImageView cart1 = (ImageView)root.findViewById(R.id.heroproduct_mainpage_cart1);
        ImageView cart2 = (ImageView)root.findViewById(R.id.heroproduct_mainpage_cart2);
        ImageView cart3 = (ImageView)root.findViewById(R.id.heroproduct_mainpage_cart3);
		final TextView brandName1 = (TextView)root.findViewById(R.id.heroproduct_1_brandname);
		final TextView brandName2 = (TextView)root.findViewById(R.id.heroproduct_2_brandname);
		final TextView brandName3 = (TextView)root.findViewById(R.id.heroproduct_3_brandname);
		
		final TextView productNameEN1 = (TextView)root.findViewById(R.id.heroproduct_1_productname_en);
		final TextView productNameEN2 = (TextView)root.findViewById(R.id.heroproduct_2_productname_en);
		final TextView productNameEN3 = (TextView)root.findViewById(R.id.heroproduct_3_productname_en);
        
        // The list is dereferenced without a null check, so this relies on getContentList
        // returning a list, possibly empty; any entries past the third have no views and are
        // ignored.
        ArrayList<Content> contentList = CacheManager.getContentList(getActivity(), "HeroProduct", "HeroProductLandingPage");
		Log.d("HeroProductMain","size: "+contentList.size());
		
		// For example, a list of two entries fills slots 1 and 2 and leaves slot 3 untouched.
		if (contentList.size()>0) {
			    Content content = contentList.get(0);
				// Only the first media entry's url is loaded; a null or empty mediaLib leaves the
				// image at its layout default.
				if (content.mediaLib!=null&&!(content.mediaLib.size() <= 0))UrlImageViewHelper.setUrlDrawable(image1, content.mediaLib.get(0).url);
				brandName1.setText(content.title);
				productNameEN1.setText(content.description1);
				// The lookup runs once, when the view is built. A null result is not treated as an
				// error here: each of the three buttons shows the product-not-exists alert instead
				// of acting.
				final PackingObject packing = TorrenorUtils.findPacking(getActivity(),content.mappingProductId, content.mappingPackageId);
				
				rl1.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(packing!=null)
						{
							Logger.logEvent(getActivity(),"Hero","Click_banner",packing.product_brand_id);
							// The details fragment receives the same packing this slot resolved,
							// so it opens on exactly the product and packing shown in the row.
							Fragment mHeroProductDetailsFragment = ProductDetailsFragment.newInstance(getActivity(),true, packing);
							FragmentHelper.startChildFragment(getActivity(),mHeroProductDetailsFragment );
						}
						else
							alert(getString(R.string.product_not_exists));
					}
				});
				
				cart1.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(packing!=null)
						{
						// The event is logged before the cart changes, with the packing's brand id
						// as its label.
						Logger.logEvent(getActivity(),"Hero","Order_addcart_home",packing.product_brand_id);
						// Items are added by product id and packing id, and the activity's cart
						// count is refreshed right after each add.
						CartManager.addProductToCart(getActivity(),packing.product_id,packing.packing_id);
						((AbstractContentFragmentActivity)getActivity()).updateCartNum();	
						alert(getString(R.string.added_to_cart));
						}
						else
							alert(getString(R.string.product_not_exists));
					}
				});
				
				// Buy-now repeats the cart add before switching to section 5565 with a null
				// argument, so the cart already holds the item when that section opens.
				buynow1.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(packing!=null)
						{
							Logger.logEvent(getActivity(),"Hero","Order_checkout_home",packing.product_brand_id);
						CartManager.addProductToCart(getActivity(),packing.product_id,packing.packing_id);
						((AbstractContentFragmentActivity)getActivity()).updateCartNum();
						((AbstractContentFragmentActivity)getActivity()).gotoSection(5565, null);
						}
						else
							alert(getString(R.string.product_not_exists));
					}
				});

		}
		
		// Slot 2 mirrors slot 1 using list position 1, so a behaviour change to one slot has to be
		// copied to all three.
		if (contentList.size()>1) {
		    Content content = contentList.get(1);
			if (content.mediaLib!=null&&!(content.mediaLib.size() <= 0))UrlImageViewHelper.setUrlDrawable(image2, content.mediaLib.get(0).url);
			brandName2.setText(content.title);
			productNameEN2.setText(content.description1);
				// Each slot's listeners capture their own packing, so slot 2's buttons never act
				// on slot 1's product.
				final PackingObject packing = TorrenorUtils.findPacking(getActivity(), content.mappingProductId, content.mappingPackageId);
				
				rl2.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(packing!=null)
						{
							Logger.logEvent(getActivity(),"Hero","Click_banner",packing.product_brand_id);
							Fragment mHeroProductDetailsFragment = ProductDetailsFragment.newInstance(getActivity(),true, packing);
							FragmentHelper.startChildFragment(getActivity(),mHeroProductDetailsFragment );
						}
						else
							alert(getString(R.string.product_not_exists));
					}
				});
				cart2.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(packing!=null)
						{
							Logger.logEvent(getActivity(),"Hero","Order_addcart_home",packing.product_brand_id);
						CartManager.addProductToCart(getActivity(),packing.product_id,packing.packing_id);
						((AbstractContentFragmentActivity)getActivity()).updateCartNum();	
						alert(getString(R.string.added_to_cart));
						}
						else
							alert(getString(R.string.product_not_exists));
					}
				});
				buynow2.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(packing!=null)
						{
							Logger.logEvent(getActivity(),"Hero","Order_checkout_home",packing.product_brand_id);
						CartManager.addProductToCart(getActivity(),packing.product_id,packing.packing_id);
						((AbstractContentFragmentActivity)getActivity()).updateCartNum();
						((AbstractContentFragmentActivity)getActivity()).gotoSection(5565, null);
						}
						else
							alert(getString(R.string.product_not_exists));
					}
				});
		}
		
		// Slot 3 is the last slot and reads list position 2.
		if (contentList.size()>2) {
		    Content content = contentList.get(2);
			if (content.mediaLib!=null&&!(content.mediaLib.size() <= 0))UrlImageViewHelper.setUrlDrawable(image3, content.mediaLib.get(0).url);
			brandName3.setText(content.title);
			productNameEN3.setText(content.description1);
				final PackingObject packing = TorrenorUtils.findPacking(getActivity(),content.mappingProductId, content.mappingPackageId);
				
				rl3.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(packing!=null)
						{
							Logger.logEvent(getActivity(),"Hero","Click_banner",packing.product_brand_id);
							Fragment mHeroProductDetailsFragment = ProductDetailsFragment.newInstance(getActivity(),true, packing);
							FragmentHelper.startChildFragment(getActivity(),mHeroProductDetailsFragment );
						}
						else
							alert(getString(R.string.product_not_exists));
					}
				});
				cart3.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(packing!=null)
						{
							Logger.logEvent(getActivity(),"Hero","Order_addcart_home",packing.product_brand_id);
						CartManager.addProductToCart(getActivity(),packing.product_id,packing.packing_id);
						((AbstractContentFragmentActivity)getActivity()).updateCartNum();	
						alert(getString(R.string.added_to_cart));
						}
						else
							alert(getString(R.string.product_not_exists));
					}
				});
				// Like the other buy-now buttons, this one calls getActivity() at click time
				// rather than holding an activity captured when the view was built.
				buynow3.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(packing!=null)
						{
							Logger.logEvent(getActivity(),"Hero","Order_checkout_home",packing.product_brand_id);
						CartManager.addProductToCart(getActivity(),packing.product_id,packing.packing_id);
						((AbstractContentFragmentActivity)getActivity()).updateCartNum();
						((AbstractContentFragmentActivity)getActivity()).gotoSection(5565, null);
						}
						else
							alert(getString(R.string.product_not_exists));
					}
				});
		}
		
        // The root is returned even when the list is empty; in that case all three slots show only
        // layout defaults.
        return root;
    }
     
}
