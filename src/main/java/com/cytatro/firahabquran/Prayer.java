// SKELETON: to be written (compile placeholder)
package com.cytatro.firahabquran;
public class Prayer {
    public static final String[] NAMES = {"الفجر","الشروق","الظهر","العصر","المغرب","العشاء"};
    public static double[] times(android.content.Context c, java.util.Calendar now) { return new double[6]; }
    public static int nextIndex(double[] t) { return 0; }
    public static long nextAt(double[] t, int i) { return 0; }
    public static String cityName(android.content.Context c) { return ""; }
    public static String label(double t) { return ""; }
}
