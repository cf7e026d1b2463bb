/*
 * Shows a dialog that schedules or removes a reminder about one broadcast, which arrives as a
 * LiveData record together with its row position in a TransAdapter. The constructor builds the
 * view, fills the date and time pickers from the record's start time, and wires the tab, close,
 * cancel and setup buttons. Setup copies the chosen date and time into timeReminders, schedules an
 * AlarmManager broadcast to AlarmReceiver, saves the reminder through StorageData and enables the
 * row's OK button. Cancel undoes all three steps. The alarm's PendingIntent is keyed by the
 * record's idLive, so the cancel path finds the alarm the setup path made.
 */
package com.torrovia.russiatv;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.torrovia.russiatv.adapter.TransAdapter;
import com.torrovia.russiatv.api.LiveData;
import com.torrovia.russiatv.utils.AlarmReceiver;
import com.torrovia.russiatv.utils.Analitics;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarDialog extends Dialog {
	
	private Context mContext;
	/**
	 * Date tab: shows the date picker in place of the time picker and restyles the two labels as
	 * active and inactive. Padding is set again after each background change because setting a
	 * background drawable replaces the view's padding with the drawable's own.
	 */
	View.OnClickListener clickDate =  new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			timepicker.setVisibility(View.GONE);
			datepicker.setVisibility(View.VISIBLE);
			date.setBackgroundDrawable(mContext.getResources().getDrawable( R.drawable.text_border_active ));
			date.setTextColor(Color.parseColor("#ffffff"));
			date.setPadding(padding, padding, padding, padding);
			
			time.setBackgroundDrawable(mContext.getResources().getDrawable( R.drawable.text_border_no_active ));
			time.setTextColor(Color.parseColor("#AAAAAA"));
			time.setPadding(padding, padding, padding, padding);
		}
	};
	/**
	 * Time tab: mirrors the date tab, showing the time picker and marking the time label as the
	 * active one.
	 */
	View.OnClickListener clickTime =  new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			datepicker.setVisibility(View.GONE);
			timepicker.setVisibility(View.VISIBLE);
			date.setBackgroundDrawable(mContext.getResources().getDrawable( R.drawable.text_border_no_active ));
			date.setTextColor(Color.parseColor("#AAAAAA"));
			date.setPadding(padding, padding, padding, padding);
			
			time.setBackgroundDrawable(mContext.getResources().getDrawable( R.drawable.text_border_active ));
			time.setTextColor(Color.parseColor("#ffffff"));
			time.setPadding(padding, padding, padding, padding);
		}
	};
	/**
	 * Closes without touching the reminder. An IllegalArgumentException thrown by dismiss is sent
	 * to analytics instead of crashing the app.
	 */
	View.OnClickListener clickClose =  new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				dismiss();
			} catch (IllegalArgumentException e) {
				Analitics.eventSend(mContext, Analitics.ERROR, "calendarDialog "+e.getMessage());
			}
		}
	};
	View.OnClickListener clickCancel =  new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The alarm, the stored reminder and the OK button state are all cleared before the
			// dialog closes, whether or not a reminder existed.
			deleteCalendar(model, position);
			try {
				dismiss();
			} catch (IllegalArgumentException e) {
				Analitics.eventSend(mContext, Analitics.ERROR, "calendarDialog "+e.getMessage());
			}
		}
	};
	View.OnClickListener clickSetup =  new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// Starts from the current instant and overwrites every field down to the millisecond,
			// so the alarm fires at the start of the chosen minute. For example, picking 14:30
			// gives 14:30:00.000 on the picked date in the device's default time zone.
			// timeReminders must be filled here before addCalendar runs, because setReminde and
			// StorageData both read it.
			timeReminders = Calendar.getInstance();
			Log.d("CalendarDialog", "timeReminders 1 "+timeReminders.getTime());
			timeReminders.set(Calendar.YEAR, datepicker.getYear());
			timeReminders.set(Calendar.MONTH, datepicker.getMonth());
			timeReminders.set(Calendar.DAY_OF_MONTH, datepicker.getDayOfMonth());
			timeReminders.set(Calendar.HOUR_OF_DAY, timepicker.getCurrentHour());
			timeReminders.set(Calendar.MINUTE, timepicker.getCurrentMinute());
			timeReminders.set(Calendar.SECOND, 0);
			timeReminders.set(Calendar.MILLISECOND, 0);
			
			Log.d("CalendarDialog", "timeReminders 2 "+timeReminders.getTime());
			
			addCalendar(model, position);
			
			try {
				dismiss();
			} catch (IllegalArgumentException e) {
				Analitics.eventSend(mContext, Analitics.ERROR, "calendarDialog "+e.getMessage());
			}
		}
	};
	
	/**
	 * The broadcast record and its row index in transAdapter, both used when the reminder is added
	 * or removed.
	 */
	private LiveData model;
	private int position;
	private DatePicker datepicker;
	private TimePicker timepicker;
	private TextView date;
	private TextView time;
	private final int padding;
	private ImageView close;
	/**
	 * Reminder time chosen by the user; it stays null until setup is pressed.
	 */
	private Calendar timeReminders;
	private final AlarmManager alarmManager;
	private TransAdapter transAdapter;
	
	
	public CalendarDialog(Context ctx, LiveData m, int p, TransAdapter a) {
		super(ctx);
		
		mContext = ctx;
		model = m;
		transAdapter = a;
		position = p;
		
		// 7dp converted to pixels and rounded to nearest by adding 0.5 before truncation: density
		// 1.5 gives 11.0, so 11 px, and density 2.0 gives 14.5, so 14 px.
		padding = (int) (7 * mContext.getResources().getDisplayMetrics().density + 0.5f);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.calendar_dialog);
        
    	Typeface custom_font = Typeface.createFromAsset(ctx.getAssets(), "HelveticaNeueCyr-Light.otf");
    	TextView title = (TextView) findViewById(R.id.title);
    	title.setTypeface(custom_font);
    	
    	date = (TextView) findViewById(R.id.textView1);
    	date.setOnClickListener(clickDate);
    	time = (TextView) findViewById(R.id.textView2);
    	time.setOnClickListener(clickTime);
    	close = (ImageView) findViewById(R.id.close);
    	close.setOnClickListener(clickClose);
    	
    	datepicker = (DatePicker) findViewById(R.id.datePicker1);
    	setColorDatePicker(datepicker);
    	
    	// Day, month and year are read by formatting the start time in the default time zone. "M"
    	// yields 1 to 12 while DatePicker months run 0 to 11, so a March start gives "3" and then
    	// month 2.
    	Date d = new Date(model.timeStart);
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("d");
        int dayTemp = Integer.valueOf(mSimpleDateFormat.format(d));
        
        mSimpleDateFormat = new SimpleDateFormat("M");
        
    	int monthTemp = Integer.valueOf(mSimpleDateFormat.format(d))-1;
        mSimpleDateFormat = new SimpleDateFormat("yyyy");
        
        int yearTemp = Integer.valueOf(mSimpleDateFormat.format(d));
        
        // No change listener is passed, because the chosen date is read only when setup is
        // pressed.
        datepicker.init(yearTemp, monthTemp, dayTemp, null);
    	
    	timepicker = (TimePicker) findViewById(R.id.timePicker1);
    	setColorTimePicker(timepicker);
    	// The picker shows 24-hour values, which matches the "HH" hour set below.
    	timepicker.setIs24HourView(true);
    	
    	// "HH" yields hours 0–23, the TimePicker's range, so a midnight start gives 0.
    	SimpleDateFormat sdf = new SimpleDateFormat("HH");
    	String sHour = sdf.format(new Date(model.timeStart));
    	sdf = new SimpleDateFormat("mm");
    	String sMinute = sdf.format(new Date(model.timeStart));
    	timepicker.setCurrentHour(Integer.valueOf(sHour));
    	timepicker.setCurrentMinute(Integer.valueOf(sMinute));
    	
		((TextView) findViewById(R.id.cancel)).setOnClickListener(clickCancel);
		((TextView) findViewById(R.id.setup)).setOnClickListener(clickSetup);
		
		// The AlarmManager is fetched last in the constructor; the button handlers that use it run
		// only after construction has finished.
		alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
	
	}
	
	/**
	 * Schedules the alarm, stores the reminder with its time in milliseconds and enables the OK
	 * button at position. timeReminders must already be set.
	 */
	private void addCalendar(LiveData data, int position) {
		setReminde(data);
		
		StorageData.addReminde(mContext, data, timeReminders.getTimeInMillis());
		
		transAdapter.setEnabledOkBtn(position, true);
	}
	
	/**
	 * Reverse of addCalendar: cancels the alarm, removes the stored reminder and disables the
	 * row's OK button.
	 */
	private void deleteCalendar(LiveData data, int position) {
		cancelReminde(data);
		
		StorageData.deleteReminde(mContext, data);
		
		transAdapter.setEnabledOkBtn(position, false);
	}
	
	private void setReminde(LiveData data) {
		Log.d("CalendarDialog", "Alarm On");
		
		Log.d("CalendarDialog", "calendar "+timeReminders.getTime()+" "+timeReminders.getTimeInMillis());
		
		Intent myIntent = new Intent(mContext, AlarmReceiver.class);
		// Request code idLive gives one PendingIntent per broadcast. Setting an alarm again with
		// an equal PendingIntent replaces the earlier one. RTC uses wall-clock time and does not
		// wake a sleeping device; the alarm is delivered when the device next wakes.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, data.idLive, myIntent, 0);
	    alarmManager.set(AlarmManager.RTC, timeReminders.getTimeInMillis(), pendingIntent);
	}
	
	private void cancelReminde(LiveData data) {
		Log.d("CalendarDialog", "Alarm Off");
		
		Intent myIntent = new Intent(mContext, AlarmReceiver.class);
		// Built with the same component, request code and flags as in setReminde, so getBroadcast
		// matches the existing PendingIntent and cancel removes that alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, data.idLive, myIntent, 0);
	    alarmManager.cancel(pendingIntent);
	}
	
	/**
	 * Walks two levels into the DatePicker's view tree and treats each child found there as a
	 * NumberPicker. For each one it whitens the text and, by reflection, swaps the private
	 * mSelectionDivider field for a red divider drawable. A failure while setting the field is
	 * printed and the loop moves on to the next spinner.
	 */
	public void setColorDatePicker(DatePicker picker) {
	    LinearLayout llFirst = (LinearLayout) picker.getChildAt(0);
	    LinearLayout llSecond = (LinearLayout) llFirst.getChildAt(0);
	    for(int j=0; j<llSecond.getChildCount(); j++) {
	      NumberPicker mYearSpinner = (NumberPicker) llSecond.getChildAt(j);
	      
	      setNumberPickerTextColor(mYearSpinner, mContext.getResources().getColor(R.color.white));
	          Field[] pickerFields = NumberPicker.class.getDeclaredFields();
	          for (Field pf : pickerFields) {
	              if (pf.getName().equals("mSelectionDivider")) {
	                  pf.setAccessible(true);
	                  try {
	                      pf.set(mYearSpinner, mContext.getResources().getDrawable(R.drawable.np_numberpicker_selection_divider_red));
	                  } catch (IllegalArgumentException e) {
	                      e.printStackTrace();
	                  } catch (Resources.NotFoundException e) {
	                      e.printStackTrace();
	                  } catch (IllegalAccessException e) {
	                      e.printStackTrace();
	                  }
	                  // Field names within one class are unique, so the search stops once the
	                  // matching field is handled.
	                  break;
	              }
	          }
	    }
	}
	
	/**
	 * Applies the same restyling as setColorDatePicker to the TimePicker's spinners. On
	 * JELLY_BEAN_MR1 (API 17) and later, the code descends one more LinearLayout level before
	 * looking for them.
	 */
	public void setColorTimePicker(TimePicker picker) {
		
	    LinearLayout llFirst = (LinearLayout) picker.getChildAt(0);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	        llFirst = (LinearLayout) llFirst.getChildAt(0);

	    for(int i=0; i<llFirst.getChildCount(); i++) {
	        Log.i("", ""+llFirst.getChildAt(i).getClass().getName());

	        // The exact class name is compared, so children that are not spinners are skipped, and
	        // so is any NumberPicker subclass.
	        if ( "android.widget.NumberPicker".equals( llFirst.getChildAt(i).getClass().getName() ) ) {
	            NumberPicker picker1 = (NumberPicker) llFirst.getChildAt(i);
	            setNumberPickerTextColor(picker1, mContext.getResources().getColor(R.color.white));
	            Field[] pickerFields = NumberPicker.class.getDeclaredFields();
	            for (Field pf : pickerFields) {
	                if (pf.getName().equals("mSelectionDivider")) {
	                    pf.setAccessible(true);
	                    try {
	                        pf.set(picker1, mContext.getResources().getDrawable(R.drawable.np_numberpicker_selection_divider_red));
	                    } catch (IllegalArgumentException e) {
	                        e.printStackTrace();
	                    } catch (Resources.NotFoundException e) {
	                        e.printStackTrace();
	                    } catch (IllegalAccessException e) {
	                        e.printStackTrace();
	                    }

	                    break;
	                }
	            }
	        }
	    }
	}
	
	/**
	 * Recolors a NumberPicker by setting both its private mSelectorWheelPaint and the text color
	 * of its EditText child. Returns true once the first EditText is handled, and false if there
	 * is none or every attempt threw. The field is looked up on the picker's runtime class, so for
	 * a subclass the lookup throws NoSuchFieldException, which is logged as a warning.
	 */
	public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color)
    {
        final int count = numberPicker.getChildCount();
        for(int i = 0; i < count; i++){
            View child = numberPicker.getChildAt(i);
            if(child instanceof EditText){
                try {
                    Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText) child).setTextColor(color);
                    // Redraws the picker so the new paint color shows at once.
                    numberPicker.invalidate();
                    return true;
                } catch (NoSuchFieldException e) {
                    Log.w("setNumberPickerTextColor", e);
                }catch(IllegalAccessException e){
                    Log.w("setNumberPickerTextColor", e);
                }catch(IllegalArgumentException e){
                    Log.w("setNumberPickerTextColor", e);
                }
            }
        }
        return false;
    }
	
}
