// SKELETON: to be written (compile placeholder)
package com.cytatro.firahabquran;
public class InstallPrompt {
    public static String fileName(android.content.Context c, long id) { return ""; }
    public static void ready(android.content.Context c, String name) {}
}
