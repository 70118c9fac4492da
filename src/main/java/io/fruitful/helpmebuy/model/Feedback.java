/*
 * Maps the Parse class Feedback: a rating and content text tied to a help id, a helper id and a
 * wanter id, with both display names. Stored values go through the ParseObject key store. The name
 * and avatar URI are plain Java members kept only on this instance. getQuery opens a query on this
 * class.
 */
package io.fruitful.helpmebuy.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("Feedback")
public class Feedback extends ParseObject {

    /**
     * These two fields are never passed to put, so they are not saved with the feedback and are
     * null on any instance Parse builds from a query.
     */
    private String mName;
    private String imageAvataUri;

    public static ParseQuery<Feedback> getQuery(){

        return ParseQuery.getQuery(Feedback.class);
    }

    public String getContent(){

        return getString("content");
    }

    public void setContent(String value) {

        put("content", value);
    }

    public String getHelpId(){

        return getString("helpId");
    }


    public void setHelpId(String value) {

        put("helpId", value);
    }

    public String getHelperId(){

        return getString("helperId");
    }


    public void setHelperId(String value) {

        put("helperId", value);
    }


    /**
     * The rating is a plain int, and no range is checked here.
     */
    public int getRating(){

        return getInt("rating");
    }


    public void setRating(int value) {

        put("rating", value);
    }

    public String getWanterId(){

        return getString("wanterId");
    }


    public void setWanterId(String value) {

        put("wanterId", value);
    }

    public String getWanterDisplayName(){

        return getString("wanterDisplayName");
    }


    public void setWanterDisplayName(String value) {

        put("wanterDisplayName", value);
    }

    public String getHelperDisplayName(){

        return getString("helperDisplayName");
    }


    public void setHelperDisplayName(String value) {

        put("helperDisplayName", value);
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getImageAvataUri() {
        return imageAvataUri;
    }

    public void setImageAvataUri(String imageAvataUri) {
        this.imageAvataUri = imageAvataUri;
    }
}
