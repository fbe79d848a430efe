package weldefen.android.http;

import weldefen.android.api.WebApi;
import weldefen.android.shell.MetaData;
import weldefen.android.utils.MD5;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * A platform call: the caller's pairs plus the game code, source, time and a sign made from the
 * screen name, the game code and that time.
 */
public class PostMethod {

    private String url;

    private List<NameValuePair> params = new ArrayList<NameValuePair>();

    public PostMethod(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setRequestBody(NameValuePair[] pairs, String scrn) {
        params = new ArrayList<NameValuePair>(Arrays.asList(pairs));
        String time = String.valueOf(System.currentTimeMillis());
        params.add(new BasicNameValuePair(WebApi.GAMECODE, MetaData.GameCode));
        params.add(new BasicNameValuePair(WebApi.SOURCE, MetaData.Source));
        params.add(new BasicNameValuePair(WebApi.TIMESTR, time));
        params.add(new BasicNameValuePair(WebApi.SIGNSTR,
                MD5.encode(scrn + "_SIGN_SALT_" + MetaData.GameCode + "_" + time)));
    }

    public List<NameValuePair> getRequestParamList() {
        return params;
    }
}
