/*
 * Shows a dialog with three wheels for picking a delivery date: day, month and a year given as an
 * offset from the current year. The picked date is reported to an IDeliveryBefore listener and
 * kept in ApplicationStore. On creation it restores the stored TimeObject, or falls back to today.
 * Changing listeners on each wheel stop dates before today from being picked in the current month
 * and year, and keep the shared day calendar in step so the day count fits the shown month. The
 * three inner adapters draw the wheel items and highlight the selection using the mCurrent and
 * mTemp fields that the listeners update.
 */
package io.fruitful.helpmebuy.widgets.datetimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.fruitful.helpmebuy.ApplicationStore;
import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.TimeObject;
import io.fruitful.helpmebuy.ui.quickwant.IDeliveryBefore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Dialog fragment that hosts the wheels and handles the Done and No preference buttons through
 * onClick.
 */
public class WheelTimePickerDialog extends DialogFragment implements View.OnClickListener {

    //region Variables
    private static final String TAG = WheelTimePickerDialog.class.getSimpleName();
    //endregion

    //region Layout component
    private WheelView mDays;
    /**
     * Month wheel: indices 0 to 11 follow Calendar.MONTH numbering.
     */
    private WheelView mMonths;
    /**
     * Year wheel: index 0 is the current year, and index n is n years later.
     */
    private WheelView mYears;
    private DayArrayAdapter mDayArrayAdapter;
    private MonthArrayAdapter mMonthArrayAdapter;
    private YearArrayAdapter mYearArrayAdapter;
    private List<String> mDataMonthList;
    //endregion

    //region Variables
    private HMBApplication mHMBApplication;
    /**
     * Today's day as a zero-based wheel index, so the 15th is 14.
     */
    private int mRealDay;
    private int mRealMonth;
    /**
     * Positions highlighted before any scroll; the adapters reset them to sentinels once the
     * picked item is drawn.
     */
    private int mCurrentDay = -1;
    private int mCurrentMonth = -1;
    private int mCurrentYear = -1;
    /**
     * Last position picked by scrolling, or -1 when nothing has been picked since the dialog
     * opened or was reset.
     */
    private int mTempYear = -1;
    private int mTempMonth = -1;
    private int mTempDay = -1;
    /**
     * True while the year wheel is at offset 0, the current year.
     */
    private boolean isRealYear = false;
    /**
     * True while the month wheel shows today's month in the current year, which enables the day
     * clamp.
     */
    private boolean isRealMonth = false;
    private boolean isFistView = true;
    private IDeliveryBefore mIDeliveryBefore;
    private TimeObject timeObject;
    //endregion

    //region Utils object
    private Calendar mCalendar;
    /**
     * Shared with DayArrayAdapter; its month and year decide how many days the day wheel shows.
     */
    private Calendar mDayCalendar;
    /**
     * Base date for the year offsets; it is never modified, so offset n always means the current
     * year plus n.
     */
    private Calendar mYearCalendar;
    private ApplicationStore mAppStore;
    //endregion

    public WheelTimePickerDialog() {
    }

