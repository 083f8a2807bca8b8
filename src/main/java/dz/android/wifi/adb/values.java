/*
 * Stores settings as strings in one private SharedPreferences file and reads them back with a
 * default taken from a string resource, parsing to boolean or float. set must supply a context
 * before any call. A boolean read is true only for the text true, in any case; a float read of
 * non-numeric text throws NumberFormatException.
 */
package dz.android.wifi.adb;

import android.content.Context;
import android.content.SharedPreferences;

public class values
{
    private static Context mContext;
    private static final String  DATA_KEY = "ADB_DATA";

    public static void set(Context c)
    {
        mContext = c;
    }

    public static String getString(String key, int ResId)
    {
        String DefaultValue=mContext.getResources().getString(ResId);
        return retrieve(key, DefaultValue);
    }
    public static boolean getBoolean(String key, int ResId)
    {
        String DefaultValue=mContext.getResources().getString(ResId);
        return Boolean.parseBoolean(retrieve(key, DefaultValue));
    }
    public static float getFloat(String key, int ResId)
    {
        String DefaultValue=mContext.getResources().getString(ResId);
        return Float.valueOf(retrieve(key, DefaultValue));
    }
    public static void setString(String key, String val)
    {
        store(key, val);
    }
    public static void setBoolean(String key, boolean val)
    {
        store(key, Boolean.toString(val));
    }
    public static void setFloat(String key, float val)
    {
        store(key, Float.toString(val));
    }
    private static void store(String key, String val)
    {
        SharedPreferences sharedPref = mContext.getSharedPreferences(DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key,val);
        // apply writes to disk asynchronously, but later reads in this process already see the new
        // value.
        editor.apply();
    }
    private static String retrieve(String key, String default_val)
    {
        SharedPreferences sharedPref = mContext.getSharedPreferences(DATA_KEY,Context.MODE_PRIVATE);
        return sharedPref.getString(key, default_val);
    }
}
