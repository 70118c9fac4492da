package io.fruitful.helpmebuy;

/**
 * A fragment that can reload its data (onUpdateFragment) or only redraw its views (onUpdateUI).
 */
public interface IUpdateFragment {
    void onUpdateFragment();

    void onUpdateUI();
}
