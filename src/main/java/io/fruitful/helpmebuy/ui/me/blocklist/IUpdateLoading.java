/*
 * Lets the block-list adapter and its tasks toggle loading and report an updated help.
 */
package io.fruitful.helpmebuy.ui.me.blocklist;

import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.Help;

public interface IUpdateLoading {
    void onShowLoading();

    void onDismissLoading();

    void onUpdateHelp(Help help, ChatMessage chatMessage);
}
