/*
 * Holds one optimizer method as read by Optimizer.getMethodDescriptions: its name, action, icon,
 * login/password/custom-query flags and regions. The icon bitmap is downloaded lazily. The
 * selected method can be written to SharedPreferences under "opt_" keys with store, removed with
 * clear and rebuilt with read. Regions and the bitmap are never persisted, so a restored
 * description has an empty regions array and reloads its icon.
 */
package com.norvevel.android.balancerobot;

import android.content.SharedPreferences;
import android.graphics.Bitmap;

public class OptimizerMethodDesription {
    String name = "";
    String action = "";
    String iconUrl = "";
    Bitmap iconBitmap = null;
    boolean login = false;
    boolean password = false;
    boolean customQuery = false;
    /**
     * Optimizer never sets this, so it stays false unless read restores a stored value.
     */
    boolean mobileOperator = false;
    String[] regions = new String[0];
    
    /**
     * Downloads at most once while it succeeds: a failed download leaves iconBitmap null, so the
     * next call tries again. An empty or null iconUrl never triggers a download.
     */
    public Bitmap getBitmap() {
        if ((iconBitmap == null) && (iconUrl != null)&&(iconUrl.length()>0)) iconBitmap = Optimizer.downloadImage(iconUrl);
        return iconBitmap;
    }
    
    public String getName() {
        return name;
    }
    
    public String getAction() {
        return action;
    }
    
    public boolean getLogin() {
        return login;
    }
    
    public boolean getPassword() {
        return password;
    }
    
    public boolean getCustomQuery() {
        return customQuery;
    }
    
    public boolean getMobileOperator() {
        return mobileOperator;
    }
    
    public String[] getRegions() {
        return regions;
    }
    
    /**
     * commit writes synchronously, so the values are on disk when this returns.
     */
    public void store(SharedPreferences prefs) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("opt_name", name);
        ed.putString("opt_action", action);
        ed.putString("opt_icon_url", iconUrl);
        ed.putBoolean("opt_login", login);
        ed.putBoolean("opt_password", password);
        ed.putBoolean("opt_custom_query", customQuery);
        ed.putBoolean("opt_mobile_operator", mobileOperator);
        ed.commit();
    }
    
    /**
     * Only stages removals on the given editor; the caller must commit or apply it.
     */
    public static void clear(SharedPreferences.Editor ed) {
        ed.remove("opt_name");
        ed.remove("opt_action");
        ed.remove("opt_icon_url");
        ed.remove("opt_login");
        ed.remove("opt_password");
        ed.remove("opt_custom_query");
        ed.remove("opt_mobile_operator");
    }
    
    /**
     * Returns null when name or action was never stored, for example after clear. Other keys fall
     * back to an empty iconUrl and false flags.
     */
    public static OptimizerMethodDesription read(SharedPreferences prefs) {
        OptimizerMethodDesription d = new OptimizerMethodDesription();
        d.name = prefs.getString("opt_name", null);
        if (d.name == null) return null;
        d.action = prefs.getString("opt_action", null);
        if (d.action == null) return null;
        d.iconUrl = prefs.getString("opt_icon_url", "");
        d.iconBitmap = null;
        d.login = prefs.getBoolean("opt_login", false);
        d.password = prefs.getBoolean("opt_password", false);
        d.customQuery = prefs.getBoolean("opt_custom_query", false);
        d.mobileOperator = prefs.getBoolean("opt_mobile_operator", false);
        return d;
    }

}
