/*
 * Lists the cached promotion banners that are marked for display, one image per row, and decides
 * what a tap on a row does. A tap opens PromotionDetailFragment when the banner's isDisplayDetail
 * is "true", else an external URL, else an in-app section from mapSectionCode through the same
 * switch as PromotionDetailFragment's submit button. The adapter and its click handlers all work
 * on the filtered list built in onCreateView, so row positions and the 5573 lookup refer to that
 * list, not to every cached entry.
 */
package com.torrenor.hk.content.product;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.torrenor.hk.AbstractContentFragmentActivity;
import com.torrenor.hk.CacheManager;
import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.TorrenorUtils;
import com.torrenor.hk.R;
import com.torrenor.hk.object.jsonbean.mtel.Content;
import com.torrenor.hk.object.jsonbean.mtel.PackingObject;

import java.util.ArrayList;
import java.util.List;

public class PromotionMainPageFragment extends AbstractProductFragment {
    /**
     * No arguments are set, because onCreateView takes everything it shows from CacheManager.
     */
    public static Fragment newInstance(Context context) {
        return new PromotionMainPageFragment();
    }

    @Override
    protected int getSection() {
        // 5553 is also one of the codes the tap switch below sends to gotoSection.
        return 5553;
    }

    ListView promotionListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.promotion_mainpage_fragment, null);
        Logger.logScreen(getActivity(), "Promotion Home Screen");

        promotionListView = (ListView) root.findViewById(R.id.promotion_listview);
        ArrayList<Content> contentList = CacheManager.getContentList(getActivity(), "Promotion", "PromotionBannerImage");

        // drop the banners that are not meant to be shown
        for (int i = 0; i < contentList.size(); i++) {
            Content content = contentList.get(i);
            // Only the exact string "false" drops a banner; any other value keeps it.
            if (content.isDisplayBanner.equals("false")) {
                contentList.remove(i);
                // Stepping back makes the next pass test the entry that slid into slot i; for [A,
                // B, C] with B hidden, B is removed at i=1, i drops to 0 and then returns to 1,
                // where C is tested.
                i--;
            }
        }
        // The adapter receives the filtered list, so its count and positions skip the hidden
        // banners.
        promotionListView.setAdapter(new PromotionAdapter(getActivity(), contentList));

        return root;
    }

    /**
     * Rows come from contentList by position; getView never goes through getItem or getItemId.
     */
    public class PromotionAdapter extends BaseAdapter {
        LayoutInflater mInflater;
        private List<Content> contentList;
        private Context context;

        public PromotionAdapter(Context context, List<Content> contentList) {
            this.context = context;
            this.contentList = contentList;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return contentList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, so each row gets its own click listener bound
            // to that row's position.
            View view = mInflater.inflate(R.layout.promotion_list_item, null);

            ImageView banner = (ImageView) view.findViewById(R.id.promotion_list_banner);
            final Content content = contentList.get(position);
            // The banner image is the first mediaLib entry's url; with no media the row keeps the
            // layout's own image.
            if (content.mediaLib != null && content.mediaLib.size() > 0) {
                UrlImageViewHelper.setUrlDrawable(banner, content.mediaLib.get(0).url);
            }

            view.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Logger.logEvent(getActivity(), "Promotion", "Click_banner", null);
                    // Detail comes first, then an external URL, then an in-app page. Here the URL
                    // test is only for null, so an empty URL is still passed to toExternalWeb.
                    if (content.isDisplayDetail.equals("true")) {
                        Fragment mPromotionDetailFragment = PromotionDetailFragment.newInstance(context, contentList.get(position));
                        FragmentHelper.startChildFragment(getActivity(), mPromotionDetailFragment);
                    } else if (content.toExternalURL != null) {
                        TorrenorUtils.toExternalWeb(getActivity(), content.toExternalURL);
                    } else if (content.toAppPage != null) {
                        int section = TorrenorUtils.mapSectionCode(content.toAppPage);
                        switch (section) {
                            case 5550:
                            case 5551:
                            case 5552:
                            case 5553:
                            case 5572:
                            case 5574:
                            case 5575:
                            case 5576:
                                ((AbstractContentFragmentActivity) getActivity()).gotoSection(section, null);
                                break;
                            case 5554:
                                ((AbstractContentFragmentActivity) getActivity()).gotoSection(section, null);
                                break;

                            case 5567:
                            case 5568:
                                PackingObject packing = TorrenorUtils.findPacking(getActivity(), content.mappingProductId, content.mappingPackageId);
                                if (packing != null) {
                                    ((AbstractContentFragmentActivity) getActivity()).gotoSection(section, packing);
                                } else {
                                    alert(getString(R.string.product_not_exists));
                                }
                                break;
                            case 5573:
                                Fragment mPromotionDetailFragment;
                                Boolean promotion_banner_exist = false;
                                int mappingReferencePosition = 0;
                                // The referenced id is looked up in the filtered list, so a target
                                // whose isDisplayBanner is "false" is not found and the user goes
                                // to section 5550; if several entries match, the last one wins.
                                for (int i = 0; i < contentList.size(); i++) {
                                    Content PromotionContent = contentList.get(i);
                                    if (contentList.get(position).mappingReferenceId.equals(PromotionContent.id)) {
                                        promotion_banner_exist = true;
                                        mappingReferencePosition = i;
                                    }
                                }
                                if (promotion_banner_exist) {
                                    mPromotionDetailFragment = PromotionDetailFragment.newInstance(context, contentList.get(mappingReferencePosition));
                                    FragmentHelper.startChildFragment(getActivity(), mPromotionDetailFragment);
                                } else {
                                    ((AbstractContentFragmentActivity) getActivity()).gotoSection(5550, null);
                                }
                                break;
                        }
                    }
                }
            });
            return view;
        }
    }

}
