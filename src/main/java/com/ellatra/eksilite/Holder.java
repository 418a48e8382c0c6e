/*
 * Static state shared across screens: the login cookies sent with requests, the theme flag, the
 * running MainActivity, and the base URL that is prefixed to relative links.
 */
package com.ellatra.eksilite;

import java.util.ArrayList;
import java.util.Map;

public class Holder {
    public static Map<String,String> loginCookies = null;
    public static ArrayList<Entry> gundemEntries = null;
    public static boolean limonTema;
    public static MainActivity mainActivity;
    public static boolean isRefreshedRightNow = false;
    public static boolean isRefreshedBefore;

    public static String baseURL = "https://eksisozluk.com";
}
