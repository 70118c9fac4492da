package io.fruitful.helpmebuy.ui;

/**
 * Opens a fragment for an id and type, or scrolls a list to a position.
 */
public interface IChangeFragmentClickItem {
  public void onClickItemChangeFragment(String id2, int type);

  public void onScrollToPosition(int position);
}
