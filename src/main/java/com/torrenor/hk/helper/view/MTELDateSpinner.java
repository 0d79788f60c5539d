/*
 * Turns a TextView into a date field: tapping it opens a DatePickerDialog, and the picked date is
 * shown as text built from the dateFormat pattern. The date lives in myYear, myMonth and myDay,
 * with -1 in any of them meaning no date, and setDate stores them and updates the text. After the
 * dialog is shown, the DatePicker inside it is found by walking the window's views, and any day,
 * month or year parts left out of dateFormat are hidden. An optional listener can veto a picked
 * date, which restores the previous values.
 */
package com.torrenor.hk.helper.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.torrenor.hk.helper.utils.DP;

import java.lang.reflect.Field;
import java.util.Calendar;

public class MTELDateSpinner extends TextView implements View.OnClickListener{
    public interface MTELSpinnerDateSelectedListener{
        boolean onDateSelected(MTELDateSpinner self, int year, int month, int day);
    }
	public static final String KEY_DATE_FORMAT = "dateFormat";
	public static final String KEY_MTEL_PADDING_DP = "mtelPadding";
	public static final String MTEL_NAMESPACE = "http://www.mtelnet.com/";
	/**
	 * The pattern uses the lowercase tokens yyyy, mm and dd, and mm stands for the month here.
	 */
	private String dateFormat = "yyyy/mm/dd";// yyyy mm dd
	private static final String YEAR_NORMAL_FORMAT = "yyyy/mm/dd";
	AttributeSet mAttrs;
	public int defaultPaddingTopBottomDP = 0;
	MTELSpinnerDateSelectedListener mMTELSpinnerDateSelectedListener = null;
	MTELDateSpinner _self;
	public MTELDateSpinner(Context context) {
		super(context);
		init();
	}
	public MTELDateSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		mAttrs = attrs;
		init();
	}
	public MTELDateSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mAttrs = attrs;
		init();
	}
	
	private void init(){
		_self = this;
		if(mAttrs!=null){
			//Load date format
			String dateFormatTemp = mAttrs.getAttributeValue(MTEL_NAMESPACE, KEY_DATE_FORMAT);
			if(dateFormatTemp!=null){
				dateFormat = dateFormatTemp;
			}
			String defaultPaddingTemp = mAttrs.getAttributeValue(MTEL_NAMESPACE, KEY_MTEL_PADDING_DP);
			if(defaultPaddingTemp!=null){
				try{
					defaultPaddingTopBottomDP = Integer.valueOf(defaultPaddingTemp);
				}
				catch(Exception e){e.printStackTrace();}
			}
		}
		setOnClickListener(this);
		setEllipsize(TextUtils.TruncateAt.END);
		setSingleLine(true);
 		setGravity(Gravity.CENTER);
		resetDate();
		setPadding(getPaddingLeft(), DP.dpToPixel(defaultPaddingTopBottomDP, getContext()), getPaddingRight(), DP.dpToPixel(defaultPaddingTopBottomDP, getContext()));
	}
	public void setMTELSpinnerDateSelectedListener(MTELSpinnerDateSelectedListener mMTELSpinnerDateSelectedListener) {
		this.mMTELSpinnerDateSelectedListener = mMTELSpinnerDateSelectedListener;
	}
	

	@Override
	public void onClick(View v) {
		showDatePicker();	
	}


    //DatePicker
	private DatePicker findDatePicker(ViewGroup group){
		// Depth-first search of the view tree that returns the first DatePicker it meets, or null
		// when the group is null or holds none.
		if(group!=null){
			for(int i = 0, j = group.getChildCount(); i < j; i++){
				View child = group.getChildAt(i);
				if(child instanceof DatePicker){
					return (DatePicker)child;
				}
				else if(child instanceof ViewGroup){
					DatePicker result = findDatePicker((ViewGroup)child);
					if(result!=null)
						return result;
				}
			}
		}
		return null;
	}
	// Hides the day, month or year pickers that the date format does not use
	private void disableUnuseComponent(DatePicker mDatePicker) {
		try {

            // The calendar view exists only from API 11, so it is turned off only there.
            if (Build.VERSION.SDK_INT >= 11) {
                mDatePicker.setCalendarViewShown(false);
            }
			// The picker's inner spinners are private fields, so they are reached through
			// reflection, and several field names are accepted for each part. Reflection failures
			// are swallowed, which leaves every part visible.
			Field f[] = mDatePicker.getClass().getDeclaredFields();
			for (Field field : f) {
				if(field.getName().contains("mDayPicker")||field.getName().equals("mDaySpinner")) {
					if (!dateFormat.contains("dd")) {
						field.setAccessible(true);
						Object dayPicker = field.get(mDatePicker);
						if(field.getName().equals("mDayPickerList"))
							((View) ((View) dayPicker).getParent()).setVisibility(View.GONE);
						else
							((View) dayPicker).setVisibility(View.GONE);
					}
				}

				if(field.getName().contains("mMonthPicker")||field.getName().equals("mMonthSpinner")) {
					if (!dateFormat.contains("mm")) {
						field.setAccessible(true);
						Object monthPicker = field.get(mDatePicker);
						if(field.getName().equals("mDayPickerList"))
							((View) ((View) monthPicker).getParent()).setVisibility(View.GONE);
						else
							((View) monthPicker).setVisibility(View.GONE);
					}
				}
				if(field.getName().contains("mYearPicker")||field.getName().equals("mYearSpinner")) {
					if (!dateFormat.contains("yyyy")) {
						field.setAccessible(true);
						Object yearPicker = field.get(mDatePicker);
						if(field.getName().equals("mDayPickerList"))
							((View) ((View) yearPicker).getParent()).setVisibility(View.GONE);
						else
							((View) yearPicker).setVisibility(View.GONE);
					}
				}
			}
		} catch (SecurityException | IllegalArgumentException | IllegalAccessException e) {
		}
	}
	private String formatDate(int y, int m, int d){
		String month = "";
		String day = "";
		// Calendar months start at 0, so m is shifted by one and both month and day are padded to
		// two digits: m=8, d=7 gives "09" and "07".
		if(m+1<10){month = "0"+(m+1);}
		else{ month = String.valueOf(m+1); }
		if(d<10) {day = "0"+d;}
		else{day=String.valueOf(d);}
		// The three substrings of YEAR_NORMAL_FORMAT are "yyyy", "mm" and "dd", replaced in that
		// order. With the format "dd-mm-yyyy", m=8 and d=12, the text becomes "12-09-" followed by
		// the year.
		return dateFormat.replace(YEAR_NORMAL_FORMAT.substring(0, 4), String.valueOf(y)).replace(YEAR_NORMAL_FORMAT.substring(5, 7), month).replace(YEAR_NORMAL_FORMAT.substring(8, 10), day);
	}
	
	private int myYear;
	private int myMonth;
	private int myDay;
	public void setDate(Calendar cal) {
		 if(cal==null){
			 setDate(-1, -1, -1);
		 }
		 else{
			 setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		 }
	}
	public void setDate(int year, int monthOfYear, int dayOfMonth) {
		// Values are stored even when one is -1, so getDate and showDatePicker read the empty
		// state from these fields.
		myYear = year; myMonth = monthOfYear; myDay = dayOfMonth;
		if(year==-1||monthOfYear==-1||dayOfMonth==-1){
			this.setText("");
		}
		else{
			String format = formatDate(year, monthOfYear, dayOfMonth);
			this.setText(format);
		}
	}
	public void resetDate() {
		setDate(-1, -1, -1);
	}
	public Calendar getDate() {
		if(myYear==-1||myMonth==-1||myDay==-1){
			return null;
		}
		else{
			// Only year, month and day are set, so the returned Calendar keeps the current time of
			// day.
			Calendar c = Calendar.getInstance();
			c.set(myYear, myMonth, myDay);
			return c;
		}
	}
	DatePickerDialog datePicker = null;
	private void showDatePicker(){
		// With no date yet, the picker opens on today's date, and the fields take those values
		// before any choice is made.
		if(myYear==-1||myMonth==-1||myDay==-1){
            final Calendar c = Calendar.getInstance();
            myYear = c.get(Calendar.YEAR);
            myMonth = c.get(Calendar.MONTH);
            myDay = c.get(Calendar.DAY_OF_MONTH);
			
		}
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

            @Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Acts only while the picker view is shown, so a date-set callback from a picker
				// that is not on screen changes nothing.
				if(view.isShown()){
					int oldyear=myYear;
					int oldMonth=myMonth;
					int oldDay=myDay;
					setDate(year, monthOfYear, dayOfMonth);
					// A listener that returns false vetoes the date, and the values held before
					// the pick are put back.
					if(mMTELSpinnerDateSelectedListener!=null&&!mMTELSpinnerDateSelectedListener.onDateSelected(_self, year, monthOfYear, dayOfMonth)){
						setDate(oldyear,oldMonth,oldDay);
					}
				}
			}
		};
        datePicker = new DatePickerDialog(getContext(), listener, myYear, myMonth, myDay){
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int day) {
                super.onDateChanged(view, year, month, day);
                // The title follows the spinners and uses the same pattern as the view's text.
                this.setTitle(formatDate(year, month, day));
            }
        };
        // DatePickerDialog is its own click listener, so OK goes through its own handling, which
        // reports the date to the OnDateSetListener.
        datePicker.setButton(AlertDialog.BUTTON_POSITIVE, getContext().getString(android.R.string.ok),datePicker);
        datePicker.show();
        datePicker.setTitle(formatDate(myYear, myMonth, myDay));
        // Runs after show because the DatePicker is looked up among the children of the shown
        // window's decor view.
        disableUnuseComponent(findDatePicker((ViewGroup) datePicker.getWindow().getDecorView()));
	}
}
