/*
 * Declares the remote account, payment and Mobage calls that the client can make, plus the form
 * field names those calls send. Each call returns the parsed JSON reply and signals a failure with
 * ServiceException. WebApiImpl is the implementation shown here: it posts each call's arguments
 * under these names and returns the server's JSON object.
 */
package weldefen.android.api;

import weldefen.android.user.UserType;
import weldefen.android.utils.Period;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public interface WebApi {
    /**
     * Interface fields are implicitly public, static and final, so none of these names can be
     * reassigned even though the declarations omit final. WebApiImpl uses them as the keys of the
     * name/value pairs it posts, so changing a value changes what the server receives.
     */
    public static String ACCESS_TOKEN = "accessToken";
    public static String ACCOUNT_OBJECT = "accountObject";
    public static String ADMIN_SIGNSTR = "adminSign";
    public static String ADMIN_SIGN_CODE = "YOUR_ADMIN_SIGN_CODE";
    public static String AREA = "area";
    public static String ASSOCIATION_TYPE = "associationType";
    public static String AVATAR_URL = "avatarUrl";
    public static String CATEGORYID = "categoryId";
    public static String CODE = "code";
    public static String CURRENCY = "currency";
    public static String EMAIL = "email";
    public static String FRIEND_LIST = "friendList";
    public static String GAMECODE = "gameCode";
    public static String GAME_AREAS = "gameAreas";
    public static String IP = "ip";
    public static String LOCALE = "locale";
    public static String MAC = "mac";
    public static String NEWUSER = "newUser";
    public static String NICKNAME = "nickName";
    public static String NUMBERNO = "numberNO";
    public static String OBJECTID = "doId";
    public static String ORDERID = "orderId";
    public static String ORDERNO = "orderNO";
    public static String PACKAGE = "package";
    public static String PASSWD = "passwd";
    public static String PAY_SOURCE = "paySource";
    public static String PERIOD = "period";
    public static String SCREENNAME = "screenName";
    public static String SID = "sid";
    public static String SIGNSTR = "sign";
    public static String SOURCE = "source";
    public static String TIMESTR = "time";
    public static String USERID = "userId";
    public static String USER_TYPE = "userType";
    public static String VALUE = "value";

    public JSONObject activeCode(String scrn, String passwd, String accessToken, String code) throws ServiceException;
    /**
     * WebApiImpl sends objId under the accessToken key, not under OBJECTID.
     */
    public JSONObject autoLogin(String scrn, String passwd, String objId)throws ServiceException;
    /**
     * Posts to the same endpoint as the three-argument overload and also sends category under
     * categoryId.
     */
    public JSONObject autoLogin(String scrn, String passwd, String objId, String category)throws ServiceException;
    /**
     * The implementation sends userType as its numeric code and newUser as "1" or "0". selfScrn is
     * not posted as a field. It is passed only as the second argument of setRequestBody.
     */
    public JSONObject bindAccount(String selfScrn, String passwd, int bindUserId,
            UserType userType, boolean newUser)throws ServiceException;
    public JSONObject cancelOrder(String accessToken, String scrn, String orderNO)throws ServiceException;
    public JSONObject commitMobageTransaction(String env, String verifier,
            String oauth_token, String oauth_token_secret, String transactionId)throws ServiceException;
    public JSONObject createAccount(String scrn, String passwd, String avatarURL, String nickName, String email)throws ServiceException;
    public JSONObject getBalance(String accessToken, String scrn)throws ServiceException;
    public JSONObject getInvoiceList(String accessToken, String scrn, Period period)throws ServiceException;
    public JSONObject getPackage(String accessToken, String scrn)throws ServiceException;
    /**
     * Unlike the other calls, url is the full target and is not joined to the payment host. The
     * implementation appends its own request parameters to params, so the list must accept
     * additions.
     */
    public JSONObject getUserInfoFromSdk(String url, List<NameValuePair> params)throws ServiceException;
    public JSONObject login(String scrn, String passwd)throws ServiceException;
    public JSONObject loginForThailand(String scrn, String passwd)throws ServiceException;
    public JSONObject reqMobageCredential(String env)throws ServiceException;
    public JSONObject reqMobageAccessToken(String env, String verifier,
            String oauth_token, String oauth_token_secret)throws ServiceException;
    public JSONObject requestOrder(String accessToken, String scrn, String pack)throws ServiceException;
    public JSONObject ologin(String objId)throws ServiceException;
    public JSONObject transfer(String accessToken, String scrn, String packId)throws ServiceException;
    public JSONObject chargeFromGame(String pack, String orderNo, String serial,
            String accessToken, String selfScrn)throws ServiceException;

    /**
     * The declaration omits public, but interface methods are implicitly public, so this one is as
     * visible as the others.
     */
    JSONObject createAccountForThailand(String scrn, String passwd)
            throws ServiceException;
}
