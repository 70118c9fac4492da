/*
 * Callback contract for switching to a fragment at a page position or showing a tab.
 */
package io.fruitful.helpmebuy.ui;

public interface IChangePositionPage {
  public void onSwitchToPage(BaseSherlockFragment fragment, int position);

  public void onShowTab(int position);
}
