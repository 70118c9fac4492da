/*
 * AmazingListView subclass with only the Context constructor, so layout XML cannot inflate it.
 */
package io.fruitful.helpmebuy.widgets;

import android.content.Context;

public class SectionListView extends AmazingListView {

    public SectionListView(Context context) {
        super(context);
    }
}
