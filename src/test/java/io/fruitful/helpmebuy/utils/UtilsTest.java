/*
 * Checks Utils' fee bands and the price text built from a saved want's range or from the draft
 * range stored in HMBApplication.
 */
package io.fruitful.helpmebuy.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import io.fruitful.helpmebuy.BackendTest;
import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.model.Want;

public class UtilsTest extends BackendTest {

    @Test
    public void feeFollowsTheBandsWithNoGaps() {
        // Each pair puts an amount at a band's top and one just past it: 50.0 gives 1.0 and 50.5
        // gives 1.5, 300.0 gives 3.5 and 300.25 gives 4.0, 999.99 gives 10.0 and 1000.01 gives
        // 25.0, so fractional amounts fall in a band.
        assertEquals(1.0, Utils.calculatorFee(50.0), 0);
        assertEquals(1.5, Utils.calculatorFee(50.5), 0);
        assertEquals(3.5, Utils.calculatorFee(300.0), 0);
        assertEquals(4.0, Utils.calculatorFee(300.25), 0);
        assertEquals(10.0, Utils.calculatorFee(999.99), 0);
        assertEquals(25.0, Utils.calculatorFee(1000.01), 0);
    }

    @Test
    public void priceTextShowsTheWantsRange() {
        Context context = RuntimeEnvironment.getApplication();
        Want want = new Want("Watch");
        want.setPriceCurrency("USD");
        want.setIsPriceRange(true);
        want.setPriceFrom(10);
        want.setPriceTo(20);
        assertEquals("USD10 to USD20", Utils.makeOfferPriceString(want, context));
        // A range whose upper price is 0 shows only its lower bound.
        want.setPriceTo(0);
        assertEquals("Start from USD10", Utils.makeOfferPriceString(want, context));
        // With the range flag off, the text ignores the prices.
        want.setIsPriceRange(false);
        assertEquals("Give me your best price", Utils.makeOfferPriceString(want, context));
    }

    @Test
    public void draftPriceTextUsesTheCurrencyCode() {
        Context context = RuntimeEnvironment.getApplication();
        HMBApplication.setStartFrom(10.0);
        HMBApplication.setUpto(20.5);
        // Only the code before " - " is shown; 10.0 is printed as "10" and 20.5 as "20.5", and
        // true replaces the range with "You tell me".
        assertEquals("Start from 10 up to 20.5 (USD)", Utils.doOfferPrice("USD - US Dollar", false, context));
        assertEquals("You tell me (USD)", Utils.doOfferPrice("USD - US Dollar", true, context));
    }
}
