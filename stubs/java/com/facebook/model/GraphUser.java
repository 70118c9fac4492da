// Stand-in for the Facebook Android SDK 3 type com.facebook.model.GraphUser: the real SDK reads the user
// from Facebook's Graph API, which can't be had here. This one holds the properties of the stand-in account.
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A Graph "me" user: its properties by Graph name ("id", "name", "first_name", "last_name", "link",
 * "email", "verified") and getters for the common ones.
 */
public class GraphUser {
    private final Map<String, Object> mProperties;

    public GraphUser(Map<String, Object> properties) {
        mProperties = new HashMap<String, Object>(properties);
    }

    public Object getProperty(String name) {
        return mProperties.get(name);
    }

    public String getId() {
        return (String) mProperties.get("id");
    }

    public String getName() {
        return (String) mProperties.get("name");
    }

    public String getFirstName() {
        return (String) mProperties.get("first_name");
    }

    public String getLastName() {
        return (String) mProperties.get("last_name");
    }

    public String getLink() {
        return (String) mProperties.get("link");
    }
}
