/*
 * Holds help records grouped under string keys, as a list of pairs that each map a key to its list
 * of Help objects, alongside a separate list of help ids. Both lists are plain references, stored
 * and returned as given.
 */
package io.fruitful.helpmebuy.model;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class ListHelpsObject {
   private  List<Pair<String, ArrayList<Help>>> listHelps;
    private  List<String> listHelpIds;

    public  List<Pair<String, ArrayList<Help>>> getListHelps() {
        return listHelps;
    }

    public void setListHelps( List<Pair<String, ArrayList<Help>>> listHelps) {
        this.listHelps = listHelps;
    }

    public  List<String> getListHelpIds() {
        return listHelpIds;
    }

    public void setListHelpIds( List<String> listHelpIds) {
        this.listHelpIds = listHelpIds;
    }

}
