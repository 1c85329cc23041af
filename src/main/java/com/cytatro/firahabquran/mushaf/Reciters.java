/*
 * Parallel arrays indexed by reciter position: full names, short names and per-ayah audio URL
 * formats whose two %03d fields take surah then ayah, so surah 2, ayah 5 gives 002005.
 */
package com.cytatro.firahabquran.mushaf;

public class Reciters {
    public static final String[] NAMES = {
        "الشيخ محمد صديق المنشاوي","الشيخ عبد الباسط عبد الصمد",
        "الشيخ محمود علي البنا","الشيخ محمد جبريل"};
    public static final String[] SHORT = {"المنشاوي","عبد الباسط","البنا","جبريل"};
    public static final String[] AYAH = {
        "https://everyayah.com/data/Minshawy_Murattal_128kbps/%03d%03d.mp3",
        "https://everyayah.com/data/Abdul_Basit_Murattal_64kbps/%03d%03d.mp3",
        "https://everyayah.com/data/mahmoud_ali_al_banna_32kbps/%03d%03d.mp3",
        "https://everyayah.com/data/Muhammad_Jibreel_64kbps/%03d%03d.mp3"
    };
}
