/*
 * Callback contract with a single no-argument hook asking for the action bar to change.
 */
package io.fruitful.helpmebuy.ui;

public interface IChangeActionBar {
  public void onChangeActionBar();

}
