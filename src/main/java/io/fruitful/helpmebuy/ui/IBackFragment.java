/*
 * Callback contract with a single no-argument hook for stepping back from a fragment.
 */
package io.fruitful.helpmebuy.ui;

public interface IBackFragment {
  public void onBackFragment();
}
