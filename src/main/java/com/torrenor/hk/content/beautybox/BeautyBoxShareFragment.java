/*
 * Shows a paged grid of Beauty Box shared posts with a total-count label, and lets the user add a
 * post, open a post's full page or share it to Facebook. onCreateView sets up the grid and starts
 * two requests: one for the count and one for the first page of posts. EndlessScrollListener asks
 * for the next page whenever the grid is scrolled to its end. It passes the last loaded post's id
 * as the cursor. feedList is shared with the adapter, and the two flags stop overlapping requests
 * and stop paging once a request returns an empty page.
 */
package com.torrenor.hk.content.beautybox;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.widget.LikeView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.TorrenorUtils;
import com.torrenor.hk.R;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.helper.http.APIService.APICallback;
import com.torrenor.hk.helper.http.FWAPIService;
import com.torrenor.hk.helper.utils.CalendarUtil;
import com.torrenor.hk.object.jsonbean.fw.BeautyBoxWOMFeed;
import com.torrenor.hk.object.jsonbean.fw.BeautyBoxWOMFeedResponse;
import com.pkmmte.view.CircularImageView;
import com.sromku.simple.fb.Permission.Type;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.util.ArrayList;
import java.util.List;

public class BeautyBoxShareFragment extends AbstractBeautyBoxSubFragment implements
		OnClickListener {

	TextView shareNum;
	TextView addShare;
	GridView gridView;

	/**
	 * The same list object is handed to BBCommentAdapter, so appending here and calling
	 * notifyDataSetChanged is how new pages reach the grid.
	 */
	List<BeautyBoxWOMFeed> feedList;
	BBCommentAdapter mBBCommentAdapter;

	/**
	 * Set in the feed request's onStart and cleared in each of its finishing callbacks; while it
	 * is true, getBeautyBoxShare does nothing.
	 */
	boolean mIsLoading;
	/**
	 * Starts true and is only turned off when a page comes back with no posts; nothing in this
	 * fragment sets it back to true.
	 */
	boolean haveMoreToLoad;

	public BeautyBoxShareFragment() {
	}

	/**
	 * The arguments bundle is empty; the context parameter is not stored.
	 */
	public static Fragment newInstance(Context context) {
		BeautyBoxShareFragment f = new BeautyBoxShareFragment();
		Bundle b = new Bundle();
		f.setArguments(b);
		return f;
	}

	@Override
	protected int getSection() {
		return AbstractBeautyBoxSubFragment.SUB_MODE_SHARE;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.beautybox_share, null);
		Logger.logScreen(getActivity(), "BB WOM Screen");
		shareNum = (TextView) root.findViewById(R.id.bb_share_num);
		addShare = (TextView) root.findViewById(R.id.bb_share_addcomment);
		gridView = (GridView) root.findViewById(R.id.bb_share_gridview);
		addShare.setOnClickListener(this);

		// The list and adapter are rebuilt and both flags reset each time the view is created,
		// before the first fetch runs.
		feedList = new ArrayList<BeautyBoxWOMFeed>();
		mBBCommentAdapter = new BBCommentAdapter(feedList);
		gridView.setAdapter(mBBCommentAdapter);
		gridView.setOnScrollListener(new EndlessScrollListener());
		mIsLoading = false;
		haveMoreToLoad = true;
		getBeautyBoxWOMFeedCount();
		// An empty cursor requests the first page; later pages pass the last loaded WOM_feed_id.
		getBeautyBoxShare("");

		LinearLayout toLeft = (LinearLayout)root.findViewById(R.id.beautybox_share_toleft);
		LinearLayout toRight = (LinearLayout)root.findViewById(R.id.beautybox_share_toright);
		toLeft.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((BeautyBoxMainPageFragment)getParentFragment()).changeSubSection(AbstractBeautyBoxSubFragment.SUB_MODE_ABOUT);
			}
		});
		toRight.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((BeautyBoxMainPageFragment)getParentFragment()).changeSubSection(AbstractBeautyBoxSubFragment.SUB_MODE_HERO_PRODUCT);
			}
		});
		return root;
	}

	/**
	 * Fills the count label from the response object, which is cast to String. Network and server
	 * errors are ignored, so the label keeps whatever text the layout gives it.
	 */
	private void getBeautyBoxWOMFeedCount() {
		FWAPIService.GetBeautyBoxWOMFeedCount(this,
				new APICallback() {
					@Override
					public void onStart() {
					}
					@Override
                    public void onNetworkError() {
					}
					@Override
                    public void onErrorReturned(int errorCode, String errorMessage) {
					}
					@Override
                    public void onSuccess(String rawResponseString,
                            Object responseObject, final String dataJson) {
						final String numCount = (String) responseObject;
						shareNum.setText(numCount);
					}
				});
	}

	/**
	 * Fetches one page of posts after the given id and appends it to feedList. Each finishing
	 * callback closes the loading dialog and clears mIsLoading before doing anything else.
	 */
	private void getBeautyBoxShare(String last_WOM_feed_id) {
		if (!mIsLoading) {
			Log("getBeautyBoxShare");
			FWAPIService.GetBeautyBoxWOMFeeds(this,
					new APICallback() {
						@Override
						public void onStart() {
							mIsLoading = true;
							showLoadingDialog();
						}
						@Override
                        public void onNetworkError() {
							closeLoadingDialog();
							mIsLoading = false;
							alert(getString(R.string.network_error));
						}
						@Override
                        public void onErrorReturned(int errorCode, String errorMessage) {
							closeLoadingDialog();
							mIsLoading = false;
							alert(errorMessage);
						}
						@Override
                        public void onSuccess(String rawResponseString,
                                Object responseObject, final String dataJson) {
							closeLoadingDialog();
							mIsLoading = false;
							BeautyBoxWOMFeedResponse response = (BeautyBoxWOMFeedResponse) responseObject;
							feedList.addAll(response.feed_list);
							mBBCommentAdapter.notifyDataSetChanged();
							// An empty page ends paging, so the scroll listener stops asking for
							// more even when the grid is at its bottom.
							if (response.feed_list.size() == 0)
								haveMoreToLoad = false;
						}
					}, last_WOM_feed_id);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bb_share_addcomment:
			// Switching to the add-post section needs an app login; otherwise only an alert is
			// shown.
			if (LoginManager.isLoggedIn(getActivity())) {
				((BeautyBoxMainPageFragment) getParentFragment())
						.changeSubSection(AbstractBeautyBoxSubFragment.SUB_MODE_ADD_SHARE);
			} else {
				alert(getString(R.string.require_login));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a feed post from the title, description and link, then publishes it through
	 * SimpleFacebook. A successful post only logs the returned post id.
	 */
	private void shareToFacebook(final String linkToShare, final String titleToShare, final String contentToShare){
		OnPublishListener onPublishListener = new OnPublishListener() {
			@Override
			public void onComplete(String postId) {
				Log.d("SimpleFacebook", "Published successfully. The new post id = " + postId);
			}
		};
		Feed feed = new Feed.Builder()
		.setName(titleToShare)
		.setDescription(contentToShare)
		.setLink(linkToShare)
		.build();

		Log.d("SimpleFacebook", "titleToShare: " + titleToShare + " contentToShare: " + contentToShare + " linkToShare:" + linkToShare);
		
		SimpleFacebook.getInstance().publish(feed, true, onPublishListener);
	}
	
	/**
	 * Logs the share event first, then shares at once if SimpleFacebook reports a login. Otherwise
	 * it logs in, fetches the profile, and shares only once the profile arrives. Refused
	 * permissions, exceptions and login failures are only logged, and no post is made.
	 */
	private void onClickFacebookShare(final String linkToShare, final String titleToShare, final String contentToShare){

		Logger.logEvent(getActivity(),"BB","Social_WOM_share",null);
		
		if (SimpleFacebook.getInstance().isLogin()) {
			shareToFacebook(linkToShare, titleToShare, contentToShare);
		} else {
			OnLoginListener onLoginListener = new OnLoginListener() {

				@Override
				public void onLogin() {
					Log.d("SimpleFacebook", "Logged in");
					
					OnProfileListener onProfileListener = new OnProfileListener() {
						@Override
						public void onComplete(Profile profile) {
							Log.i("SimpleFacebook", "On MyComplete GetProfile");
							shareToFacebook(linkToShare, titleToShare, contentToShare);
						}
					};

					SimpleFacebook.getInstance().getProfile(onProfileListener);
					
				}

				@Override
				public void onNotAcceptingPermissions(Type type) {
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

	/**
	 * getCount reads the shared feedList, while getItem always gives null and getItemId always
	 * gives 0; the rows read mList directly by position.
	 */
	private class BBCommentAdapter extends BaseAdapter {

		List<BeautyBoxWOMFeed> mList;
		LayoutInflater inflater;

		public BBCommentAdapter(List<BeautyBoxWOMFeed> list) {
			inflater = LayoutInflater.from(getActivity());
			mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
	        class ViewHolder {
	    		CircularImageView profilePic;
	    		TextView name;
	    		ImageView image;
	    		TextView content;
	    		TextView date;
	    		LikeView like;
	    		TextView readall;
	    		TextView share;
                View likeCover;
	    	}
			final ViewHolder viewHolder;
			// A recycled view without a tag has no holder, so it is inflated again rather than
			// cast.
			if (convertView == null
					|| (convertView != null && convertView.getTag() == null)) {
				convertView = inflater.inflate(R.layout.beautybox_share_item,
						null);
				viewHolder = new ViewHolder();

				viewHolder.profilePic = (CircularImageView) convertView
						.findViewById(R.id.beautybox_share_item_profile);
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.beautybox_share_item_name);

				viewHolder.image = (ImageView) convertView
						.findViewById(R.id.beautybox_share_item_image);
				viewHolder.content = (TextView) convertView
						.findViewById(R.id.beautybox_share_item_text);
				viewHolder.date = (TextView) convertView
						.findViewById(R.id.beautybox_share_item_date);

				viewHolder.like = (LikeView) convertView
						.findViewById(R.id.beautybox_share_item_like);
				viewHolder.readall = (TextView) convertView
						.findViewById(R.id.beautybox_share_item_readall);
				viewHolder.share = (TextView) convertView
						.findViewById(R.id.beautybox_share_item_share);
                viewHolder.likeCover = convertView.findViewById(R.id.beautybox_share_item_like_cover);

				convertView.setTag(viewHolder);
			} else
				viewHolder = (ViewHolder) convertView.getTag();

			// Views are recycled, so every listener and value below is set again on each bind, so
			// a row never keeps the previous post's data.
			final BeautyBoxWOMFeed feed = mList.get(position);
			viewHolder.like.setLikeViewStyle(LikeView.Style.BUTTON);
			viewHolder.like.setObjectId(feed.Url);
            // Logs a like event for each touch on the cover and returns false, so this listener
            // never consumes the touch.
            viewHolder.likeCover.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Logger.logEvent(getActivity(), "BB", "Social_WOM_like",null);
                    return false;
                }
            });

			UrlImageViewHelper.setUrlDrawable(viewHolder.profilePic,
					feed.Avatar);
			viewHolder.name.setText(feed.Nickname);
			UrlImageViewHelper.setUrlDrawable(viewHolder.image,
					feed.CoverPhoto);
			viewHolder.name.setText(feed.Nickname);

			viewHolder.content.setText(feed.Body);
			viewHolder.date.setText(CalendarUtil
					.formatStringDate(feed.PublishDate));

			viewHolder.share.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A post with no Url is shared as a fixed shop link with an empty title and
					// the default share message instead of the post's own text.
					if(feed.Url == null || feed.Url.equals("")){
						if(isFaceBookInstalled()){
							onClickFacebookShare("http://shop.example/BeautyBox", "", getString(R.string.bb_share_fbmessage));
						} else{
							alert(getString(R.string.no_facebook_installed));
						}
					} else {
						if(isFaceBookInstalled()){
							onClickFacebookShare(feed.Url, feed.Nickname, feed.Body);
						} else {
							alert(getString(R.string.no_facebook_installed));
						}
					}
				}
			});
			viewHolder.readall.setText(Html
					.fromHtml(getString(R.string.bb_share_readall)));
			
			// Visibility is set in both branches so a recycled row never shows a read-all link
			// left over from a post that had a Url.
			if(feed.Url!=null && !feed.Url.isEmpty()){
				viewHolder.readall.setVisibility(View.VISIBLE);
				viewHolder.readall.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						TorrenorUtils.toExternalWeb(getActivity(), feed.Url);
					}

				});
			} else {
				viewHolder.readall.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	/**
	 * onScroll is called repeatedly while the grid moves, so the mIsLoading check in
	 * getBeautyBoxShare is what keeps it from sending duplicate requests.
	 */
	public class EndlessScrollListener implements OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// For example, firstVisibleItem 10 with 6 visible and 16 in total gives 16, which
			// reaches the total, so the next page is requested.
			int lastItem = firstVisibleItem + visibleItemCount;
			if (lastItem >= totalItemCount) {
				Log("list bottom");
				// check if we have more
				if (haveMoreToLoad && feedList.size() > 0) {
					getBeautyBoxShare(feedList.get(feedList.size() - 1).WOM_feed_id);
				}
			}
		}
	}
}
