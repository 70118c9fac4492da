package io.fruitful.helpmebuy.ui;

/**
 * Opens the profile of userId (tab is the list tab to come back to), or scrolls a list to a
 * position.
 */
public interface IChangeFragmentClickItem {
  public void onClickItemChangeFragment(String userId, int tab);

  public void onScrollToPosition(int position);
}
