/*
 * Callback contract with a single no-argument hook for refreshing message state.
 */
package io.fruitful.helpmebuy.ui;

public interface IChangeStateMessage {
  public void onUpdateState();
}
