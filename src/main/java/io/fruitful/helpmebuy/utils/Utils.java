/*
 * Shared static helpers for the app's screens: they show alert dialogs, format dates and prices,
 * map a Want's fields onto the checkable selection models (Currency, Country, ShippingMethod,
 * Category, TimeObject), compute order subtotals and fees, and handle bitmaps, hashing and the
 * keyboard. TimeObject values are relative: day is zero-based and year is an offset from the
 * current year. wantToTimeObject, timeObjectToDateTime and timeObjectToString all use that same
 * encoding, so they round-trip. The offer-price helpers read either the global start-from/up-to
 * values held by HMBApplication or a Want's own range fields. The two showAlert variants share the
 * static alert field.
 */
package io.fruitful.helpmebuy.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Patterns;
import android.view.inputmethod.InputMethodManager;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Category;
import io.fruitful.helpmebuy.model.Country;
import io.fruitful.helpmebuy.model.Currency;
import io.fruitful.helpmebuy.model.ProductItem;
import io.fruitful.helpmebuy.model.ShippingMethod;
import io.fruitful.helpmebuy.model.TimeObject;
import io.fruitful.helpmebuy.model.Want;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Utils {
    /**
     * Set once in the constructor from the application singleton; the static methods never read
     * it.
     */
    private HMBApplication mHMBApplication;
    /**
     * Log tag used by the resizeBitMap size and quality traces.
     */
    public static String TAG = Utils.class.getSimpleName();
    /**
     * Holds the dialog most recently shown by showAlert or showAlertDarkBackground, so each call
     * replaces the previous reference.
     */
    public static AlertDialog alert;
    public Utils() {
        mHMBApplication = HMBApplication.getInstance();
    }

    /**
     * Builds a non-cancelable dialog whose single button dismisses it, so back and outside taps
     * cannot close it. A null or empty title leaves the dialog without a title bar.
     */
    public static void showAlert(Context context, String title, String message, String button) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null && !"".equals(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setCancelable(false).setPositiveButton(button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alert = builder.create();
        alert.show();
    }

    /**
     * Formats as a short month name, the day of month and the year, e.g. a calendar on 5 March
     * 2021 gives "Mar 5, 2021". Calendar months are 0-based, hence the +1 before the switch.
     */
    public static String convertDateToString(Calendar c) {
        String strDate = null;
        switch (c.get(Calendar.MONTH) + 1) {
            case 1:
                strDate = "Jan";
                break;
            case 2:
                strDate = "Feb";
                break;
            case 3:
                strDate = "Mar";
                break;
            case 4:
                strDate = "Apr";
                break;
            case 5:
                strDate = "May";
                break;
            case 6:
                strDate = "Jun";
                break;
            case 7:
                strDate = "Jul";
                break;
            case 8:
                strDate = "Aug";
                break;
            case 9:
                strDate = "Sep";
                break;
            case 10:
                strDate = "Oct";
                break;
            case 11:
                strDate = "Nov";
                break;
            case 12:
                strDate = "Dec";
                break;
        }
        return strDate + " " + c.get(Calendar.DAY_OF_MONTH) + ", " + c.get(Calendar.YEAR);
    }

    /**
     * Same behaviour as showAlert but uses the Holo panel theme for a dark backdrop.
     */
    public static void showAlertDarkBackground(Context context, String title, String message, String button) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Holo_Panel);
        if (title != null && !"".equals(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setCancelable(false).setPositiveButton(button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alert = builder.create();
        alert.show();
    }

    /**
     * Produces a space-padded day, the full month name and the absolute year. For example day 4,
     * month 2, year 1 in 2024 traces to " 5 March, 2025". A month outside 0–11 leaves the month
     * name empty.
     */
    public static String timeObjectToString(TimeObject timeObject) {
        String date = "";
        int monthInt = timeObject.getMonth() + 1;
        switch (monthInt) {
            case 1:
                date = "January";
                break;
            case 2:
                date = "February";
                break;
            case 3:
                date = "March";
                break;
            case 4:
                date = "April";
                break;
            case 5:
                date = "May";
                break;
            case 6:
                date = "June";
                break;
            case 7:
                date = "July";
                break;
            case 8:
                date = "August";
                break;
            case 9:
                date = "September";
                break;
            case 10:
                date = "October";
                break;
            case 11:
                date = "November";
                break;
            case 12:
                date = "December";
                break;
        }
        int dayInt = timeObject.getDay() + 1;
        // The stored year is an offset, so the current year is added back before it is turned into
        // text.
        String year = timeObject.getYear() + Calendar.getInstance().get(Calendar.YEAR) + "";

        return String.format("%2d", dayInt) + " " + date + ", " + year;
    }

    /**
     * Convert timeObject to DateTime
     *
     * @return Date
     */
    public static Date timeObjectToDateTime(TimeObject timeObject) {
        // This initial value is always overwritten by the calendar result below.
        Date date = new Date();
        // Starts from the current instant, so the returned Date keeps the current time of day;
        // only year, month and day are replaced.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, timeObject.getYear() + Calendar.getInstance().get(Calendar.YEAR));
        cal.set(Calendar.MONTH, timeObject.getMonth());
        // Undoes the zero-based day stored by wantToTimeObject.
        cal.set(Calendar.DAY_OF_MONTH, timeObject.getDay() + 1);
        date = cal.getTime();
        return date;
    }


    /**
     * Map price currency of Want to Currency
     *
     * @return Value is priceCurrency and isCheck always default is true,
     */
    public static Currency wantToCurrency(Want want) {
        Currency currency = new Currency();
        currency.setIsCheck(true);
        // A null price currency becomes an empty value, so callers never receive a null value.
        if (want.getPriceCurrency() != null) {
            currency.setValue(want.getPriceCurrency());
        } else {
            currency.setValue("");
        }
        return currency;
    }

    /**
     * @return Value is ShipTo and isCheck always default is true,
     */
    public static Country wantToCountry(Want want) {
        Country country = new Country();
        country.setIsCheck(true);
        country.setValue(want.getShipTo());
        return country;
    }

    /**
     * Map shipping method of Want to ShippingMethod
     *
     * @return Value is shipmethod and isCheck always default is true,
     */
    public static ShippingMethod wantToShippingMethod(Want want) {
        ShippingMethod shippingMethod = new ShippingMethod();
        shippingMethod.setCheck(true);
        shippingMethod.setValue(want.getShippingMethod());
        return shippingMethod;
    }

    /**
     * Returns null when the want or its deliver date is missing. Otherwise it encodes the date
     * relative to today: a delivery on 15 March two years ahead gives day 14, month 2, year 2.
     */
    public static TimeObject wantToTimeObject(Want want) {
        TimeObject timeObject = null;
        if (want != null && want.getDeliverDate() != null) {
            timeObject = new TimeObject();
            Date date = want.getDeliverDate();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            timeObject.setDay(calendar.get(Calendar.DAY_OF_MONTH) - 1);
            timeObject.setMonth(calendar.get(Calendar.MONTH));
            timeObject.setYear(calendar.get(Calendar.YEAR) - Calendar.getInstance().get(Calendar.YEAR));
        }
        return timeObject;
    }

    /**
     * @return Value is Category and isCheck always default is true,
     */
    public static Category wantToCategory(Want want) {
        Category category = new Category();
        category.setIsCheck(true);
        category.setValue(want.getCategory());
        return category;
    }

    /**
     * Map suggestListString to Country Objects,
     *
     * @return Value is Country have name and always true,
     */
    public static ArrayList<Country> wantToListSuggestBuyFrom(Want want) {
        ArrayList<Country> listSuggestBuyFrom = new ArrayList<>();
        String mSuggestString = want.getBuyFrom();
        // Splitting happens before the comma check, so buy-from must be non-null. "Japan, Korea"
        // gives two checked countries, and a single name gives one. "No Preference", in any case,
        // gives an empty list.
        String[] suggestListString = mSuggestString.split(", ");
        if (want.getBuyFrom().contains(",")) {
            for (String suggestString : suggestListString) {
                Country country = new Country();
                country.setIsCheck(true);
                country.setValue(suggestString.trim());
                listSuggestBuyFrom.add(country);
            }
        } else if (!mSuggestString.equalsIgnoreCase("No Preference")) {
            listSuggestBuyFrom.add(new Country(mSuggestString, true));
        }
        return listSuggestBuyFrom;
    }

    /**
     * True only for whole values: 3.0 passes and 3.5 fails.
     */
    public static boolean checkDoubleIsInteger(double num) {
        return Math.floor(num) == num;
    }

    /*
       Validating Email
    */
    public static boolean isValidEmail(String target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * If you tell me is true --> You Tell Me(US$)
     * + priceFrom != 0, priceTo != 0 --> Start from 10(US$) up to 20(US$)
     * + priceFrom == 0, priceTo != 0 --> Up to (US$)
     * + priceFrom != 0, priceTo == 0 --> Start from 10(US$)
     * + priceFrom == 0, priceTo == 0 --> You Tell Me(US$)
     */
    public static String doOfferPrice(String currency, boolean isYouTellMe, Context context) {
        // A null currency or context yields an empty string rather than a partial label.
        if (currency == null || context == null) {
            return "";
        }
        String offerString = "";
        String strCurrency = "";
        // The range comes from global application state, not from a Want, so callers must have
        // stored start-from and up-to first.
        Double priceFrom = HMBApplication.getInstance().getStartFrom();
        Double priceTo = HMBApplication.getInstance().getUpto();
        if (!currency.equalsIgnoreCase("")) {
            // A currency containing a dash keeps only the text before its first space, e.g. "USD -
            // US Dollar" becomes "USD".
            if (currency.contains("-"))
                strCurrency = currency.substring(0, currency.indexOf(" "));
            else
                strCurrency = currency;
        }

        if (isYouTellMe) {
            offerString = context.getResources().getString(R.string.you_tell_me) + " (" + strCurrency + ")";
        } else if (priceFrom == 0 && priceTo == 0) {
            offerString = context.getResources().getString(R.string.you_tell_me) + " (" + strCurrency + ")";
        } else {
            if (priceFrom != 0 && priceTo != 0) {
                // The (Object) cast stops the conditional from promoting the int back to double.
                // Without it, 10.0 would print as "10.0" instead of "10". Example: from 10.0 and
                // to 20.5 give "<start_from> 10 <up_to> 20.5".
                offerString = context.getResources().getString(R.string.start_from) + " " + (checkDoubleIsInteger(priceFrom) ? (Object) priceFrom.intValue() : priceFrom) + " "
                        + context.getResources().getString(R.string.up_to) + " " + (checkDoubleIsInteger(priceTo) ? (Object) priceTo.intValue() : priceTo);

            } else if (priceFrom != 0 && priceTo == 0) {
                offerString = context.getResources().getString(R.string.start_from) + " " + (checkDoubleIsInteger(priceFrom) ? (Object) priceFrom.intValue() : priceFrom);

            } else if (priceFrom == 0 && priceTo != 0) {
                offerString = context.getResources().getString(R.string.up_to) + " "
                        + (checkDoubleIsInteger(priceTo) ? (Object) priceTo.intValue() : priceTo);
            }
            // The currency suffix is appended to whichever branch ran above.
            offerString += " (" + strCurrency + ")";
        }
        return offerString;
    }

    /**
     * Without a price range the result is the best-price prompt. With a range, "%.0f" rounds each
     * bound to a whole number, e.g. 12.6 prints as "13". The currency is placed directly before
     * the number with no space.
     */
    public static String makeOfferPriceString(Want want, Context context) {
        String offerPrice;
        if (!want.isPriceRange()) {
            offerPrice = context.getString(R.string.title_give_me_your_best_price);
        } else {
            if ((want.getPriceTo() == 0) && (want.getPriceFrom() != 0))
                offerPrice = context.getString(R.string.start_from) + " " + want.getPriceCurrency() + String.format("%.0f", want.getPriceFrom());
            else if (want.getPriceTo() != 0 && want.getPriceFrom() == 0) {
                offerPrice = context.getString(R.string.up_to) + " " + want.getPriceCurrency() + String.format("%.0f", want.getPriceTo());
            } else {
                offerPrice = want.getPriceCurrency() + String.format("%.0f", want.getPriceFrom()) + " " + context.getString(R.string.to_lowercase) + " " +
                        want.getPriceCurrency() + String.format("%.0f", want.getPriceTo());
            }
        }
        return offerPrice;
    }

    /**
     * Differs from makeOfferPriceString in two ways: with no range it shows the you-tell-me label
     * with the currency in parentheses, and a two-sided range uses the start-from/up-to wording
     * instead of "to".
     */
    public static String makeOfferPriceStringV2(Want want, Context context) {
        String offerPrice;
        if (!want.isPriceRange()) {
            offerPrice = context.getString(R.string.you_tell_me) + " (" + want.getPriceCurrency() + ")";
        } else {
            if ((want.getPriceTo() == 0) && (want.getPriceFrom() != 0))
                offerPrice = context.getString(R.string.start_from) + " " + want.getPriceCurrency() + String.format("%.0f", want.getPriceFrom());
            else if (want.getPriceTo() != 0 && want.getPriceFrom() == 0) {
                offerPrice = context.getString(R.string.up_to) + " " + want.getPriceCurrency() + String.format("%.0f", want.getPriceTo());
            } else {
                offerPrice = context.getString(R.string.start_from) + " " + want.getPriceCurrency() + String.format("%.0f", want.getPriceFrom()) + " " + context.getString(R.string.up_to) + " " +
                        want.getPriceCurrency() + String.format("%.0f", want.getPriceTo());
            }
        }
        return offerPrice;
    }

    /**
     * A null input gives null, not an empty list. Otherwise the result is a new list holding the
     * same checked Country objects in their original order.
     */
    public static ArrayList<Country> getListCountrySuggest(ArrayList<Country> listAllCoutry) {
        ArrayList<Country> listCountry = null;
        if (listAllCoutry == null) {
            return listCountry;
        } else {
            listCountry = new ArrayList<>();
            for (int i = 0; i < listAllCoutry.size(); i++) {
                if (listAllCoutry.get(i).isIsCheck()) {
                    listCountry.add(listAllCoutry.get(i));
                }
            }
        }
        return listCountry;
    }

    /**
     * Tiered flat fee: 50-unit steps up to 300, then 100-unit steps up to 1000, and a flat 25
     * above that. Each upper bound is inclusive, e.g. 100 gives 1.5 and 100.01 gives 2.0. A
     * negative subtotal matches no tier and gives 0.
     */
    public static double calculatorFee(double subTotal) {
        double totalFee = 0;
        if (subTotal >= 0.0 && subTotal <= 50.0) {
            totalFee = 1.0;
        } else if (subTotal > 50.0 && subTotal <= 100.0) {
            totalFee = 1.5;
        } else if (subTotal > 100.0 && subTotal <= 150.0) {
            totalFee = 2.0;
        } else if (subTotal > 150.0 && subTotal <= 200.0) {
            totalFee = 2.5;
        } else if (subTotal > 200.0 && subTotal <= 250.0) {
            totalFee = 3.0;
        } else if (subTotal > 250.0 && subTotal <= 300.0) {
            totalFee = 3.5;
        } else if (subTotal > 300.0 && subTotal <= 400.0) {
            totalFee = 4.0;
        } else if (subTotal > 400.0 && subTotal <= 500.0) {
            totalFee = 5.0;
        } else if (subTotal > 500.0 && subTotal <= 600.0) {
            totalFee = 6.0;
        } else if (subTotal > 600.0 && subTotal <= 700.0) {
            totalFee = 7.0;
        } else if (subTotal > 700.0 && subTotal <= 800.0) {
            totalFee = 8.0;
        } else if (subTotal > 800.0 && subTotal <= 900.0) {
            totalFee = 9.0;
        } else if (subTotal > 900.0 && subTotal <= 1000.0) {
            totalFee = 10.0;
        } else if (subTotal > 1000.0) {
            totalFee = 25.0;
        }
        return totalFee;
    }

    /**
     * Sums quantity times unit price over every item; an empty list gives 0.
     */
    public static double calcutorSubTotal(ArrayList<ProductItem> listProductItems) {
        double subTotal = 0;
        for (ProductItem values : listProductItems) {
            subTotal += values.getQuantity() * values.getUnitPrice();
        }
        return subTotal;
    }

    public static boolean isNumeric(String str) {
        Log.i("is Numeric",str.matches("[+-]?\\d*(\\.\\d+)?")+"");
        // Accepts an optional sign, digits and an optional fraction that must have digits after
        // the dot: "-3.5" and ".5" match, "3." does not.
        return str.matches("[+-]?\\d*(\\.\\d+)?");
    }


    public static String createPONumber(String objectID) {
        // reverse the characters in the string, rotated by shiftLength
        StringBuilder sb = new StringBuilder();
        int shiftLength = 8;
        for (int i = 0; i < objectID.length(); i++) {
            // Reads the string backwards, starting 8 places in and wrapping around. For
            // "ABCDEFGHIJ", i = 0 gives pos 1 ('B'), i = 1 gives pos 0 ('A'), and i = 2 wraps to
            // pos 9 ('J'), so the result is "BAJIHGFEDC". An empty input returns an empty string.
            int pos = (objectID.length() - ((i + shiftLength) % objectID.length()) - 1);
            sb.append(objectID.charAt(pos));
        }
        return sb.toString();
    }

    /**
     * Returns the dialog unshown, so the caller sets its message and calls show(). The fixed "OK"
     * button sits in the negative slot and only dismisses the dialog.
     */
    public static AlertDialog createMessageBox(Context context) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context, android.R.style.Theme_Holo_Panel).create();
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        return alertDialog;
    }

    /**
     * Hashes the bytes from the platform's default charset. The result is lowercase hex
     * left-padded to 32 digits, because BigInteger drops leading zeros. It returns null if MD5 is
     * unavailable.
     */
    public static String getMd5Hash(String input) {
        String md5 = null;
        try {
            //Create MessageDigest object for MD5
            MessageDigest digest = MessageDigest.getInstance("MD5");
            //Converts message digest value in base 16 (hex)
            md5 = new BigInteger(1, digest.digest(input.getBytes())).toString(16);
            //Add preceding 0s to make it 32 hex digits
            while (md5.length() < 32) {
                md5 = "0" + md5;
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e("MD5", e.getLocalizedMessage());
        }
        return md5;
    }

    /**
     * Builds a new formatter on every call using the default locale; the pattern string follows
     * SimpleDateFormat syntax.
     */
    public static String formatDate(Date date, String dateFormat) {
        DateFormat formatter ;
        formatter = new SimpleDateFormat(dateFormat);
        return formatter.format(date);
    }

    /**
     * The uri argument is used as a package name. A missing package throws NameNotFoundException,
     * which maps to false.
     */
    public static boolean appInstalled(Context context, String uri) {
        PackageManager packageManager = context.getPackageManager();
        boolean app_installed = false;
        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Keeps the wants to be bought from the country or with no preference, as the Discover
     * buy-from filter asks; "any where" (or no country) keeps them all.
     */
    public static ArrayList<Want> filterWant(ArrayList<Want> wants, String country) {
        // Both label comparisons use localized string resources, so the country argument must be
        // in the same language as those labels.
        Context context = HMBApplication.getAppContext();
        if (wants == null || country == null || country.equals(context.getString(R.string.any_where))) {
            // Returns the input list itself, not a copy, when no filtering applies.
            return wants;
        }
        ArrayList<Want> filtered = new ArrayList<Want>();
        for (Want want : wants) {
            String buyFrom = want.getBuyFrom();
            // Plain substring matching. A want with a null buy-from is always dropped.
            if (buyFrom != null && (buyFrom.contains(country) || buyFrom.contains(context.getString(R.string.no_preference)))) {
                filtered.add(want);
            }
        }
        return filtered;
    }

    /**
     * Quality starts at 105 so the first pass compresses at 100. Each pass drops it by 5 until the
     * JPEG is under 200 KiB (204800 bytes) or quality reaches 0.
     */
    public static byte[] resizeBitMap(Bitmap bmpPic){
        final int MAX_IMAGE_SIZE = 200 * 1024; // max final file size in bytes

        byte[] bmpPicByteArray = new byte[0];
        // Starting at the limit forces at least one compression pass.
        int streamLength = MAX_IMAGE_SIZE;
        int compressQuality = 105;
        // If even quality 0 stays over the limit, the last, largest-compression bytes are still
        // returned.
        while (streamLength >= MAX_IMAGE_SIZE && compressQuality > 0){
            ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
            compressQuality -= 5;
            Log.d(TAG,"Quality: " + compressQuality);
            bmpPic.compress(Bitmap.CompressFormat.JPEG, compressQuality, bmpStream);
            bmpPicByteArray = bmpStream.toByteArray();
            streamLength = bmpPicByteArray.length;
            Log.d(TAG,"Size: " + streamLength);
        }
        return bmpPicByteArray;
    }

    /**
     * Get bitmap from url
     */
    public static Bitmap getBitmap(String url){
        Bitmap bitmap;
        InputStream in;
        try {
            in = (InputStream) new URL(url).getContent();
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        }catch (Exception e){
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Show dialog
     */
    public static void showDialog(Context context, String title, String message, String leftButton, String rightButton, DialogInterface.OnClickListener leftButtonOnClicked, DialogInterface.OnClickListener rightButtonOnClicked) {
        // The title must be non-null; the alert icon is shown only when a title is present. The
        // left label and listener go to the negative slot, the right ones to the positive slot.
        AlertDialog dialog = new AlertDialog.Builder(context, android.R.style.Theme_Holo_Panel).create();
        //Set the appearance dialog
        if (title.length() > 0) {
            dialog.setTitle(title);
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
        }
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, leftButton, leftButtonOnClicked);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, rightButton, rightButtonOnClicked);
        dialog.setCancelable(false);
        //Show dialog
        dialog.show();
    }

    /**
     * Hides the keyboard of the focused view; does nothing when no view has focus.
     */
    public static void hideKeyBoard(Activity activity){
        InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() != null) {
            mgr.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }
}
