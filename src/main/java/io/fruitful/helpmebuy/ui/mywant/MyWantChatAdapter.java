package io.fruitful.helpmebuy.ui.mywant;

import android.app.Activity;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.splash.ICopyWantClickItem;

import java.util.ArrayList;

/**
 * Rows of the Chat tab of MyWantFragment: my wants still being negotiated (or with no helper yet).
 */
public class MyWantChatAdapter extends MyWantListAdapter {

    public MyWantChatAdapter(Activity activity, ArrayList<Want> data, ImageLoader imageLoader,
            ICopyWantClickItem iCopyWantClickItem) {
        super(activity, data, imageLoader, iCopyWantClickItem);
    }
}
