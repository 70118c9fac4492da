package io.fruitful.helpmebuy.ui.mywant;

import android.app.Activity;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.splash.ICopyWantClickItem;

import java.util.ArrayList;

/**
 * Rows of the Completed tab of MyWantFragment: my wants with a completed help, and cancelled ones.
 */
public class MyWantCompletedAdapter extends MyWantListAdapter {

    public MyWantCompletedAdapter(Activity activity, ArrayList<Want> data, ImageLoader imageLoader,
            ICopyWantClickItem iCopyWantClickItem) {
        super(activity, data, imageLoader, iCopyWantClickItem);
    }
}
