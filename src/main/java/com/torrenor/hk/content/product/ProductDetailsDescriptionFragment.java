/*
 * Shows the description tab for one product packing, which arrives with a hero flag in the
 * fragment arguments. onCreateView reads both values, binds the views, styles them by the flag
 * through setViewStyle, fills price, function and text sections through setupDescription, and
 * lists the product's packings in a volume spinner whose choice is passed to the parent
 * ProductDetailsFragment. Wishlist add and remove calls each end by re-querying the wishlist, so
 * the favourite mark follows the server's list. A share dialog offers email, Facebook and a
 * messaging package, and a finished Facebook publish may open a linked packing's detail screen
 * through checkIfHaveBBExcitement.
 */
package com.torrenor.hk.content.product;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.TorrenorUtils;
import com.torrenor.hk.R;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.helper.http.FWAPIService;
import com.torrenor.hk.helper.view.MTELChoiceSpinner;
import com.torrenor.hk.helper.view.PointTextViewLayout;
import com.torrenor.hk.object.jsonbean.fw.ProductPackingId;
import com.torrenor.hk.object.jsonbean.mtel.PackingObject;
import com.torrenor.hk.object.jsonbean.mtel.ProductObject;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance serves one packing, and its listeners read the fields set in onCreateView, so
 * those fields must be set before any click or callback arrives.
 */
public class ProductDetailsDescriptionFragment extends AbstractProductSubFragment {

    /**
     * Read from the arguments in onCreateView. It picks the hero or regular colours and drawables,
     * and the "Hero" or "Product" category of every logged event.
     */
    boolean isHeroProduct;

    /**
     * The packing on screen. Share text, logged brand ids, the guide-link check and the comment
     * screen all read it.
     */
    PackingObject mProductPackingObject;

    ProductDetailsDescriptionFunction descriptionFunction;

    LinearLayout volumeSpinnerBackground;
    TextView priceTV;

    ImageView readGuide;

    PointTextViewLayout descPoint;
    PointTextViewLayout singfunPoint;
    PointTextViewLayout guidePoint;
    PointTextViewLayout skinPoint;
    PointTextViewLayout remarksPoint;

    /**
     * Shows the product and a favourite toggle. Its share and favourite taps come back through the
     * callback set in setupDescription.
     */
    ProductDetailsDescriptionView descriptionView;

    LinearLayout descriptionGoRight;
    ScrollView descriptionContent;

    /**
     * Its positions line up with the product's packing list, so position n is packing n.
     */
    MTELChoiceSpinner volumeSpinner;

    /**
     * The argument keys "isHeroProduct" and "PackingObject" must match the keys onCreateView reads
     * back.
     */
    public static Fragment newInstance(Context context, boolean isHeroProduct, PackingObject packingObjet) {
        ProductDetailsDescriptionFragment f = new ProductDetailsDescriptionFragment();

        Bundle b = new Bundle();
        b.putBoolean("isHeroProduct", isHeroProduct);
        b.putSerializable("PackingObject", packingObjet);

        f.setArguments(b);

        return f;
    }

    @Override
    protected int getSection() {
        return SUB_MODE_DESCRIPTION;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated with no parent, so it takes no layout parameters from the
        // container.
        ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.product_details_description, null);

        isHeroProduct = getArguments().getBoolean("isHeroProduct");

        if (isHeroProduct) {
            Logger.logScreen(getActivity(), "Hero About Screen");
        } else {
            Logger.logScreen(getActivity(), "Product About Screen");
        }

        // Read from arguments rather than passed in a constructor, which lets the values be found
        // again whenever onCreateView runs.
        mProductPackingObject = (PackingObject) getArguments().getSerializable("PackingObject");

        descriptionGoRight = (LinearLayout) root.findViewById(R.id.product_details_description_right);
        descriptionContent = (ScrollView) root.findViewById(R.id.product_details_description);

        volumeSpinner = (MTELChoiceSpinner) root.findViewById(R.id.product_details_description_volume);
        priceTV = (TextView) root.findViewById(R.id.product_details_description_price);

        descriptionFunction = (ProductDetailsDescriptionFunction) root.findViewById(R.id.product_details_description_function);

        descPoint = (PointTextViewLayout) root.findViewById(R.id.product_details_description_descpoint);
        singfunPoint = (PointTextViewLayout) root.findViewById(R.id.product_details_description_singfunpoint);
        guidePoint = (PointTextViewLayout) root.findViewById(R.id.product_details_description_guidepoint);
        skinPoint = (PointTextViewLayout) root.findViewById(R.id.product_details_description_skinpoint);
        remarksPoint = (PointTextViewLayout) root.findViewById(R.id.product_details_description_remarkspoint);

