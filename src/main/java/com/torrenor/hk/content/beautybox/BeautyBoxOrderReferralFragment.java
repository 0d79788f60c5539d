/*
 * Shows the beauty box referral screen, built from a serialized Content argument. It displays one
 * of four step descriptions, a header image and a terms link, and offers sharing by email,
 * Facebook or WhatsApp. newInstance stores the content that onCreateView reads back before wiring
 * every view and listener and selecting the first step. Step taps and the terms link go through
 * the fragment's own onClick; the share button and the left arrow use inline listeners. Sharing
 * needs the app login, and Facebook sharing also needs a Facebook SDK session, which is opened on
 * demand.
 */
package com.torrenor.hk.content.beautybox;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.TorrenorUtils;
import com.torrenor.hk.R;
import com.torrenor.hk.content.login.LoginActivity;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.object.jsonbean.mtel.Content;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import java.util.regex.Pattern;

public class BeautyBoxOrderReferralFragment extends
		AbstractBeautyBoxSubFragment implements View.OnClickListener {
	/**
	 * Step tabs; changeStepContent leaves at most one selected, and each tab maps to one
	 * description field of mContent.
	 */
	TextView step1;
	TextView step2;
	TextView step3;
	TextView step4;
	TextView textContent;
	TextView tnc;
	TextView shareFB;
	ImageView image;

	/**
	 * May be null; every use below checks for null first, so the screen still shows with no text
	 * or image.
	 */
	Content mContent;

	/**
	 * Stores content under the "content" key that onCreateView reads back.
	 */
	public static Fragment newInstance(final Context context, Content content) {
		BeautyBoxOrderReferralFragment f = new BeautyBoxOrderReferralFragment();
		Bundle b = new Bundle();
		b.putSerializable("content", content);
		f.setArguments(b);
		return f;
	}

	@Override
	protected int getSection() {
		return AbstractBeautyBoxSubFragment.SUB_MODE_ORDER_REFERRAL;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.beautybox_order_referral, null);
		Logger.logScreen(getActivity(), "BB Referral Screen");

		// Depends on the fragment having been created through newInstance; otherwise
		// getArguments() returns null and this line throws.
		mContent = (Content) getArguments().getSerializable("content");

		step1 = (TextView) root.findViewById(R.id.beautybox_order_referral_step1);
		step2 = (TextView) root.findViewById(R.id.beautybox_order_referral_step2);
		step3 = (TextView) root.findViewById(R.id.beautybox_order_referral_step3);
		step4 = (TextView) root.findViewById(R.id.beautybox_order_referral_step4);
		textContent = (TextView) root
				.findViewById(R.id.beautybox_order_referral_stepcontent);
		tnc = (TextView) root.findViewById(R.id.beautybox_order_referral_tnc);
		shareFB = (TextView) root
				.findViewById(R.id.beautybox_order_referral_facebook_share);
		shareFB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Sharing is gated on the app login; a logged-out tap only opens the login screen.
				if (LoginManager.isLoggedIn(getActivity())) {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());

					builder.setMessage(
							getActivity().getString(
									R.string.product_details_desc_shareto))
							.setPositiveButton(
									getActivity()
											.getString(
													R.string.product_details_desc_shareto_email),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Email sharing proceeds only when some device account
											// name looks like an email address. The mailto URI has
											// an empty recipient so the user picks the address,
											// and the body is the share text and link separated by
											// a blank line.
											if (haveEmailAccount()) {
												final Intent emailIntent = new Intent(
														android.content.Intent.ACTION_SENDTO,
														Uri.fromParts("mailto",
																"", null));

												String content = TorrenorUtils.getShareContent(getActivity())
														+ "\n\n"
														+ TorrenorUtils.getShareLink(getActivity());

												emailIntent.putExtra(Intent.EXTRA_TEXT,
														content);
												getActivity()
														.startActivity(
																Intent.createChooser(
																		emailIntent,
																		"Email"));
											} else {
												alert(getString(R.string.setup_email_address));

											}

											// Reached in both branches, so the share dialog closes
											// whether or not an email app was offered.
											dialog.dismiss();
										}
									})
							.setNeutralButton(
									getActivity()
											.getString(
													R.string.product_details_desc_shareto_facebook),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Dismissed before the check, so the Facebook flow or
											// the alert does not appear with this dialog behind
											// it.
											dialog.dismiss();

											if (isFaceBookInstalled()) {
												onClickFacebookShare();
											} else {
												alert(getString(R.string.no_facebook_installed));
											}

										}
									})
							.setNegativeButton(
									getActivity()
											.getString(
													R.string.product_details_desc_shareto_whatsapp),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											final Intent sendIntent = new Intent(
													Intent.ACTION_SEND);
											sendIntent.setType("text/plain");
											// Restricts the send intent to the WhatsApp package;
											// the text matches the email body.
											sendIntent.setPackage("com.whatsapp");

											String content = TorrenorUtils.getShareContent(getActivity())
													+ "\n\n"
													+ TorrenorUtils.getShareLink(getActivity());

											sendIntent.putExtra(
													Intent.EXTRA_TEXT, content);

											getActivity().startActivity(
													Intent.createChooser(
															sendIntent,
															"Share with"));
											dialog.dismiss();
										}
									}).create().show();
				} else {
					LoginActivity.startLoginActivity(getActivity(), false);
				}
			}
		});
		image = (ImageView) root.findViewById(R.id.beautybox_order_referral_image);
		step1.setOnClickListener(this);
		step2.setOnClickListener(this);
		step3.setOnClickListener(this);
		step4.setOnClickListener(this);
		tnc.setOnClickListener(this);

		// Only the first media item is loaded; a null or empty media list leaves the image as the
		// layout defines it.
		if (mContent != null && mContent.mediaLib != null && mContent.mediaLib.size() > 0) {
			UrlImageViewHelper.setUrlDrawable(image, mContent.mediaLib.get(0).url );
		}
		// Starts on step 1 so the description area shows the first text as soon as the view
		// appears.
		changeStepContent(0);
		LinearLayout toLeft = (LinearLayout) root
				.findViewById(R.id.beautybox_order_referral_toleft);
		// The left arrow returns to the hero product sub-section; the cast requires the parent
		// fragment to be a BeautyBoxMainPageFragment.
		toLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BeautyBoxMainPageFragment) getParentFragment())
						.changeSubSection(AbstractBeautyBoxSubFragment.SUB_MODE_HERO_PRODUCT);
			}
		});

		return root;
	}

	private boolean haveEmailAccount() {
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		AccountManager manager = AccountManager.get(getActivity());
		Account[] accounts = manager.getAccounts();
		boolean result = false;
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Clears all four tabs, then selects the tab for index 0 to 3 and shows its matching
	 * description. Any other index leaves every tab unselected and the text unchanged. With no
	 * content, only the selection changes.
	 */
	private void changeStepContent(int index) {
		step1.setSelected(false);
		step2.setSelected(false);
		step3.setSelected(false);
		step4.setSelected(false);
		switch (index) {
		case 0:
			step1.setSelected(true);
			if (mContent != null) {
				textContent.setText(mContent.description1);
			}
			break;
		case 1:
			step2.setSelected(true);
			if (mContent != null) {
				textContent.setText(mContent.description2);
			}
			break;
		case 2:
			step3.setSelected(true);
			if (mContent != null) {
				textContent.setText(mContent.description3);
			}
			break;
		case 3:
			step4.setSelected(true);
			if (mContent != null) {
				textContent.setText(mContent.description4);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		Fragment mBeautyBoxFAQFragment;
		// Step tab ids map to indices 0 to 3, in the same order as changeStepContent.
		switch (v.getId()) {
		case R.id.beautybox_order_referral_step1:
			changeStepContent(0);
			break;
		case R.id.beautybox_order_referral_step2:
			changeStepContent(1);
			break;
		case R.id.beautybox_order_referral_step3:
			changeStepContent(2);
			break;
		case R.id.beautybox_order_referral_step4:
			changeStepContent(3);
			break;
		case R.id.beautybox_order_referral_tnc:
			// The event is logged even when there is no content and nothing opens.
			Logger.logEvent(getActivity(), "BB",
					"Click_content_TnC", null);
			if (mContent == null) {
				break;
			}
			// Opens the terms text from the content in a child FAQ fragment.
			mBeautyBoxFAQFragment = BeautyBoxFAQFragment.newInstance(
					getActivity(), mContent.tnc, false);
			FragmentHelper.startChildFragment(getActivity(),
					mBeautyBoxFAQFragment);
			break;

		default:
			break;
		}
	}

	/**
	 * With an existing Facebook session, the referral is posted at once. Otherwise the code logs
	 * in, requests the profile, and posts from the profile callback. Login failures, exceptions
	 * and declined permissions are only logged, so in those cases the user sees neither a post nor
	 * a message.
	 */
	private void onClickFacebookShare() {

		Logger.logEvent(getActivity(), "BB", "Social_FB_share_referral", null);
		if (SimpleFacebook.getInstance().isLogin()) {

			TorrenorUtils.facebookReferBeautyBox(getActivity());

		} else {

			OnLoginListener onLoginListener = new OnLoginListener() {

				@Override
				public void onLogin() {

					Log.d("SimpleFacebook", "Logged in");

					OnProfileListener onProfileListener = new OnProfileListener() {

						@Override
						public void onComplete(Profile response) {

							Log.i("SimpleFacebook", "On MyComplete GetProfile");
							TorrenorUtils.facebookReferBeautyBox(getActivity());

						}
					};

					SimpleFacebook mSimpleFacebook = SimpleFacebook
							.getInstance();
					// Posting waits until this profile request completes, so the referral is
					// shared only after login and a successful profile fetch.
					mSimpleFacebook.getProfile(onProfileListener);

				}

				@Override
				public void onFail(String reason) {
					Log.d("SimpleFacebook", "onFail: " + reason);
				}

				@Override
				public void onException(Throwable throwable) {
					throwable.printStackTrace();
				}

				@Override
				public void onThinking() {
					Log.d("SimpleFacebook", "onThinking");
				}

				@Override
				public void onNotAcceptingPermissions(Permission.Type type) {
					Log.d("SimpleFacebook",
							String.format("You didn't accept %s permissions",
									type.name()));
				}
			};

			SimpleFacebook mSimpleFacebook = SimpleFacebook.getInstance();
			mSimpleFacebook.login(onLoginListener);
		}
	}
}
