package com.cytatro.firahabquran;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.util.ReflectionHelpers;

/** View lookups shared by the screen tests. */
final class Views {
    private Views() { }

    /** The first view of type under v, depth first, whose text is text unless text is null. */
    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text))) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type, text);
            if (t != null) return t;
        }
        return null;
    }

    /** The text shown by the TextView that owner keeps in the field of that name. */
    static String text(Object owner, String field) {
        return ((TextView) ReflectionHelpers.getField(owner, field)).getText().toString();
    }
}
