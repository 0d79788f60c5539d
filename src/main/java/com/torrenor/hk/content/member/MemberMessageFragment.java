/*
 * Shows the signed-in member's inbox of news messages and reloads it from the server each time the
 * screen resumes or is shown again. getMessageList passes the current token and login id to
 * MtelAPIService.GetNews, with a loading dialog shown on start and closed on every outcome. On
 * success the returned list is wrapped in a new MessageAdapter. That adapter both draws the rows
 * and, as the list's click listener, opens a details fragment for the tapped message.
 */
package com.torrenor.hk.content.member;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.R;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.helper.http.MtelAPIService;
import com.torrenor.hk.object.jsonbean.fw.AppAuth;
import com.torrenor.hk.object.jsonbean.mtel.NewsObject;

import java.util.List;

public class MemberMessageFragment extends AbstractMemberFragment {
	ListView messageListView;
	public static Fragment newInstance(Context context) {
		return new MemberMessageFragment();
	}

	@Override
	protected int getSection() {
		return 5563; 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means layout parameters on the layout's root element are
		// not resolved against the container.
		ViewGroup root = (ViewGroup)inflater.inflate(R.layout.member_message, null);
		Logger.logScreen(getActivity(), "Inbox Home Screen");
		messageListView = (ListView) root.findViewById(R.id.member_message_listview);
		

		return root;
	}
	/**
	 * Show and hide transactions do not call onResume, so this is the second trigger that
	 * refreshes the list when the fragment becomes visible again.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
	  super.onHiddenChanged(hidden);
	  if (!hidden) {
	  	getMessageList();
	  }
	}
	@Override
	public void onResume() {
		super.onResume(); 
		// The list is fetched again on every resume, not only the first time, so read states from
		// the details screen can show up here.
		getMessageList();
	}
	private void getMessageList(){
		// Assumes a member is signed in, since both the token and the member info are dereferenced
		// directly when building the request.
		AppAuth mToken = LoginManager.getValidToken(getActivity());
		MtelAPIService.GetNews(this, new MtelAPIService.MtelAPICallback() {

			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onNetworkError() {
				closeLoadingDialog();
				alert(getString(R.string.network_error));

			}

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(String rawResponseString, Object responseObject, String objectJsonString, String serverTime) {
				closeLoadingDialog();
				List<NewsObject> list = (List<NewsObject>)responseObject;
				// A new adapter replaces the previous one on each success, so the list always
				// mirrors the latest response rather than merging with old rows.
				MessageAdapter adapter = new MessageAdapter(list);
				messageListView.setAdapter(adapter);
				messageListView.setOnItemClickListener(adapter);
			}

			@Override
			public void onErrorReturned(int errorCode, String errorMessage, String serverTime) {
				closeLoadingDialog();
				alert(errorMessage);
			}
		}, mToken.token, LoginManager.getMemberInfo(getActivity()).login_id);
		
	}
	private class MessageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{

		LayoutInflater inflater;
		List<NewsObject> mNewsObjectList;
		public MessageAdapter(List<NewsObject> list) {
			inflater = LayoutInflater.from(getActivity());
			mNewsObjectList = list;
		}
		

		@Override
		public int getCount() {
			return mNewsObjectList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * A fresh row is inflated on every call and convertview is never used, so no state carries
		 * over from an earlier row.
		 */
		@Override
		public View getView(int position, View convertview, ViewGroup parent) {
			View layout = inflater.inflate(R.layout.member_message_item, null);
			NewsObject data = mNewsObjectList.get(position);
			TextView title = (TextView) layout.findViewById(R.id.member_message_title);
			TextView preview = (TextView) layout.findViewById(R.id.member_message_prview);
			TextView time = (TextView) layout.findViewById(R.id.member_message_time);
			title.setText(data.title);
			preview.setText(data.plainContent);
			time.setText(data.modifiedAt);
			
			// Unread messages get bold title, preview and time. Read rows keep the layout's
			// default typeface, which is enough because rows are never reused.
			if (!data.isRead) {
				title.setTypeface(null, Typeface.BOLD);
				preview.setTypeface(null, Typeface.BOLD);
				time.setTypeface(null, Typeface.BOLD);
			}
			return layout;
		}


		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Logger.logEvent(getActivity(), "Inbox", "Click_content_inbox", null);
			// The tapped message is taken from the same list the adapter draws, so the position
			// maps straight to the right NewsObject.
			Fragment mMemberMessageDetailsFragment = MemberMessageDetailsFragment.newInstance(getActivity(),mNewsObjectList.get(position));
			FragmentHelper.startChildFragment(getActivity(),
					mMemberMessageDetailsFragment);
			
		}

	}

}