    /**
     * The given listener receives onDone or onNoPreference when a button is pressed.
     */
    public WheelTimePickerDialog(IDeliveryBefore deliveryBefore) {
        mIDeliveryBefore = deliveryBefore;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // The builder uses the Holo panel theme, while the inflated layout keeps the activity's
        // inflater.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Panel);

        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View rootView = inflater.inflate(R.layout.timepicker_layout, null);
        mHMBApplication = HMBApplication.getInstance();
        // Recreated by the framework through the no-argument constructor, the dialog reports to
        // its host activity.
        if (mIDeliveryBefore == null && getActivity() instanceof IDeliveryBefore) {
            mIDeliveryBefore = (IDeliveryBefore) getActivity();
        }

        rootView.findViewById(R.id.doneButton_timepicker).setOnClickListener(this);
        rootView.findViewById(R.id.noPreferenceButton_timepicker).setOnClickListener(this);

        mCalendar = Calendar.getInstance(Locale.US);
        mRealMonth = mCalendar.get(Calendar.MONTH);
        // DATE starts at 1 but the day wheel starts at 0, so one is subtracted.
        mRealDay = mCalendar.get(Calendar.DATE) - 1;
        mDayCalendar = Calendar.getInstance();
        mYearCalendar = Calendar.getInstance();

        mAppStore = ApplicationStore.getInstance();

        builder.setView(rootView);
        mDataMonthList = new ArrayList<>(Arrays.asList("Jan", "Feb", "Mar", "Apr", "May", "Jun",
                "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"));
        mMonths = (WheelView) rootView.findViewById(R.id.months);
        mDays = (WheelView) rootView.findViewById(R.id.days);
        mYears = (WheelView) rootView.findViewById(R.id.years);

        mMonthArrayAdapter = new MonthArrayAdapter(getActivity(), mDataMonthList);
        mMonths.setViewAdapter(mMonthArrayAdapter);
        // Month and day wheels wrap around, so scrolling past Dec reaches Jan.
        mMonths.setCyclic(true);
        mMonths.setCurrentItem(mRealMonth);

        mDayArrayAdapter = new DayArrayAdapter(getActivity(), mDayCalendar);
        mDays.setViewAdapter(mDayArrayAdapter);
        mDays.setCyclic(true);

        mYearArrayAdapter = new YearArrayAdapter(getActivity(), mYearCalendar);
        mYears.setViewAdapter(mYearArrayAdapter);
        // The year wheel does not wrap, so offset 99 cannot roll back to 0.
        mYears.setCyclic(false);

        Log.i("day Current item", mDays.getCurrentItem() + "");
        Log.i("month current item", mMonths.getCurrentItem() + "");
        Log.i("year current item", mYears.getCurrentItem() + "");

        // A stored TimeObject holds zero-based day, month and year-offset indices, the same values
        // written by the Done button.
        timeObject = mAppStore.getTimeObject();
        if (timeObject != null) {
            mCurrentYear = timeObject.getYear();
            mCurrentMonth = timeObject.getMonth();
            mCurrentDay = timeObject.getDay();
            Log.i("timeObject not null", "test1");
        } else {
            mCurrentDay = mRealDay;
            mCurrentMonth = mRealMonth;
            // With no stored date, offset 0 selects the current year.
            mCurrentYear = 0;
            Log.i("timeObject null", "test1");
        }
        // Today's month and day limits apply only when the restored year offset is 0 and the month
        // is today's month.
        if (mCurrentYear == 0)
            isRealYear = true;
        if (isRealYear && mCurrentMonth == mRealMonth)
            isRealMonth = true;

        mCalendar.set(Calendar.YEAR, mCurrentYear);
        // The day wheel takes the length of the shown month and year, so a stored 31st stays in
        // range. Day 1 keeps later month changes from rolling into the next month.
        mDayCalendar.set(Calendar.DAY_OF_MONTH, 1);
        mDayCalendar.set(Calendar.YEAR, mYearCalendar.get(Calendar.YEAR) + mCurrentYear);
        mDayCalendar.set(Calendar.MONTH, mCurrentMonth);
        // Positions are set before any changing listener is added, so this first placement leaves
        // the mTemp fields at -1.
        if (isRealMonth && mCurrentDay < mRealDay)
            mCurrentDay = mRealDay;
        mDays.setCurrentItem(mCurrentDay);
        mMonths.setCurrentItem(mCurrentMonth);
        mYears.setCurrentItem(mCurrentYear);

        mDays.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {

                Log.i("isRealMonth", isRealMonth + "");
                Log.i("isRealYear", isRealYear + "");
                Log.i("newValue", newValue + "");
                Log.i("mRealDay", mRealDay + "");

                // Days before today cannot be picked in the current month of the current year
                if (isRealMonth && isRealYear && newValue < mRealDay) {
                    mDays.setCurrentItem(mRealDay);
                    newValue = mRealDay;
                }
                // The chosen day becomes both the temp and current index, so only this item is
                // drawn dark on the next refresh.
                mTempDay = newValue;
                mCurrentDay = mTempDay;
                mDayArrayAdapter.notifyDataChangedEvent();
            }
        });


        mMonths.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {


                // The flag is computed from the requested month before any clamp, and it turns on
                // only when the year offset is 0.
                if (mRealMonth == newValue && isRealYear)
                    isRealMonth = true;
                else
                    isRealMonth = false;

                // Months before the current one cannot be picked in the current year
                if (isRealYear && newValue < mRealMonth) {
                    mMonths.setCurrentItem(mRealMonth);
                    newValue = mRealMonth;
                }

                mTempMonth = newValue;
                mCurrentMonth = mTempMonth;
                // The month can change safely because day-of-month was fixed at 1, so Feb does not
                // roll into Mar.
                mDayCalendar.set(Calendar.MONTH, newValue);
                // After a change to a 28-day Feb, the count is 28 and lastDay is 27, so a selected
                // index of 30 is clamped to 27.
                int lastDay = mDayArrayAdapter.getItemsCount() - 1;
                if (mDays.getCurrentItem() > lastDay)
                    mDays.setCurrentItem(lastDay);
                // Within today's month of the current year, a day before today is moved forward to
                // today.
                if (isRealMonth && mDays.getCurrentItem() < mRealDay)
                    mDays.setCurrentItem(mRealDay);
                mDayArrayAdapter.notifyDataChangedEvent();
                mMonthArrayAdapter.notifyDataChangedEvent();
            }
        });

        mYears.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {

                // Returning to offset 0 snaps the day and month wheels back to today, so no
                // earlier date stays selected.
                if (newValue > 0)
                    isRealYear = false;
                else if (newValue == 0) {
                    isRealYear = true;
                    mDays.setCurrentItem(mRealDay);
                    mMonths.setCurrentItem(mRealMonth);
                }

                mTempYear = newValue;
                mCurrentYear = mTempYear;
                // The wheel index is an offset from the current year
                mDayCalendar.set(Calendar.YEAR, mYearCalendar.get(Calendar.YEAR) + newValue);
                mDayArrayAdapter.notifyDataChangedEvent();
                mYearArrayAdapter.notifyDataChangedEvent();
            }
        });

        // Back dismisses without reporting anything and consumes the key, while
        // setCancelable(false) stops the dialog from being cancelled by a touch outside it.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // The temp indices are cleared so no pick carries over; the listener is not told.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mTempYear = -1;
                    mTempMonth = -1;
                    mTempDay = -1;
                    dismiss();
                    return true;

                }
                return false;
            }
        }).setCancelable(false);

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.doneButton_timepicker:

                // Day and month are saved as zero-based indices and the year as an offset from the
                // current year, for example day 0, month 1, year 2 for the first of Feb two years
                // ahead.
                TimeObject time = new TimeObject();
                time.setDay(mDays.getCurrentItem());
                time.setMonth(mMonths.getCurrentItem());
                time.setYear(mYears.getCurrentItem());
                // Storing the result lets the next dialog reopen at this date.
                mAppStore.setTimeObject(time);
                mIDeliveryBefore.onDone(time);
                dismiss();
                break;
            case R.id.noPreferenceButton_timepicker:
                mTempYear = -1;
                mTempMonth = -1;
                mTempDay = -1;
                // Clearing the stored time makes the next dialog start at today.
                mAppStore.setTimeObject(null);
                mIDeliveryBefore.onNoPreference();
                dismiss();
                break;
        }
    }

    /**
     * Draws month names from the given list, with dark text for the selected month and grey text
     * for the rest.
     */
    private class MonthArrayAdapter extends AbstractWheelTextAdapter {
        private List<String> data;

        protected MonthArrayAdapter(Context context, List<String> data) {
            super(context, R.layout.timepicker_month, 0);
            this.data = data;
            setItemTextResource(R.id.time_months);
        }

        @Override
        public int getItemsCount() {
            // The count is fixed, so the list passed in must hold at least 12 names.
            return 12;
        }

        @Override
        protected CharSequence getItemText(int index) {
            // The text is set in getItem from the data list instead.
            return "";
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            String monthName = data.get(index);
            View view = super.getItem(index, cachedView, parent);
            TextView month = (TextView) view.findViewById(R.id.time_months);
            month.setText(monthName);
            // Once the picked month is drawn, mCurrentMonth is cleared so the month first restored
            // is no longer highlighted.
            if (index == mTempMonth) {
                month.setTextColor(Color.parseColor("#000000"));
                mCurrentMonth = -1;
            } else if (index == mCurrentMonth) {
                month.setTextColor(Color.parseColor("#000000"));
            } else {
                month.setTextColor(Color.parseColor("#989898"));
            }

            return view;
        }
    }

    /**
     * Draws day numbers from 1 up to the length of the month held by the shared calendar.
     */
    private class DayArrayAdapter extends AbstractWheelTextAdapter {

        Calendar calendar;
        private final int daysCount = 14;

        protected DayArrayAdapter(Context context, Calendar calendar) {
            super(context, R.layout.timepicker_day, 0);
            this.calendar = calendar;
            setItemTextResource(R.id.timer_days);
        }

        @Override
        public int getItemsCount() {
            // The count is read from the shared calendar on every call, so it follows the month
            // and year the listeners set, from 28 to 31.
            return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        }

        @Override
        protected CharSequence getItemText(int index) {
            return "";
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            View view = super.getItem(index, cachedView, parent);
            TextView dayOfMonth = (TextView) view.findViewById(R.id.timer_days);
            // Index 0 shows as day 1.
            dayOfMonth.setText((index + 1) + "");
            if (index == mTempDay) {
                dayOfMonth.setTextColor(Color.parseColor("#000000"));
                // -100 can never match a day index, so after the pick is drawn only mTempDay is
                // highlighted.
                mCurrentDay = -100;
            } else if (index == mCurrentDay)
                dayOfMonth.setTextColor(Color.parseColor("#000000"));
            else {
                dayOfMonth.setTextColor(Color.parseColor("#989898"));
            }
            return view;
        }
    }

    /**
     * Draws 100 years starting from the current year, with the index used as the offset.
     */
    private class YearArrayAdapter extends AbstractWheelTextAdapter {

        private Calendar calendar;

        protected YearArrayAdapter(Context context, Calendar calendar) {
            super(context, R.layout.timepicker_year, 0);
            this.calendar = calendar;
            setItemTextResource(R.id.time_year);
        }

        @Override
        public int getItemsCount() {
            return 100;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return "";
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            View view = super.getItem(index, cachedView, parent);
            // A clone is rolled so that the shared base calendar is never changed by drawing an
            // item.
            Calendar inc = (Calendar) calendar.clone();
            // Rolling YEAR by 5 turns the current year into the year five later.
            inc.roll(Calendar.YEAR, index);
            TextView year = (TextView) view.findViewById(R.id.time_year);
            year.setText(inc.get(Calendar.YEAR) + "");

            if (index == mTempYear) {
                year.setTextColor(Color.parseColor("#000000"));
                // Once the picked year is drawn, the restored year highlight is cleared, as in the
                // other adapters.
                mCurrentYear = -1;
            } else if (index == mCurrentYear) {
                year.setTextColor(Color.parseColor("#000000"));
            } else {
                year.setTextColor(Color.parseColor("#989898"));
            }
            return view;
        }

    }
}