        readGuide = (ImageView) root.findViewById(R.id.product_details_description_readguide);

        descriptionView = (ProductDetailsDescriptionView) root.findViewById(R.id.product_details_description_descriptionview);

        volumeSpinnerBackground = (LinearLayout) root.findViewById(R.id.product_details_description_volume_background);

        // Runs before setupDescription, so descriptionFunction and descriptionView get their hero
        // flag before they receive any data.
        setViewStyle(root);

        setupDescription(mProductPackingObject);

        ArrayList<String> unitList = new ArrayList<>();

        // The packing holds only a product id, so the full product is looked up to list every
        // packing size for the spinner.
        final ProductObject product = TorrenorUtils.findProduct(getActivity(), mProductPackingObject.product_id);

        final List<PackingObject> objList = product.product_packings;

        int currentIndex = 0;

        // Builds the unit labels in list order and remembers where the current packing sits. With
        // packings A, B, C and current B, currentIndex ends at 1. If no packing_id matches, it
        // stays 0 and the first unit is selected.
        for (int i = 0; i < objList.size(); i++) {
            unitList.add(objList.get(i).unit);
            if (objList.get(i).packing_id.equals(mProductPackingObject.packing_id)) {
                currentIndex = i;
            }
        }

        volumeSpinner.setContentList(unitList);
        volumeSpinner.setSelected(currentIndex);
        volumeSpinner.setMTELSpinnerSelectedListener(new MTELChoiceSpinner.MTELSpinnerSelcetedListener() {
            @Override
            public void selceted(MTELChoiceSpinner spinner, int position) {
                // Works because objList and unitList share one order. The parent fragment must be
                // a ProductDetailsFragment, since it is cast to one to switch the packing.
                PackingObject productPackingObject = objList.get(position);
                ((ProductDetailsFragment)getParentFragment()).changeCurrentPacking(productPackingObject);

            }
        });

