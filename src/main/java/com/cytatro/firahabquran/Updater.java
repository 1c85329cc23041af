// SKELETON: to be written (compile placeholder)
package com.cytatro.firahabquran;
public class Updater {
    public static class Info { public int versionCode; public String versionName = "", notes = ""; }
    public static Info fetch() { return null; }
    public static void saveCheck(android.content.Context c, Info i, String err) {}
    public static boolean isNewer(Info i, android.content.Context c) { return false; }
    public static java.io.File verifiedApk(android.content.Context c, Info i, long id) { return null; }
}
