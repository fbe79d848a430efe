/*
 * Holds a URL and the caller's pairs exactly as given, adding no game code, time or sign as
 * PostMethod does.
 */
package weldefen.android.http;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * A post whose caller gives every pair itself, sign and time included.
 */
public class SharePostMethod {

    private String url;

    private List<NameValuePair> params = new ArrayList<NameValuePair>();

    public SharePostMethod(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Replaces any earlier pairs with a new list, so later writes to the array do not reach it.
     */
    public void setRequestBody(NameValuePair[] pairs) {
        params = new ArrayList<NameValuePair>(Arrays.asList(pairs));
    }

    public List<NameValuePair> getRequestParamList() {
        return params;
    }
}
