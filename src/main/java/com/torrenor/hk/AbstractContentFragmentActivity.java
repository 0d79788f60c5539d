/*
 * Base activity for content screens that share one container layout with a top bar, a bottom tab
 * bar and a right-side drawer. onCreate inflates that layout before initView looks up the shared
 * views, hides some of them and registers the activity as their click listener. onClick turns each
 * tap into a call to the subclass's gotoSection with a fixed integer id. While the stored member
 * info marks activation as required, most drawer items start LoginActivity instead. onStart
 * refreshes the drawer's profile area from login state and the cart badge from the saved cart.
 */
package com.torrenor.hk;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.torrenor.hk.content.cart.CartManager;
import com.torrenor.hk.content.cart.CartObject;
import com.torrenor.hk.content.login.LoginActivity;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.object.jsonbean.fw.MemberInfo;

import java.util.List;

/**
 * Each bar, drawer and profile view sends its clicks to this activity, so a subclass that
 * overrides onClick without calling super loses all of this routing.
 */
public abstract class AbstractContentFragmentActivity extends AbstractFragmentActivity implements View.OnClickListener{

    protected RelativeLayout topBar;
    protected LinearLayout bottomBar;
    protected ImageView btnMenu,btnCart;
    protected TextView cartCount;
    protected RelativeLayout countLayout;
    protected DrawerLayout drawer;
	protected ScrollView right_drawer_scroll;
	protected LinearLayout navRightList;
	String landing_externalURL;
	
	protected ImageView bottomTab1,bottomTab2,bottomTab3,bottomTab4,bottomTab5;
	protected ImageView rightDrawerTab1,rightDrawerTab2,rightDrawerTab3,rightDrawerTab4,rightDrawerTab5
						,rightDrawerTab6,rightDrawerTab7,rightDrawerTab8,rightDrawerTab9;
	protected ImageView profilePic,profileEdit,profileFrame;
	protected TextView profileName;
	
