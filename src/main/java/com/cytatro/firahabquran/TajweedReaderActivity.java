// SKELETON: to be written (compile placeholder)
package com.cytatro.firahabquran;
public class TajweedReaderActivity extends android.app.Activity {}
