/*
 * Callbacks that carry the string the user picked in either list.
 */
package io.fruitful.helpmebuy.ui.me.preference;

public interface IPreferenceListener {
    void onClickDeliveryPeriodListener(String deliveryPeriod);

    void onClickGeneralSettingListener(String generalSetting);
}