	Boolean isRedirecToWebFragment = false;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initView, whose findViewById lookups resolve against this layout; run
        // earlier, they would return null and the setVisibility calls would throw
        // NullPointerException.
        setContentView(R.layout.activity_container);
        initView();
    }
    
    /**
     * A subclass overriding this must still call super, or the fields stay null and the updates in
     * onStart fail.
     */
    protected void initView()
    {
    	topBar = (RelativeLayout)findViewById(R.id.top_item);
    	bottomBar = (LinearLayout)findViewById(R.id.bottombar);
    	btnMenu = (ImageView)findViewById(R.id.btnMenu);
    	btnCart = (ImageView)findViewById(R.id.btnCart);
    	cartCount = (TextView)findViewById(R.id.txtCount);
    	drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    	right_drawer_scroll = (ScrollView)findViewById(R.id.right_drawer_scroll);
		navRightList = (LinearLayout)findViewById(R.id.right_drawer);
		
		bottomTab1 = (ImageView)findViewById(R.id.bottombar_tab1);
		bottomTab2 = (ImageView)findViewById(R.id.bottombar_tab2);
		bottomTab3 = (ImageView)findViewById(R.id.bottombar_tab3);
		bottomTab4 = (ImageView)findViewById(R.id.bottombar_tab4);
		bottomTab5 = (ImageView)findViewById(R.id.bottombar_tab5);

		rightDrawerTab1 = (ImageView)findViewById(R.id.right_drawer_1);
		rightDrawerTab2 = (ImageView)findViewById(R.id.right_drawer_2);
		rightDrawerTab3 = (ImageView)findViewById(R.id.right_drawer_3);
		rightDrawerTab4 = (ImageView)findViewById(R.id.right_drawer_4);
		rightDrawerTab5 = (ImageView)findViewById(R.id.right_drawer_5);
		rightDrawerTab6 = (ImageView)findViewById(R.id.right_drawer_6);
		rightDrawerTab7 = (ImageView)findViewById(R.id.right_drawer_7);
		rightDrawerTab8 = (ImageView)findViewById(R.id.right_drawer_8);
		rightDrawerTab9 = (ImageView)findViewById(R.id.right_drawer_9);

		profileFrame = (ImageView)findViewById(R.id.right_drawer_profilepic_frame);
		profilePic = (ImageView)findViewById(R.id.right_drawer_profilepic);
		profileEdit = (ImageView)findViewById(R.id.right_drawer_profilepic_edit);
		profileName = (TextView)findViewById(R.id.right_drawer_profile_name);
	
		countLayout = (RelativeLayout)findViewById(R.id.countLayout);
		
		// Drawer tabs 8 and 9 and the profile frame stay visible; nothing in this class makes tabs
		// 1 to 7 visible again.
		rightDrawerTab1.setVisibility(View.GONE);
		rightDrawerTab2.setVisibility(View.GONE);
		rightDrawerTab3.setVisibility(View.GONE);
		rightDrawerTab4.setVisibility(View.GONE);
		rightDrawerTab5.setVisibility(View.GONE);
		rightDrawerTab6.setVisibility(View.GONE);
		rightDrawerTab7.setVisibility(View.GONE);
		// updateCartNum can later make countLayout visible when the cart has items, but btnCart is
		// never shown by this class.
		btnCart.setVisibility(View.GONE);
		countLayout.setVisibility(View.GONE);
		
		
		rightDrawerTab1.setOnClickListener(this);
		rightDrawerTab2.setOnClickListener(this);
		rightDrawerTab3.setOnClickListener(this);
		rightDrawerTab4.setOnClickListener(this);
		rightDrawerTab5.setOnClickListener(this);
		rightDrawerTab6.setOnClickListener(this);
		rightDrawerTab7.setOnClickListener(this);
		rightDrawerTab8.setOnClickListener(this);
		rightDrawerTab9.setOnClickListener(this);
		profileFrame.setOnClickListener(this);
		
		bottomTab1.setOnClickListener(this);
		bottomTab2.setOnClickListener(this);
		bottomTab3.setOnClickListener(this);
		bottomTab4.setOnClickListener(this);
		bottomTab5.setOnClickListener(this);
		
		btnMenu.setOnClickListener(this);
		btnCart.setOnClickListener(this);
    }

    /**
     * Every click route in this class passes a fixed integer id and null as extraObject.
     */
    public abstract void gotoSection(int sectionId, Object extraObject);

    @Override
	public void onClick(View v) {
    	
    	// Recomputed from stored member info on every click; true only when is_activation_required
    	// is exactly "Y", and false when there is no member info or the flag is null.
    	boolean needActive = false;
    	
    	if(LoginManager.getMemberInfo(this) != null && LoginManager.getMemberInfo(this).is_activation_required != null
    			&& LoginManager.getMemberInfo(this).is_activation_required.equals("Y"))
    	{
    		needActive = true;
    	}
    	
    	switch(v.getId())
    	{
    	//Top 
    	case R.id.btnCart:
    		// Scrolling the drawer back to the top before closing it means it next opens at its
    		// first item; the cart route ignores needActive.
    		right_drawer_scroll.fullScroll(ScrollView.FOCUS_UP);
    		drawer.closeDrawer(navRightList);
    		gotoSection(5565,null);
    		break;
    	case R.id.btnMenu:
    		drawer.openDrawer(navRightList);
    		break;
    		
    	// Bottom
		case R.id.bottombar_tab1:
			// Bottom tabs navigate directly, with no activation check and without touching the
			// drawer.
			gotoSection(5550,null);
			break;
		case R.id.bottombar_tab2:
			gotoSection(5551,null);
			break;
		case R.id.bottombar_tab3:
			gotoSection(5581,null);
			break;
		case R.id.bottombar_tab4:
			gotoSection(5553,null);
			break;
		case R.id.bottombar_tab5:
			gotoSection(5554,null);
			break;
		
		// Right Drawer
		case R.id.right_drawer_1:
        	right_drawer_scroll.fullScroll(ScrollView.FOCUS_UP);
    		drawer.closeDrawer(navRightList);
    		// With is_activation_required "Y", tapping this item starts LoginActivity through
    		// goToSMSFragment instead of calling gotoSection(5556, null); other drawer items
    		// follow the same pattern.
    		if(needActive)
    		{
    			goToSMSFragment();
    		}
    		else
    			gotoSection(5556,null);
			break;
		case R.id.right_drawer_2:
        	right_drawer_scroll.fullScroll(ScrollView.FOCUS_UP);
    		drawer.closeDrawer(navRightList);
    		if(needActive)
    		{
    			goToSMSFragment();
    		}
    		else
    			gotoSection(5557,null);
			break;
		case R.id.right_drawer_3:
        	right_drawer_scroll.fullScroll(ScrollView.FOCUS_UP);
    		drawer.closeDrawer(navRightList);
    		if(needActive)
    		{
    			goToSMSFragment();
    		}
    		else
    			gotoSection(5558,null);
			break;
		case R.id.right_drawer_4:
        	right_drawer_scroll.fullScroll(ScrollView.FOCUS_UP);
    		drawer.closeDrawer(navRightList);
    		if(needActive)
    		{
    			goToSMSFragment();
    		}
    		else
    			gotoSection(5559,null);
			break;
		case R.id.right_drawer_5:
        	right_drawer_scroll.fullScroll(ScrollView.FOCUS_UP);
    		drawer.closeDrawer(navRightList);
    		if(needActive)
    		{
    			goToSMSFragment();
    		}
    		else
    			gotoSection(5560,null);
			break;
		case R.id.right_drawer_6:
        	right_drawer_scroll.fullScroll(ScrollView.FOCUS_UP);
    		drawer.closeDrawer(navRightList);
    		if(needActive)
    		{
    			goToSMSFragment();
    		}
    		else
    			gotoSection(5561,null);
			break;
		case R.id.right_drawer_7:
        	right_drawer_scroll.fullScroll(ScrollView.FOCUS_UP);
    		drawer.closeDrawer(navRightList);
    		if(needActive)
    		{
    			goToSMSFragment();
    		}
    		else
    			gotoSection(5562,null);
			break;
		case R.id.right_drawer_8:
        	right_drawer_scroll.fullScroll(ScrollView.FOCUS_UP);
    		drawer.closeDrawer(navRightList);
    		if(needActive)
    		{
    			goToSMSFragment();
    		}
    		else
    			gotoSection(5563,null);
			break;
		case R.id.right_drawer_9:
        	right_drawer_scroll.fullScroll(ScrollView.FOCUS_UP);
    		drawer.closeDrawer(navRightList);
    		// Unlike the other drawer items, this one navigates even while activation is required.
    		gotoSection(5564,null);
			break;
		case R.id.right_drawer_profilepic_frame:
        	right_drawer_scroll.fullScroll(ScrollView.FOCUS_UP);
    		drawer.closeDrawer(navRightList);
    		// The profile frame is gated by the same activation check as drawer items 1 to 8.
    		if(needActive)
    		{
    			goToSMSFragment();
    		}
    		else
    			gotoSection(5555,null);
			break;
    	}
	}
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	// Runs each time the activity starts, not only on creation, so the drawer and badge also
    	// update when the user returns from another activity, such as login.
    	updateLoginStatus();
    	updateCartNum();
    }

    public void goToSMSFragment()
    {
    	// The drawer items call this in place of gotoSection while activation is pending.
    	LoginActivity.startLoginActivityForSMS(this,false, true);
    }
    
    public void updateLoginStatus()
    {
    	if(LoginManager.isLoggedIn(this))
    	{
    		// Relies on getMemberInfo returning non-null whenever isLoggedIn is true, because
    		// name_nick and Avatar are read without a check.
    		MemberInfo memberInfo = LoginManager.getMemberInfo(this);
    		profileName.setText(memberInfo.name_nick);
    		profileName.setVisibility(View.VISIBLE);
    		profileEdit.setVisibility(View.VISIBLE);
    		// The avatar loads asynchronously; when the callback receives a bitmap it crops it and
    		// sets it on profilePic, and on a null bitmap it does nothing, so profilePic keeps
    		// whatever image it had.
    		UrlImageViewHelper.loadUrlDrawable(this, memberInfo.Avatar, new UrlImageViewCallback() {
				@Override
				public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
					if(loadedBitmap!=null)
					{
						Bitmap profilePicCropped = TorrenorUtils.cropProfilePic(AbstractContentFragmentActivity.this,loadedBitmap);
						profilePic.setImageBitmap(profilePicCropped);
					}
				}
			});
    	}
    	else
    	{
    		profileName.setVisibility(View.INVISIBLE);
    		profileEdit.setVisibility(View.INVISIBLE);
    		// Only the logged-out branch resets the picture, so a signed-out user never sees a
    		// stale avatar.
    		profilePic.setImageResource(R.drawable.slidemenu_profile_image_default);
    	}
    	// Tabs 1 to 8 get a selected state equal to login status, which lets a state-list drawable
    	// draw them differently when logged in; tab 9 is left unchanged.
    	rightDrawerTab1.setSelected(LoginManager.isLoggedIn(this));
    	rightDrawerTab2.setSelected(LoginManager.isLoggedIn(this));
    	rightDrawerTab3.setSelected(LoginManager.isLoggedIn(this));
    	rightDrawerTab4.setSelected(LoginManager.isLoggedIn(this));
    	rightDrawerTab5.setSelected(LoginManager.isLoggedIn(this));
    	rightDrawerTab6.setSelected(LoginManager.isLoggedIn(this));
    	rightDrawerTab7.setSelected(LoginManager.isLoggedIn(this));
    	rightDrawerTab8.setSelected(LoginManager.isLoggedIn(this));
    }
    
    public void updateCartNum()
    {
    	// Sums qty over every saved cart entry, so entries with qty 2 and 3 give a badge of 5, and
    	// an empty list gives 0.
    	List<CartObject> cartObjectList = CartManager.loadCart(this);
    	
    	int qty = 0;
    	
    	for(CartObject cartObject:cartObjectList)
    	{
    		qty += cartObject.qty;
    	}
    	
    	// A total of zero or less hides the badge with INVISIBLE, which keeps its layout space,
    	// and resets the text to "0" so a later show never starts from a stale count.
    	if(qty>0)
    	{
    		cartCount.setText(qty+"");
    		countLayout.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		cartCount.setText("0");
    		countLayout.setVisibility(View.INVISIBLE);
    	}
    }
    
}
