// SKELETON: to be written (compile placeholder)
package com.cytatro.firahabquran;
public class MushafText extends android.widget.TextView {
    public static class Band { public Band(int s, int e, int c) {} }
    public final java.util.List<Band> bands = new java.util.ArrayList<>();
    public MushafText(android.content.Context c) { super(c); }
}
