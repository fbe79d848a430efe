/*
 * Implements every WebApi call as a synchronous HTTP POST, and all callers share one instance.
 * Most methods join the fixed base address to a path or actionType query, wrap their arguments in
 * name/value pairs, hand them to PostMethod.setRequestBody along with a screen name or an empty
 * string, and then call execute. execute posts the pairs through HttpConnection, URL-decodes the
 * reply, parses it as JSON, and turns transport errors or a reply that is not OK into
 * ServiceException. Apart from the static instance and the base URL, the class keeps no state
 * between calls.
 */
package weldefen.android.api;

import android.util.Log;

import weldefen.android.http.HttpConnection;
import weldefen.android.http.PostMethod;
import weldefen.android.shell.MetaData;
import weldefen.android.user.UserType;
import weldefen.android.utils.JSONUtils;
import weldefen.android.utils.Period;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class WebApiImpl implements WebApi {
    /**
     * Created eagerly when the class loads. Together with the private constructor, this makes it
     * the only instance.
     */
    private static WebApiImpl instance = new WebApiImpl();
    private static String tag = "WebApi";
    /**
     * Built once at class load from MetaData.PayHostName and PayPort, so later changes to those
     * values do not reach the requests.
     */
    private static String URL = "http://" + MetaData.PayHostName + ":" + MetaData.PayPort;

    private WebApiImpl(){}

    public static WebApiImpl instance(){
        return instance;
    }

    /**
     * Sends whatever pairs the PostMethod reports. Every caller here calls setRequestBody first,
     * so the list includes the body.
     */
    private JSONObject execute(PostMethod method)throws ServiceException{
        return execute(method, method.getRequestParamList());
    }

    /**
     * Used directly by getUserInfoFromSdk, which supplies its own list. All other calls reach it
     * through the one-argument overload.
     */
    private JSONObject execute(PostMethod method, List<NameValuePair> nvPairs)throws ServiceException{
        String result;
        try {
            // The reply string is returned by this call, so the calling thread waits for the
            // network round trip.
            result = HttpConnection.syncConnect(method.getUrl(), nvPairs);
            // Logs the whole decoded-before body at debug level, including any tokens the server
            // returns.
            Log.d(tag, result);
        } catch (UnknownHostException e) {
            // UnknownHostException is a subclass of IOException, so Java requires this catch to
            // come first. Both cases throw the same shared CONNECT instance.
            throw ServiceException.CONNECT;
        } catch (IOException e) {
            throw ServiceException.CONNECT;
        } catch (Exception e) {
            // Any other failure is rethrown with only its message passed on.
            throw new ServiceException(e.getMessage());
        }

        // The single-argument URLDecoder.decode uses the platform default charset and turns each
        // '+' into a space. For example, "%7B%22a%22%3A1%7D" becomes {"a":1} before parsing.
        JSONObject response = JSONUtils.build(URLDecoder.decode(result));
        // JSONUtils.isOK decides success. On failure, the reply's errorCode and errorMessage
        // fields become the exception's code and message.
        if(!JSONUtils.isOK(response)){
            throw new ServiceException(JSONUtils.getInt(response, "errorCode"), 
                    JSONUtils.getString(response, "errorMessage"));
        }
        return response;
    }

    @Override
    public JSONObject activeCode(String scrn, String passwd, String accessToken, String code)throws ServiceException{
        // The action is chosen by the query string, and all arguments travel in the POST body.
        // scrn goes both into the screenName pair and into setRequestBody's second argument.
        String url = URL + "/activeCode?actionType=obtain";
        PostMethod method = new PostMethod(url);
        NameValuePair passwdNV = new BasicNameValuePair(WebApi.PASSWD, passwd);
        NameValuePair codeNV = new BasicNameValuePair(WebApi.CODE, code);
        NameValuePair usernameNV = new BasicNameValuePair(WebApi.SCREENNAME, scrn);
        NameValuePair accessTokenNV = new BasicNameValuePair(WebApi.ACCESS_TOKEN, accessToken);

        method.setRequestBody(new NameValuePair[]{passwdNV, codeNV, usernameNV, accessTokenNV}, scrn);

        return execute(method);
    }

    @Override
    public JSONObject createAccount(String scrn, String passwd, String avatarURL, String nickName, String email)throws ServiceException {
        // scrn is not added as a pair here. It reaches the request only through setRequestBody's
        // second argument.
        String url = URL + "/account?actionType=create";
        PostMethod method = new PostMethod(url);
        NameValuePair passwdNV = new BasicNameValuePair(WebApi.PASSWD, passwd);
        NameValuePair avatarNV = new BasicNameValuePair(WebApi.AVATAR_URL, avatarURL);
        NameValuePair nickNameNV = new BasicNameValuePair(WebApi.NICKNAME, nickName);
        NameValuePair emailNV = new BasicNameValuePair(WebApi.EMAIL, email);

        method.setRequestBody(new NameValuePair[]{passwdNV, avatarNV, nickNameNV, emailNV}, scrn);

        return execute(method);
    }
    
    @Override
    public JSONObject createAccountForThailand(String scrn, String passwd)
            throws ServiceException {
        // The Thailand endpoints select the action by path rather than by an actionType query.
        String url = URL + "/thailand/account/create";
        PostMethod method = new PostMethod(url);

        NameValuePair usernameNV = new BasicNameValuePair(WebApi.SCREENNAME, scrn);
        NameValuePair passwdNV = new BasicNameValuePair(WebApi.PASSWD, passwd);

        method.setRequestBody(new NameValuePair[]{usernameNV, passwdNV}, scrn);

        return execute(method);
    }

    @Override
    public JSONObject loginForThailand(String scrn, String passwd) throws ServiceException {
        String url = URL + "/thailand/account/login";
        PostMethod method = new PostMethod(url);

        NameValuePair usernameNV = new BasicNameValuePair(WebApi.SCREENNAME, scrn);
        NameValuePair passwdNV = new BasicNameValuePair(WebApi.PASSWD, passwd);

        method.setRequestBody(new NameValuePair[]{usernameNV, passwdNV}, scrn);

        return execute(method);
    }

    @Override
    public JSONObject login(String scrn, String passwd)throws ServiceException{
        // Posts to the same account endpoint as createAccount and bindAccount. Only
        // actionType=login distinguishes it.
        String url = URL + "/account?actionType=login";
        PostMethod method = new PostMethod(url);

        NameValuePair usernameNV = new BasicNameValuePair(WebApi.SCREENNAME, scrn);
        NameValuePair passwdNV = new BasicNameValuePair(WebApi.PASSWD, passwd);

        method.setRequestBody(new NameValuePair[]{usernameNV, passwdNV}, scrn);

        return execute(method);
    }

    @Override
    public JSONObject ologin(String objId)throws ServiceException{
        // The second argument to setRequestBody is the literal text "scrn". The id is sent under
        // the key "objId", not under WebApi.OBJECTID ("doId").
        String url = URL + "/account?actionType=ologin";
        PostMethod method = new PostMethod(url);

        NameValuePair objIdNV = new BasicNameValuePair("objId", objId);

        method.setRequestBody(new NameValuePair[]{objIdNV}, "scrn");

        return execute(method);
    }

    @Override
    public JSONObject autoLogin(String scrn, String passwd, String objId)throws ServiceException{
        String url = URL + "/gameLogin?actionType=gameLogin";
        PostMethod method = new PostMethod(url);

        NameValuePair usernameNV = new BasicNameValuePair(WebApi.SCREENNAME, scrn);
        NameValuePair passwdNV = new BasicNameValuePair(WebApi.PASSWD, passwd);
        // objId is posted under the accessToken key.
        NameValuePair accessTokenNV = new BasicNameValuePair(WebApi.ACCESS_TOKEN, objId);

        method.setRequestBody(new NameValuePair[]{usernameNV, passwdNV, accessTokenNV}, scrn);

        return execute(method);
    }

    @Override
    public JSONObject autoLogin(String scrn, String passwd, String objId, String category)
            throws ServiceException {
        String url = URL + "/gameLogin?actionType=gameLogin";
        PostMethod method = new PostMethod(url);

        NameValuePair usernameNV = new BasicNameValuePair(WebApi.SCREENNAME, scrn);
        NameValuePair passwdNV = new BasicNameValuePair(WebApi.PASSWD, passwd);
        NameValuePair accessTokenNV = new BasicNameValuePair(WebApi.ACCESS_TOKEN, objId);
        // This overload differs from the three-argument one only by this extra categoryId pair.
        NameValuePair categoryNV = new BasicNameValuePair(WebApi.CATEGORYID, category);
        method.setRequestBody(new NameValuePair[]{usernameNV, passwdNV, accessTokenNV, categoryNV}, scrn);

        return execute(method);
    }
    
    @Override
    public JSONObject bindAccount(String scrn, String passwd, int bindUserId,
            UserType userType, boolean newUser) throws ServiceException {
        String url = URL + "/account?actionType=bind";
        PostMethod method = new PostMethod(url);

        NameValuePair passwdNV = new BasicNameValuePair(WebApi.PASSWD, passwd);
        // Numbers are sent as decimal text; for example, bindUserId 42 becomes "42". userType is
        // sent as its integer code, and newUser true becomes "1".
        NameValuePair userIdNV = new BasicNameValuePair(WebApi.USERID, Integer.valueOf(bindUserId).toString());
        NameValuePair userTypeNV = new BasicNameValuePair(WebApi.USER_TYPE, Integer.valueOf(userType.getCode()).toString());
        NameValuePair newUserNV = new BasicNameValuePair(WebApi.NEWUSER, newUser ? "1" : "0");

        method.setRequestBody(new NameValuePair[]{passwdNV, userIdNV, userTypeNV, newUserNV}, scrn);

        return execute(method);
    }

    @Override
    public JSONObject getBalance(String accessToken, String scrn)throws ServiceException{
        String url = URL + "/payProxy?actionType=balance";
        PostMethod method = new PostMethod(url);

        NameValuePair accessTokenNV = new BasicNameValuePair(WebApi.ACCESS_TOKEN, accessToken);
        // scrn is posted twice: once under the nickName key and once as setRequestBody's second
        // argument.
        NameValuePair nickNameNV = new BasicNameValuePair(WebApi.NICKNAME, scrn);

        method.setRequestBody(new NameValuePair[]{accessTokenNV, nickNameNV}, scrn);

        return execute(method);
    }

    @Override
    public JSONObject getPackage(String accessToken, String scrn)throws ServiceException{
        // Sends only the token as a pair. scrn is passed only to setRequestBody.
        String url = URL + "/payProxy?actionType=package";
        PostMethod method = new PostMethod(url);

        NameValuePair accessTokenNV = new BasicNameValuePair(WebApi.ACCESS_TOKEN, accessToken);

        method.setRequestBody(new NameValuePair[]{accessTokenNV}, scrn);

        return execute(method);
    }

    @Override
    public JSONObject requestOrder(String accessToken, String scrn, String pack)throws ServiceException{
        String url = URL + "/payProxy?actionType=requestOrder";
        PostMethod method = new PostMethod(url);

        NameValuePair accessTokenNV = new BasicNameValuePair(WebApi.ACCESS_TOKEN, accessToken);
        NameValuePair packageNV = new BasicNameValuePair(WebApi.PACKAGE, pack);

        method.setRequestBody(new NameValuePair[]{accessTokenNV, packageNV}, scrn);

        return execute(method);
    }

    @Override
    public JSONObject cancelOrder(String accessToken, String scrn, String orderNO)throws ServiceException{
        String url = URL + "/payProxy?actionType=cancelOrder";
        PostMethod method = new PostMethod(url);

        NameValuePair accessTokenNV = new BasicNameValuePair(WebApi.ACCESS_TOKEN, accessToken);
        NameValuePair orderNV = new BasicNameValuePair(WebApi.ORDERNO, orderNO);

        method.setRequestBody(new NameValuePair[]{accessTokenNV, orderNV}, scrn);

        return execute(method);
    }

    /**
     * This call is not part of WebApi, so callers need the concrete WebApiImpl type. The order
     * number and serial go under orderNO and numberNO.
     */
    public JSONObject credit(String accessToken, String scrn, String orderNO, String number)throws ServiceException{
        String url = URL + "/payProxy?actionType=credit";
        PostMethod method = new PostMethod(url);

        NameValuePair accessTokenNV = new BasicNameValuePair(WebApi.ACCESS_TOKEN, accessToken);
        NameValuePair orderNONV = new BasicNameValuePair(WebApi.ORDERNO, orderNO);
        NameValuePair numberNONV = new BasicNameValuePair(WebApi.NUMBERNO, number);

        method.setRequestBody(new NameValuePair[]{accessTokenNV, orderNONV, numberNONV}, scrn);

        return execute(method);
    }

    @Override
    public JSONObject getInvoiceList(String accessToken, String scrn, Period period)throws ServiceException{
        String url = URL + "/payProxy?actionType=listInvoice";
        PostMethod method = new PostMethod(url);

        NameValuePair accessTokenNV = new BasicNameValuePair(WebApi.ACCESS_TOKEN, accessToken);
        // The period is sent as the decimal text of its getCode value.
        NameValuePair periodNV = new BasicNameValuePair(WebApi.PERIOD, String.valueOf(period.getCode()));

        method.setRequestBody(new NameValuePair[]{accessTokenNV, periodNV}, scrn);

        return execute(method);
    }

    @Override
    public JSONObject transfer(String accessToken, String scrn, String packId)throws ServiceException{
        String url = URL + "/payProxy?actionType=transfer";
        PostMethod method = new PostMethod(url);

        NameValuePair accessTokenNV = new BasicNameValuePair(WebApi.ACCESS_TOKEN, accessToken);
        // packId is sent under the same "package" key that requestOrder uses.
        NameValuePair packNV = new BasicNameValuePair(WebApi.PACKAGE, packId);

        method.setRequestBody(new NameValuePair[]{accessTokenNV, packNV}, scrn);

        return execute(method);
    }

    @Override
    public JSONObject chargeFromGame(String pack, String orderNo, String serial
            , String accessToken, String scrn)throws ServiceException{
        // The serial is sent under numberNO, the same key that credit uses for its number.
        String url = URL + "/payProxy?actionType=chargeFromGame";
        PostMethod method = new PostMethod(url);

        NameValuePair accessTokenNV = new BasicNameValuePair(WebApi.ACCESS_TOKEN, accessToken);
        NameValuePair packNV = new BasicNameValuePair(WebApi.PACKAGE, pack);
        NameValuePair orderNV = new BasicNameValuePair(WebApi.ORDERNO, orderNo);
        NameValuePair numberNV = new BasicNameValuePair(WebApi.NUMBERNO, serial);

        method.setRequestBody(new NameValuePair[]{accessTokenNV, packNV, orderNV, numberNV}, scrn);

        return execute(method);
    }

    /**
     * This overload is not part of WebApi. It posts to the same action as the five-argument
     * version and adds only a payType pair.
     */
    public JSONObject chargeFromGame(String pack, String orderNo, String serial
            , String accessToken, String scrn, String payType)throws ServiceException{
        String url = URL + "/payProxy?actionType=chargeFromGame";
        PostMethod method = new PostMethod(url);

        NameValuePair accessTokenNV = new BasicNameValuePair(WebApi.ACCESS_TOKEN, accessToken);
        NameValuePair packNV = new BasicNameValuePair(WebApi.PACKAGE, pack);
        NameValuePair orderNV = new BasicNameValuePair(WebApi.ORDERNO, orderNo);
        NameValuePair numberNV = new BasicNameValuePair(WebApi.NUMBERNO, serial);
        NameValuePair payTypeNV = new BasicNameValuePair("payType", payType);

        method.setRequestBody(new NameValuePair[]{accessTokenNV, packNV, orderNV, numberNV, payTypeNV}, scrn);

        return execute(method);
    }

    public JSONObject chargeForGoogle(String pack, String orderNo, String serial
            , String accessToken, String scrn, String signData, String signature)throws ServiceException{
        // This call posts to the chargeFromGame action as well. It adds signData and signature
        // pairs to the four that chargeFromGame sends.
        String url = URL + "/payProxy?actionType=chargeFromGame";
        PostMethod method = new PostMethod(url);

        NameValuePair accessTokenNV = new BasicNameValuePair(WebApi.ACCESS_TOKEN, accessToken);
        NameValuePair packNV = new BasicNameValuePair(WebApi.PACKAGE, pack);
        NameValuePair orderNV = new BasicNameValuePair(WebApi.ORDERNO, orderNo);
        NameValuePair numberNV = new BasicNameValuePair(WebApi.NUMBERNO, serial);
        NameValuePair signDataNV = new BasicNameValuePair("signData", signData);
        NameValuePair signatureNV = new BasicNameValuePair("signature", signature);

        method.setRequestBody(new NameValuePair[]{accessTokenNV, packNV, orderNV, numberNV
                , signDataNV, signatureNV}, scrn);

        return execute(method);
    }
    
    @Override
    public JSONObject getUserInfoFromSdk(String url, List<NameValuePair> params)throws ServiceException{
        // url is used as given, without the payment host prefix.
        PostMethod method = new PostMethod(url);
        // The empty array and empty name leave the method with only the parameters that PostMethod
        // adds itself. Those are then appended to the caller's list.
        method.setRequestBody(new NameValuePair[]{}, "");
        
        // This mutates the caller's list. An unmodifiable list makes addAll throw
        // UnsupportedOperationException.
        params.addAll(method.getRequestParamList());
        
        return execute(method, params);
    }

    @Override
    public JSONObject reqMobageCredential(String env)throws ServiceException{
        // The Mobage calls pass an empty string where other calls pass a screen name.
        String url = URL + "/mobage?actionType=reqCredential";
        PostMethod method = new PostMethod(url);

        NameValuePair envNV = new BasicNameValuePair("env", env);
        method.setRequestBody(new NameValuePair[]{envNV}, "");

        return execute(method);
    }

    @Override
    public JSONObject reqMobageAccessToken(String env, String verifier, String oauth_token, String oauth_token_secret)throws ServiceException{
        String url = URL + "/mobage?actionType=reqAccessToken";
        PostMethod method = new PostMethod(url);

        NameValuePair envNV = new BasicNameValuePair("env", env);
        NameValuePair verifierNV = new BasicNameValuePair("verifier", verifier);
        NameValuePair oauth_tokenNV = new BasicNameValuePair("oauth_token", oauth_token);
        NameValuePair oauth_token_secretNV = new BasicNameValuePair("oauth_token_secret", oauth_token_secret);
        // The OAuth token and its secret are posted as plain form fields alongside env and
        // verifier.
        method.setRequestBody(new NameValuePair[]{envNV, verifierNV, oauth_tokenNV, oauth_token_secretNV}, "");

        return execute(method);
    }
    
    @Override
    public JSONObject commitMobageTransaction(String env, String verifier,
            String oauth_token, String oauth_token_secret, String transactionId)throws ServiceException{
        String url = URL + "/mobage?actionType=commitTransaction";
        PostMethod method = new PostMethod(url);

        NameValuePair envNV = new BasicNameValuePair("env", env);
        NameValuePair verifierNV = new BasicNameValuePair("verifier", verifier);
        NameValuePair oauth_tokenNV = new BasicNameValuePair("oauth_token", oauth_token);
        NameValuePair oauth_token_secretNV = new BasicNameValuePair("oauth_token_secret", oauth_token_secret);
        NameValuePair transactionIdNV = new BasicNameValuePair("transactionId", transactionId);
        // This call sends the same four fields as reqMobageAccessToken plus transactionId.
        method.setRequestBody(new NameValuePair[]{envNV, verifierNV, oauth_tokenNV, oauth_token_secretNV, transactionIdNV}, "");

        return execute(method);
    }
}
