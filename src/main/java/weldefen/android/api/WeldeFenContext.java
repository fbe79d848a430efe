/*
 * Holds one process-wide holder for a PayProxyBase and two activity references. init sets up
 * PreferenceUtils and creates the proxy from the same context, so getPayProxy returns null until
 * init runs, and each later init replaces the proxy.
 */
package weldefen.android.api;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import weldefen.android.billing.PayProxyBase;
import weldefen.android.utils.PreferenceUtils;

public class WeldeFenContext {
    private static WeldeFenContext instance = new WeldeFenContext();
    
    public FragmentActivity payActivity;
    public Activity chooseActivity; 
    
    private PayProxyBase payProxy;
    
    private WeldeFenContext(){
    }
    
    public static WeldeFenContext instance(){
        return instance;
    }
    
    public void init(Context context){
        PreferenceUtils.instance(context);
        payProxy = new PayProxyBase(context);
    }
    
    public PayProxyBase getPayProxy(){
        return payProxy;
    }
}
