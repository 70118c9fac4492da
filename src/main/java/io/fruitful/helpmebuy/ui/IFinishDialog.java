/*
 * Callback contract with a single no-argument hook signalling that a dialog has finished.
 */
package io.fruitful.helpmebuy.ui;

public interface IFinishDialog {
  public void onFinishDialog();
}
