package io.fruitful.helpmebuy.model;

/**
 * A picked date: day is the day of month minus one, month is zero-based, year is an offset from
 * the current year.
 */
public class TimeObject {
    private int mDay;
    private int mMonth;
    private int mYear;

    public TimeObject() {
    }

    public TimeObject(int day, int month, int year) {
        mDay = day;
        mMonth = month;
        mYear = year;
    }

    public int getDay() {return mDay;}
    public void setDay(int day) { mDay = day; }

    public int getMonth() {return mMonth;}
    public void setMonth(int month) { mMonth = month; }

    public int getYear() {return mYear;}
    public void setYear(int year) { mYear = year; }
}
