package io.fruitful.helpmebuy.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.parse.ParseUser;

import org.junit.Test;

import io.fruitful.helpmebuy.BackendTest;
import io.fruitful.helpmebuy.HMBApplication;

public class HMBPrefTest extends BackendTest {

    @Test
    public void loggedInUserIsKeptUntilLogOut() throws Exception {
        ParseUser user = new ParseUser();
        String name = unique("user").replace(" ", "");
        user.setUsername(name);
        user.setPassword("secret1");
        user.setEmail(name + "@example.com");
        user.signUp();
        HMBPref pref = HMBApplication.getInstance().getHMBPref();
        pref.createUserData(user.getObjectId(), name, "hash", name + "@example.com", "Ann", 1, "", "", "",
                "", "", "Japan", "", "", 7);
        pref.createAppLanguage("Japanese");

        assertEquals(user.getObjectId(), pref.getObjectIdUser());
        assertEquals(7, pref.getMaxHelperPerWant());

        HMBApplication.logoutAccountUser();

        assertEquals("", pref.getObjectIdUser());
        assertEquals(HMBPref.MAX_HELPER_PER_WANT_USER_DEFAULT, pref.getMaxHelperPerWant());
        assertEquals("English", pref.getAppLanguage());
        assertNull(ParseUser.getCurrentUser());
    }
}
