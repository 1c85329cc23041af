// SKELETON: to be written (compile placeholder)
package com.cytatro.firahabquran;
public class Installer {
    public interface Cb { void progress(int pct, long got, long total); void done(boolean ok, String err); }
    public static long start(android.app.Activity a, Updater.Info i, Cb cb) { return 0; }
}
