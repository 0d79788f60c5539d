/*
 * Shows a form for adding a rating and comment to the product in its PackingObject argument, and
 * posts it through FWAPIService. onCreateView reads the arguments, binds the views, styles them
 * for hero or regular products and prefills the nickname. The submit button checks login, runs
 * validate, then calls addProductRatingAndComments. That method's callback drives the loading
 * dialog and, on success, closes the parent's top sub-fragment.
 */
package com.torrenor.hk.content.product;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.R;
import com.torrenor.hk.content.login.LoginActivity;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.helper.http.FWAPIService;
import com.torrenor.hk.helper.view.StarRatingView;
import com.torrenor.hk.object.jsonbean.mtel.PackingObject;

public class ProductDetailsAddCommentFragment extends
		AbstractProductSubFragment {
	boolean isHeroProduct;
	PackingObject mProductPackingObject;

	EditText name;
	EditText content;
	StarRatingView rating;
	TextView submit;

	/**
	 * The Context is not kept; the flag and the PackingObject go into the bundle that onCreateView
	 * reads.
	 */
	public static Fragment newInstance(Context context, boolean isHeroProduct,
			PackingObject mProductPackingObject) {
		ProductDetailsAddCommentFragment f = new ProductDetailsAddCommentFragment();
		Bundle b = new Bundle();
		b.putBoolean("isHeroProduct", isHeroProduct);
		b.putSerializable("ProductPackingObject", mProductPackingObject);
		f.setArguments(b);
		return f;
	}

	@Override
	protected int getSection() {
		if (isHeroProduct) {
		}
		// The same sub mode is returned whatever the flag holds.
		return SUB_MODE_ADD_COMMENT;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.product_details_comment_addcomment, null);
		// The flag has to be read before setViewStyle, which picks drawables and colours from it.
		isHeroProduct = getArguments().getBoolean("isHeroProduct");
		if (isHeroProduct) {
			Logger.logScreen(getActivity(), "Hero WOM Add Screen");
		} else {
			Logger.logScreen(getActivity(), "Product WOM Add Screen");
		}
		mProductPackingObject = (PackingObject) getArguments()
				.getSerializable("ProductPackingObject");

		name = (EditText) root
				.findViewById(R.id.product_details_addcomment_name);
		content = (EditText) root
				.findViewById(R.id.product_details_addcomment_content);
		rating = (StarRatingView) root
				.findViewById(R.id.product_details_addcomment_rating);
		submit = (TextView) root
				.findViewById(R.id.product_details_addcomment_submit);
		// This runs only after all four views are found, because it sets their backgrounds and
		// star images.
		setViewStyle(root);

		rating.setStar(true, 1, 3);
		rating.setRateStarEnable(true);
		rating.setRateStarListener(new StarRatingView.RateStarListener() {

			@Override
			public void onRateStar(int star_number) {

			}
		});
		// The nickname is only a default, and the user can still edit it before sending.
		if (LoginManager.isLoggedIn(getActivity())) {
			name.setText(LoginManager.getMemberInfo(getActivity()).name_nick);
		}
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Login is checked again at tap time, since the session may have ended after the
				// form opened. A logged-out user is sent to the login screen, and nothing is
				// posted.
				if (LoginManager.isLoggedIn(getActivity())) {
					// Validation...
					if (validate()) {
						// The member id is sent empty, and the rating sent is whatever the star
						// view's getNumStars returns.
						addProductRatingAndComments(
								mProductPackingObject.product_id, "",
								name.getText().toString(),
								rating.getNumStars(), content.getText()
										.toString());
					}
				} else {
					LoginActivity.startLoginActivity(getActivity(), false);
				}
			}
		});
		return root;
	}

	private void setViewStyle(View root) {
		if (isHeroProduct) {
			root.setBackgroundResource(R.drawable.bestsellingcomment_bg);
			name.setBackgroundResource(R.drawable.border_bestselling);
			content.setBackgroundResource(R.drawable.border_bestselling);
			submit.setBackgroundColor(getResources().getColor(
					R.color.bestselling_7fb4a6));
			rating.setResource(R.drawable.bestsellingcomment_star_on,
					R.drawable.bestsellingcomment_star_off);
		} else {
			root.setBackgroundResource(R.drawable.product_bg);
			name.setBackgroundResource(R.drawable.border_product);
			content.setBackgroundResource(R.drawable.border_product);
			submit.setBackgroundColor(getResources().getColor(
					R.color.product_a88765));
			rating.setResource(R.drawable.product_star_on,
					R.drawable.product_star_off);
		}
	}

	private void addProductRatingAndComments(String product_id,
			String member_id, String member_name, int rating, String comment) {
		if (isHeroProduct) {
			// The rating goes to the analytics log as text, for example "3" for a rating of 3,
			// under a category chosen by the hero flag.
			Logger.logEvent(getActivity(), "Hero", "Social_WOM", "" + rating);
		} else {
			Logger.logEvent(getActivity(), "Product", "Social_WOM", "" + rating);
		}
		// onStart shows the loading dialog, and each of the three outcomes closes it. Only success
		// closes the form, so after an error the typed text stays for another try.
		FWAPIService.AddProductRatingAndComments(this, new APIService.APICallback() {

			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onNetworkError() {
				closeLoadingDialog();
				alert(getString(R.string.network_error));
			}

			@Override
			public void onErrorReturned(int errorCode, String description) {
				closeLoadingDialog();
				alert(description);
			}

			@Override
			public void onSuccess(String responseJsonString, Object valueObject,
					String definedObjectInJson) {
				closeLoadingDialog();
				alert(getString(R.string.success));
				FragmentHelper.closeTopSubFragment(getParentFragment());
			}

		}, product_id, member_id, member_name, rating, comment, "");
	}

	/**
	 * Name is checked before content, so only the first empty field is reported. isEmpty does not
	 * trim, so a name made only of spaces passes.
	 */
	private boolean validate() {
		boolean isValid = false;
		if (name.getText().toString().isEmpty()) {
			// Name is empty
			alert(getString(R.string.product_details_comment_input_name));
		} else if (content.getText().toString().isEmpty()) {
			// Content is empty
			alert(getString(R.string.product_details_comment_input_content));
		} else {
			// Validation success
			isValid = true;
		}
		return isValid;
	}
}
