package io.fruitful.helpmebuy;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's TabHost and TabSpec shadows, which keeps tabs in a list of its own and finds no tab
 * widget inside a fragment, so that the framework's real TabHost runs (My Want and My Help tabs).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** The framework's real tab spec, which the real TabHost needs. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
