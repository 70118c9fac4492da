/*
 * Builds the endpoint URL strings for the app's remote calls. Most methods append a fixed resource
 * path to the same literal base string and return it; endpoints that end in a Content-Type query
 * carry that value as a URL parameter. The currency lookup is built differently: its base comes
 * from a string resource and it carries a pre-encoded query selecting one exchange-rate pair in
 * JSON format. None of these methods take identifiers, so any IDs or request bodies are supplied
 * by the callers.
 */
package io.fruitful.helpmebuy.utils;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;

public final class WebServiceUtil
{
	public static String URL_LOGIN ()
	{
		return "https://query.yahooapis.com/v1/public/yql" + "user/" + "login";
	}

        public static String URL_CURRENCY (String fromCurrency ,String toCurrency)
        {
                // The two codes are joined with no separator inside the encoded quotes, e.g. "USD"
                // and "EUR" give the pair "USDEUR". The codes are inserted unencoded.
                String query = "select%20*%20from%20yahoo.finance.xchange%20where%20pair%20in%20(%22"+fromCurrency+toCurrency+"%22)&format=json&diagnostics=false&env=store%3A%2F%2Fdatatables.org%2Falltableswithkeys";
            // Needs the application context to be available when called, since the base URL is
            // read from resources.
            return HMBApplication.getAppContext().getString(R.string.currency_service_url) + "?q=" + query;
        }

	public static String URL_REGISTER () 
	{		
		return "https://query.yahooapis.com/v1/public/yql" + "user/" + "register";
	}
	
	public static String URL_CHANGE_PASSWORD() 
	{		
		return "https://query.yahooapis.com/v1/public/yql" + "user/" + "changepassword"; 
	}
	
	public static String URL_EDIT_PROFILE() 
	{		
		return "https://query.yahooapis.com/v1/public/yql" + "user/" + "update?Content-Type=application/json"; 
	}
	
	public static String URL_LOGOUT ()
	{
		return "https://query.yahooapis.com/v1/public/yql" + "user/" + "logout";
	}
	
	public static String URL_GET_LIST_CATEGORY ()
	{
		return "https://query.yahooapis.com/v1/public/yql" + "category/" + "list";
	}
	
	public static String URL_GET_HOT_POLL ()
	{
		return "https://query.yahooapis.com/v1/public/yql" + "poll/" + "list/" + "hot";
	}
	
	public static String URL_GET_MOST_RECENT_POLL ()
	{
		return "https://query.yahooapis.com/v1/public/yql" + "poll/" + "list/" + "recent";
	}
	
	/**
	 * Same path as the plain poll list call; the category filter is not part of the URL.
	 */
	public static String URL_GET_POLL_BY_CATEGORYID ()
	{
		return "https://query.yahooapis.com/v1/public/yql" + "poll/" + "list";
	}
	
	public static String URL_CREATE_POLL ()
	{
		return "https://query.yahooapis.com/v1/public/yql" + "poll?Content-Type=application/json";
	}
	
	public static String URL_CREATE_POLL_DETAIL ()
	{
		return "https://query.yahooapis.com/v1/public/yql" + "polldetail?Content-Type=application/json";
	}
	
	public static String URL_GET_LIST_POLL_DETAIL ()
	{
		return "https://query.yahooapis.com/v1/public/yql" + "polldetail/" + "list";
	}
	
	public static String URL_GET_LIST_COMMENT ()
	{
		return "https://query.yahooapis.com/v1/public/yql" + "comment/" + "list";
	}
	
	public static String URL_CREATE_COMMENT ()
	{
		return "https://query.yahooapis.com/v1/public/yql" + "comment";
	}
	
	public static String URL_CREATE_VOTE ()
	{
		return "https://query.yahooapis.com/v1/public/yql" + "vote";
	}
	
	public static String URL_GET_POLL_BY_ID ()
	{
		return "https://query.yahooapis.com/v1/public/yql" + "poll/" + "get";
	}
	
	public static String URL_ADD_TAGS ()
	{
		return "https://query.yahooapis.com/v1/public/yql" + "poll/" + "tag/" + "add";
	}
	
	public static String URL_REMOVE_TAGS ()
	{
		return "https://query.yahooapis.com/v1/public/yql" + "poll/" + "tag/" + "remove";
	}
}
