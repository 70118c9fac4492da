/*
 * Callback contract that receives a header ImageView and a bitmap to apply to it.
 */
package io.fruitful.helpmebuy.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface IChangeBackgroundHeader {
  public void changeBackgroundHeader(ImageView imgHeder, Bitmap mIOutline);
}
