/*
 * Callback contract reporting a bitmap load: started, succeeded with a tagged bitmap, or failed.
 */
package io.fruitful.helpmebuy.ui;

import android.graphics.Bitmap;

public interface IBitmap {
  public void onBitmapSuccess(Bitmap bmp, int tag);

  public void onLoadingBitmap();

  public void onLoadBitmapError();
}
