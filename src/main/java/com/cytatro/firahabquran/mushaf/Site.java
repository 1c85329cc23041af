/*
 * Delegates number formatting to Brand.ar for Arabic-Indic digits.
 */
package com.cytatro.firahabquran.mushaf;

public class Site {
    public static String arNum(int n){ return Brand.ar(n); }
}
