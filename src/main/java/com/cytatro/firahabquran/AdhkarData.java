// SKELETON: to be written (compile placeholder)
package com.cytatro.firahabquran;
public class AdhkarData {
    public static class Item { public String text, count; }
    public static final Item[] MORNING = {}, EVENING = {};
}
