package io.fruitful.helpmebuy.ui.myhelp;

/**
 * The Interface IMyHelp.
 */
public interface IMyHelp {
}
