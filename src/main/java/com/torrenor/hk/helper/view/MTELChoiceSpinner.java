/*
 * Turns a TextView into a tap-to-choose field: tapping it opens a single-choice dialog listing
 * contentList, and the chosen string becomes the view's text. Selection state lives in
 * currentSelectedIndex, where -1 means nothing is chosen and defaultText is shown instead. Within
 * this class, setSelected is where text and index change and where the selected listener fires,
 * and setContentList always resets the selection to -1. Default text and vertical padding can come
 * from layout attributes in a custom namespace, read once in init.
 */
package com.torrenor.hk.helper.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.torrenor.hk.helper.utils.DP;

import java.util.ArrayList;

public class MTELChoiceSpinner extends TextView implements View.OnClickListener{
	public static final String KEY_DEFAULT_TEXT_FORMAT = "defaultText";
	public static final String KEY_MTEL_PADDING_DP = "mtelPadding";
	public static final String MTEL_NAMESPACE = "http://www.mtelnet.com/";
	public int defaultPaddingTopBottomDP = 0;
	AttributeSet mAttrs;
	private String defaultText = "";
	MTELSpinnerNoContentListener mMTELSpinnerNoContentListener = null;
	MTELSpinnerSelcetedListener mMTELSpinnerSelcetedListener = null;
	MTELChoiceSpinner _self;

	public MTELChoiceSpinner(Context context) {
		super(context);
		_self = this;
		init();
	}
	public MTELChoiceSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		_self = this;
		mAttrs = attrs;
		init();
	}
	public MTELChoiceSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		_self = this;
		mAttrs = attrs;
		init();
	}
	
	private void init(){
		Resources res = getContext().getResources();
		if(mAttrs!=null){
			//Load default text
			String defaultTextTemp = mAttrs.getAttributeValue(MTEL_NAMESPACE, KEY_DEFAULT_TEXT_FORMAT);
			if(defaultTextTemp!=null){
				if(defaultTextTemp.length()>1&&defaultTextTemp.charAt(0)=='@'&&defaultTextTemp.contains("@string/")){
					int resourceID = res.getIdentifier(getContext().getPackageName()+":"+defaultTextTemp.substring(1), null, null);
					defaultTextTemp = res.getString(resourceID);
				}
				defaultText = defaultTextTemp;
			}
			//Load default mtelPadding
			String defaultPaddingTemp = mAttrs.getAttributeValue(MTEL_NAMESPACE, KEY_MTEL_PADDING_DP);
			// A non-numeric mtelPadding is printed and ignored, leaving the padding at 0 dp, and
			// the same dp value goes to both top and bottom.
			if(defaultPaddingTemp!=null){
				try{
					defaultPaddingTopBottomDP = Integer.valueOf(defaultPaddingTemp);
				}
				catch(Exception e){e.printStackTrace();}
			}
		}
		setGravity(Gravity.CENTER);
		setOnClickListener(this);
		setEllipsize(TextUtils.TruncateAt.END);
		setSingleLine(true);
		setPadding(getPaddingLeft(), DP.dpToPixel(defaultPaddingTopBottomDP, getContext()), getPaddingRight(), DP.dpToPixel(defaultPaddingTopBottomDP, getContext()));
	}
	public void setMTELSpinnerNoContentListener(MTELSpinnerNoContentListener mMTELSpinnerNoContentListener) {
		this.mMTELSpinnerNoContentListener = mMTELSpinnerNoContentListener;
	}
	public void setMTELSpinnerSelectedListener(MTELSpinnerSelcetedListener mMTELSpinnerSelcetedListener) {
		this.mMTELSpinnerSelcetedListener = mMTELSpinnerSelcetedListener;
	}
	public void setDefaultText(String defaultText) {
		this.defaultText = defaultText;
	}
	public int getSelectedIndex(){
		return currentSelectedIndex;
	}
	/**
	 * A negative index shows defaultText and clears the selection without calling the listener. An
	 * index outside contentList, or a null list, throws inside get and is caught, so the text and
	 * index stay as they were.
	 */
	public void setSelected(int index){
		try {
			if(index<0){
				this.setText(defaultText);
				currentSelectedIndex = -1;
			}
			else{
				String content = contentList.get(index);
				this.setText(content);
				currentSelectedIndex = index;
				if(mMTELSpinnerSelcetedListener!=null){mMTELSpinnerSelcetedListener.selceted(_self, index);}
			}
		} catch (Exception e) {e.printStackTrace();}
	}
	//Content List
	public ArrayList<String> getContentList() {
		return contentList;
	}
	public void setContentList(ArrayList<String> contentList) {
		this.contentList = contentList;
		// Clearing the selection here keeps an old index from pointing into the new list.
		setSelected(-1);
	}
	public void setContentList(String[] contentList) {
		ArrayList<String> list = new ArrayList<String>();
		if(contentList!=null&&contentList.length>0){
			list = new ArrayList<String>();
			for(String str:contentList){
				list.add(str);
			}
		}
		setContentList(list);
	}
	//Button Listener
	@Override
	public void onClick(View v) {
		// A null or empty list opens no dialog, and the no-content listener, if set, is called
		// instead.
		if(contentList!=null&&contentList.size()>0){
			showDialogButtonClick();
		}
		else{
			if(mMTELSpinnerNoContentListener!=null){
				mMTELSpinnerNoContentListener.handleNoContentEvent(this);
			}
		}
	}
	
	//Dialog
	ArrayList<String> contentList  = null;
	int currentSelectedIndex = -1;
	public AlertDialog alert;
    private void showDialogButtonClick()  {  
    	AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());  
          
        // The current index marks the checked row, so -1 opens the list with nothing checked.
        dialog.setSingleChoiceItems(contentList.toArray(new String[0]), currentSelectedIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is kept in the alert field so this handler can close it once the
				// choice is applied.
				setSelected(which);
				alert.dismiss();
			}
		});
        alert = dialog.create();
        
        alert.show();
    }
    
    public interface MTELSpinnerNoContentListener{
        void handleNoContentEvent(MTELChoiceSpinner self);
    }
    public interface MTELSpinnerSelcetedListener{
    	void selceted(MTELChoiceSpinner self, int index);
    }
	

}
