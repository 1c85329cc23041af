// SKELETON: to be written (compile placeholder)
package com.cytatro.firahabquran;
public class Adhan {
    public static void fire(android.content.Context c) {}
    public static void firePre(android.content.Context c) {}
}