        return root;
    }

    private void setViewStyle(View root) {

        // Both branches set the same views, hero ones with the bestselling colour and drawables
        // and regular ones with the product colours. A view added to one branch must go in the
        // other too, or it keeps its layout default in that mode.
        if (isHeroProduct) {
            descriptionFunction.setIsHeroProduct(true);
            descriptionView.setIsHeroProduct(true);

            priceTV.setTextColor(getResources().getColor(R.color.bestselling_7fb4a6));
            priceTV.setBackgroundResource(R.drawable.border_bestselling);

            descPoint.setResource(R.drawable.bestselling_dot_off, getResources().getColor(R.color.bestselling_7fb4a6));
            singfunPoint.setResource(R.drawable.bestselling_dot_off, getResources().getColor(R.color.bestselling_7fb4a6));
            guidePoint.setResource(R.drawable.bestselling_dot_off, getResources().getColor(R.color.bestselling_7fb4a6));
            skinPoint.setResource(R.drawable.bestselling_dot_off, getResources().getColor(R.color.bestselling_7fb4a6));
            remarksPoint.setResource(R.drawable.bestselling_dot_off, getResources().getColor(R.color.bestselling_7fb4a6));

            readGuide.setImageResource(R.drawable.bestselling_btn_userguide);

            volumeSpinnerBackground.setBackgroundColor(getResources().getColor(R.color.bestselling_7fb4a6));

        } else {
            descriptionFunction.setIsHeroProduct(false);
            descriptionView.setIsHeroProduct(false);

            priceTV.setTextColor(getResources().getColor(R.color.product_717071));
            priceTV.setBackgroundResource(R.drawable.border_9e9e9f);

            descPoint.setResource(R.drawable.product_dot_off, getResources().getColor(R.color.product_a88765));
            singfunPoint.setResource(R.drawable.product_dot_off, getResources().getColor(R.color.product_a88765));
            guidePoint.setResource(R.drawable.product_dot_off, getResources().getColor(R.color.product_a88765));
            skinPoint.setResource(R.drawable.product_dot_off, getResources().getColor(R.color.product_a88765));
            remarksPoint.setResource(R.drawable.product_dot_off, getResources().getColor(R.color.product_a88765));

            readGuide.setImageResource(R.drawable.product_btn_userguide);

            volumeSpinnerBackground.setBackgroundColor(getResources().getColor(R.color.text_9e9e9f));

        }
    }

    /**
     * At its only call currentObject is mProductPackingObject, so the guide check and the guide
     * fragment refer to the same packing.
     */
    private void setupDescription(final PackingObject currentObject) {

        // The favourite state is fetched only for a logged-in user. Otherwise descriptionView
        // keeps whatever favourite state it starts with.
        if (LoginManager.isLoggedIn(getActivity())) {
            getWishList(currentObject.product_id, currentObject.packing_id);
        }

        // The guide button shows only when the packing has a user-guide link. A tap logs the event
        // and opens ProductDetailsGuideFragment for this packing.
        if (mProductPackingObject.product_userguide_link != null) {
            readGuide.setVisibility(View.VISIBLE);
            readGuide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (isHeroProduct) {
                        Logger.logEvent(getActivity(), "Hero", "Click_content_instruction", mProductPackingObject.product_brand_id);
                    } else {
                        Logger.logEvent(getActivity(), "Product", "Click_content_instruction", mProductPackingObject.product_brand_id);
                    }

                    Fragment mHeroProductDetailsGuideFragment = ProductDetailsGuideFragment.newInstance(getActivity(), isHeroProduct, currentObject);
                    FragmentHelper.startChildFragment(getActivity(), mHeroProductDetailsGuideFragment);
                }
            });
        } else {
            readGuide.setVisibility(View.GONE);
        }

        descriptionView.setProductDescCallback(new ProductDetailsDescriptionView.ProductDescCallback() {
            @Override
            public void onShare(PackingObject productPacking) {
                showShareDialog();
            }

            @Override
            public void onFav(PackingObject productPacking, boolean isSetFav) {

                // isSetFav picks the call. Only adding logs an event, and both paths end by
                // re-reading the wishlist to set the mark.
                if (isSetFav) {
                    addToWishList(productPacking.product_id, productPacking.packing_id);

                    if (isHeroProduct) {
                        Logger.logEvent(getActivity(), "Hero", "Add_wish", mProductPackingObject.product_brand_id);
                    } else {
                        Logger.logEvent(getActivity(), "Product", "Add_wish", mProductPackingObject.product_brand_id);
                    }
                } else {
                    removeFromWishList(productPacking.product_id, productPacking.packing_id);
                }
            }
        });

        descriptionView.setProduct(currentObject);

        if (currentObject.product_category_id != null) {
            // Category ids come as one comma-separated string, so "1,3" becomes {"1","3"}. When
            // the field is null, setFunctions is not called.
            descriptionFunction.setFunctions(currentObject.product_category_id.split(","));
        }

        // The price is the member regular price after a fixed prefix, so "120" shows as "HK$120".
        // A null value would show as "HK$null".
        priceTV.setText("HK$" + currentObject.amt_unit_member_regular_price);

        // Each text section is filled only when its field is non-null. A null field leaves that
        // section as the layout defines it.
        if (currentObject.effect != null) {
            descPoint.setPointText(true, getString(R.string.product_details_desc_desc), currentObject.effect, 5);
        }

        if (currentObject.ingredient != null) {
            singfunPoint.setPointText(false, getString(R.string.product_details_desc_singfun), currentObject.ingredient, 5);
        }


        if (currentObject.how_to_use != null) {
            guidePoint.setPointText(false, getString(R.string.product_details_desc_guide), currentObject.how_to_use, 5);
        }

        if (currentObject.tips != null) {
            skinPoint.setPointText(true, getString(R.string.product_details_desc_skin), currentObject.tips, 5);
        }

        if (currentObject.remark != null) {
            remarksPoint.setPointText(true, getString(R.string.product_details_desc_remarks), currentObject.remark, 5);
        }

        descriptionGoRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The comment screen opens through the parent fragment with startChildSubFragment,
                // while the guide opens through the activity with startChildFragment.
                Fragment mProductDetailsCommentFragment = ProductDetailsCommentFragment.newInstance(getActivity(), isHeroProduct, mProductPackingObject);
                FragmentHelper.startChildSubFragment(getParentFragment(), mProductDetailsCommentFragment);
            }
        });
    }

    /**
     * The ids are final so the callback can pass them to getWishList after the request finishes.
     */
    private void addToWishList(final String product_id, final String packing_id) {

        FWAPIService.AddProductToWishlist(this, new APIService.APICallback() {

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
            public void onErrorReturned(int errorCode, String errorMessage) {
                closeLoadingDialog();
                alert(errorMessage);
                // Even after an error the wishlist is read again, so the favourite mark, which the
                // user has already toggled, returns to the server's state.
                getWishList(product_id, packing_id);
            }

            @Override
            public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
                closeLoadingDialog();
                alert(getString(R.string.product_details_desc_added_to_fav));
                getWishList(product_id, packing_id);
            }
        }, product_id, packing_id);
    }

    /**
     * Sets descriptionView's favourite mark from the server wishlist. It is called at setup and
     * after each add or remove attempt, but not after a network error.
     */
    private void getWishList(final String product_id, final String packing_id) {
        Log.d("devlog", "bbb" + product_id + " " + packing_id);
        showLoadingDialog();
        FWAPIService.ListWishlistProducts(this, new APIService.APICallback() {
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
            public void onErrorReturned(int errorCode, String errorMessage) {
                closeLoadingDialog();
                alert(errorMessage);
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
                closeLoadingDialog();

                // The callback's responseObject is taken to be a list of ProductPackingId for this
                // request.
                List<ProductPackingId> wishList = (List<ProductPackingId>) responseObject;

                boolean isLiked = false;

                // A match needs both ids equal, and the loop stops at the first match. With
                // entries {p1,k2} and {p1,k3}, p1/k3 is liked and p1/k4 is not.
                for (ProductPackingId ppid :wishList) {
                    if (product_id.equals(ppid.product_id) && packing_id.equals(ppid.packing_id)) {
                        isLiked = true;
                        break;
                    }
                }
                descriptionView.setIsFav(isLiked);
            }
        });
    }

    /**
     * Mirrors addToWishList. Success shows no message and only re-reads the wishlist to clear the
     * mark.
     */
    private void removeFromWishList(final String product_id, final String packing_id) {

        FWAPIService.RemoveProductFromWishlist(this, new APIService.APICallback() {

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
            public void onErrorReturned(int errorCode, String errorMessage) {
                closeLoadingDialog();
                alert(errorMessage);
                getWishList(product_id, packing_id);
            }

            @Override
            public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
                closeLoadingDialog();
                // The mark is set from the refreshed list rather than assumed, so it shows what
                // the server now holds.
                getWishList(product_id, packing_id);
            }
        }, product_id, packing_id);
    }


    /**
     * The dialog's three buttons are email (positive), Facebook (neutral) and a messaging app
     * (negative). Each logs its own event under the hero or product category.
     */
    private void showShareDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getString(R.string.product_details_desc_shareto))
                .setPositiveButton(getActivity().getString(R.string.product_details_desc_shareto_email), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (isHeroProduct) {
                            Logger.logEvent(getActivity(), "Hero", "Social_email_share", mProductPackingObject.product_brand_id);
                        } else {
                            Logger.logEvent(getActivity(), "Product", "Social_email_share", mProductPackingObject.product_brand_id);
                        }

                        // ACTION_SENDTO with a mailto URI and an empty recipient means only apps
                        // that handle mailto are offered, and the user fills in the address.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));

                        // The mail body is brand id, English name, local name and web link, with a
                        // blank line between each.
                        String content = mProductPackingObject.product_brand_id +
                                "\n\n" + mProductPackingObject.product_packing_detail_name_en +
                                "\n\n" + mProductPackingObject.product_packing_detail_name +
                                "\n\n" + mProductPackingObject.getWebLink();

                        intent.putExtra(Intent.EXTRA_TEXT, content);
                        startActivity(Intent.createChooser(intent, "Email"));

                        dialog.dismiss();
                    }
                })
                .setNeutralButton(getActivity().getString(R.string.product_details_desc_shareto_facebook), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (isHeroProduct) {
                            Logger.logEvent(getActivity(), "Hero", "Social_FB_share", mProductPackingObject.product_brand_id);
                        } else {
                            Logger.logEvent(getActivity(), "Product", "Social_FB_share", mProductPackingObject.product_brand_id);
                        }

                        // The dialog closes before the installed check, so the alert or the login
                        // flow does not appear over it.
                        dialog.dismiss();

                        if (isFaceBookInstalled()) {
                            onClickFacebookShare();
                        } else {
                            alert(getString(R.string.no_facebook_installed));
                        }
                    }
                })
                .setNegativeButton(getActivity().getString(R.string.product_details_desc_shareto_whatsapp), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (isHeroProduct) {
                            Logger.logEvent(getActivity(), "Hero", "Social_wsapp_share", mProductPackingObject.product_brand_id);
                        } else {
                            Logger.logEvent(getActivity(), "Product", "Social_wsapp_share", mProductPackingObject.product_brand_id);
                        }

                        // setPackage limits the share to that one app package. The chooser then
                        // lists only that app's matching activities.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.setPackage("com.whatsapp");

                        // This text starts with the string resource used as the Facebook title,
                        // then brand id, local name and web link, with blank lines between them.
                        String content = getString(R.string.product_details_desc_shareto_facebook_msg) +
                                "\n\n" + mProductPackingObject.product_brand_id +
                                "\n\n" + mProductPackingObject.product_packing_detail_name +
                                "\n\n" + mProductPackingObject.getWebLink();

                        intent.putExtra(Intent.EXTRA_TEXT, content);
                        startActivity(Intent.createChooser(intent, "Share with"));

                        dialog.dismiss();
                    }
                });


        builder.create().show();
    }

    /**
     * Publishes a feed item whose name is the share message string, whose description is "brand -
     * name" and whose link is the packing's web link. Only a completed publish leads to
     * checkIfHaveBBExcitement.
     */
    private void shareToFacebook() {
        OnPublishListener onPublishListener = new OnPublishListener() {
            @Override
            public void onComplete(String postId) {
                Log.d("SimpleFacebook", "Published successfully. The new post id = " + postId);
                checkIfHaveBBExcitement();
            }
        };

        final String link = mProductPackingObject.getWebLink();
        final String title = getString(R.string.product_details_desc_shareto_facebook_msg);
        final String content = mProductPackingObject.product_brand_id +
                " - " + mProductPackingObject.product_packing_detail_name;

        Feed feed = new Feed.Builder()
                .setName(title)
                .setDescription(content)
                .setLink(link)
                .build();
        SimpleFacebook.getInstance().publish(feed, true, onPublishListener);
    }

    /**
     * Shares at once if a Facebook session exists. Otherwise it logs in, fetches the profile, and
     * publishes only when the profile call completes. Declined permissions, errors and failures
     * are only logged, so nothing is shared and the user sees no message.
     */
    private void onClickFacebookShare() {
        if (SimpleFacebook.getInstance().isLogin()) {
            shareToFacebook();
        } else {
            final OnLoginListener onLoginListener = new OnLoginListener() {
                @Override
                public void onLogin() {
                    Log.d("SimpleFacebook", "Logged in");

                    OnProfileListener onProfileListener = new OnProfileListener() {
                        @Override
                        public void onComplete(Profile profile) {
                            Log.i("SimpleFacebook", "On MyComplete GetProfile");
                            shareToFacebook();
                        }
                    };
                    SimpleFacebook.getInstance().getProfile(onProfileListener);
                }

                @Override
                public void onNotAcceptingPermissions(Permission.Type type) {
                    Log.d("SimpleFacebook", String.format("You didn't accept %s permissions", type.name()));
                }

                @Override
                public void onThinking() {
                    Log.d("SimpleFacebook", "onThinking");
                }

                @Override
                public void onException(Throwable throwable) {
                    throwable.printStackTrace();
                }

                @Override
                public void onFail(String reason) {
                    Log.d("SimpleFacebook", "onFail: " + reason);
                }
            };

            SimpleFacebook.getInstance().login(onLoginListener);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only forwards to the superclass and adds no handling of its own.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void checkIfHaveBBExcitement() {
        // Runs only after a successful Facebook publish, and only when the packing has a linked
        // bb_excitment_packing. The hero flag for the new screen comes from this packing's
        // is_product_hero being "Y", not from isHeroProduct. A missing is_product_hero is not "Y".
        if(mProductPackingObject.bb_excitment_packing != null){
            // The new screen opens through the activity with startChildFragment, like the guide
            // screen, rather than as a sub-screen of the parent fragment.
            Fragment mProductDetailsFragment = ProductDetailsFragment.newInstance(getActivity(), "Y".equals(mProductPackingObject.is_product_hero), mProductPackingObject.getBBExcitmentPacking());
            FragmentHelper.startChildFragment(getActivity(), mProductDetailsFragment);
        }
    }

    @Override
    public void onStop() {
        // After the superclass stop, descriptionView gets its own stop hook each time this
        // fragment stops.
        super.onStop();

        descriptionView.callWhenOnStop();
    }
}
