/*
 * Hosts the PayPal approval page in a WebView and completes the order when PayPal redirects back.
 * onCreateView loads the URL passed in through newInstance. The WebViewClient checks each
 * navigation, and when it sees the PayPal return address carrying token and PayerID it stops that
 * load and calls updatePaypalInvoice. A successful update passes the invoice reference to
 * checkPaypayInvoice, whose "OK" status swaps this sub-section for a staff or customer thank-you
 * fragment.
 */
package com.torrenor.hk.content.cart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torrenor.hk.AbstractContentFragmentActivity;
import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.TorrenorUtils;
import com.torrenor.hk.R;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.helper.http.FWAPIService;
import com.torrenor.hk.object.jsonbean.fw.CheckInvoicePaypalStatusResponse;
import com.torrenor.hk.object.jsonbean.fw.PaypalUpdateToInvoiceResponse;

public class CartPaypalFragment extends AbstractCartSubFragment {

	WebView webView;
	String paypalUrl;

	@Override
	protected int getSection() {
		return CART_SUBSECTION_PAYMENT;
	}

	/**
	 * The URL is stored in the argument bundle under "paypalUrl" so it survives re-creation of the
	 * fragment; onCreateView reads it back with the same key.
	 */
	public static Fragment newInstance(Context context,String paypalUrl) {
		CartPaypalFragment f = new CartPaypalFragment();
		Bundle b = new Bundle();
		b.putString("paypalUrl", paypalUrl);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.cart_payment, null);
		
		Logger.logScreen(getActivity(), "Cart Payment Screen");
		
		paypalUrl = getArguments().getString("paypalUrl");
		webView = (WebView) root.findViewById(R.id.cart_payment_webview);
		// JavaScript is turned on so loaded pages can run, including confirm() calls that the
		// WebChromeClient below turns into native dialogs.
		webView.getSettings().setJavaScriptEnabled(true);

		WebChromeClient client = new WebChromeClient() {
			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					final JsResult result) {
				// Returning true means the page's confirm() waits for this JsResult. Each dialog
				// button, and dismissing the dialog, must call confirm() or cancel(), or the page
				// never gets an answer.
				new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog,final  int which) {
                        result.confirm();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog,final  int which) {
                        result.cancel();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        result.cancel();
                    }
                }).create().show();
				Log.d("Cart", "JsResult :"+result);
				return true;
			}

		};
		
		webView.setWebChromeClient(client);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d("webView", "onPageStarted url: " + url);
				// Every page start opens the loading dialog and onPageFinished closes it, so the
				// dialog covers each page the WebView loads.
				showLoadingDialog();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.d("webView", "onReceivedError url: " + failingUrl);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d("webView", "onPageFinished url: " + url);
				closeLoadingDialog();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					String url) {
				Log.d("webView", "shouldOverrideUrlLoading url: " + url);

				// Check if is the PayPal return URL
				if (url.startsWith("https://app.shop.example/ShopWS/WCFService.svc/Get/PayPal/Params")){
					// For example, a query of ?token=EC-1&PayerID=ABC gives token "EC-1" and
					// PayerID "ABC". Only when both are present is the navigation consumed and the
					// invoice update started.
					String token = Uri.parse(url).getQueryParameter("token");
					String PayerID = Uri.parse(url).getQueryParameter("PayerID");

					if(token != null && PayerID != null) {
						updatePaypalInvoice(token,PayerID);
						return true;
					} else {
						// Without both parameters the WebView is hidden. The https URL cannot
						// match the scheme check below, so the method returns false and the
						// WebView still loads it out of sight.
						webView.setVisibility(View.INVISIBLE);
					}
				}

				// Check if is a torrenor scheme URL
				if (url.toLowerCase().startsWith("neodermapp://")) {
					// strip the "neodermapp://" prefix
					String target = url.substring(13);
					int section = TorrenorUtils.mapSectionCode(target);
					if (section != 0) {
						switch (section) {
						case 5550:
						case 5551:
						case 5552:
						case 5553:
						case 5554:
							((AbstractContentFragmentActivity) getActivity()).gotoSection(section,null);
							break;
						default:
							break;
						}
					}
					return true;
				}
				// All other URLs load normally inside this WebView.
				return false;
			}

		});

		webView.loadUrl(paypalUrl);
		
		return root;
	}
	
	/**
	 * In the shown flow this runs after the return redirect supplies token and payerID. On
	 * success, the response's invoice_reference_number becomes the reference checked next. On an
	 * error or network failure the dialog closes and an alert is shown, and the WebView stays as
	 * it was.
	 */
	public void updatePaypalInvoice(String token,final String payerID) {
		FWAPIService.PaypalUpdateToInvoice(this,
				new APIService.APICallback() {
					@Override
					public void onStart() {
						showLoadingDialog();
					}

					@Override
					public void onSuccess(String raw, Object result, String extra) {
						closeLoadingDialog();
						
						PaypalUpdateToInvoiceResponse mPaypalUpdateToInvoiceResponse = (PaypalUpdateToInvoiceResponse) result;
						checkPaypayInvoice(mPaypalUpdateToInvoiceResponse.invoice_reference_number);
					}

					@Override
					public void onErrorReturned(int category,String details) {
						closeLoadingDialog();
						alert(details);
					}

					@Override
					public void onNetworkError() {
						closeLoadingDialog();
						alert(getString(R.string.network_error));
					}

				}, token, payerID);
	}
	
	
	/**
	 * Only a paypal_tx_status of exactly "OK" counts as success. Any other status shows a plain
	 * "Failed" alert and keeps this screen. On success, the same reference goes to the thank-you
	 * fragment chosen by LoginManager.isStaff, which replaces this one through the parent
	 * fragment.
	 */
	public void checkPaypayInvoice(final String paypalReference) {
		FWAPIService.CheckInvoicePaypalStatus(this,
				new APIService.APICallback() {
					@Override
					public void onStart() {
						showLoadingDialog();
					}

					@Override
					public void onSuccess(String raw, Object result, String extra) {
						closeLoadingDialog();
						
						CheckInvoicePaypalStatusResponse mCheckInvoicePaypalStatusResponse = (CheckInvoicePaypalStatusResponse) result;
						if (mCheckInvoicePaypalStatusResponse.paypal_tx_status.equals("OK")) {
							Logger.logEvent(getActivity(), "Cart_customer", "Order_success", null);
							
							if (LoginManager.isStaff(getActivity())) {
								Fragment mCartStaffThankyouFragment = CartStaffThankyouFragment.newInstance(getActivity(), paypalReference);
								FragmentHelper.changeSubSection(getParentFragment(), mCartStaffThankyouFragment);
							} else {
								Fragment mCartThankyouFragment = CartThankyouFragment.newInstance(getActivity(), paypalReference);
								FragmentHelper.changeSubSection(getParentFragment(), mCartThankyouFragment);
							}
						} else {
							alert("Failed");
						}
					}

					@Override
					public void onErrorReturned(int category,String details) {
						closeLoadingDialog();
						alert(details);
					}

					@Override
					public void onNetworkError() {
						closeLoadingDialog();
						alert(getString(R.string.network_error));
					}

				},paypalReference);
	}
}
