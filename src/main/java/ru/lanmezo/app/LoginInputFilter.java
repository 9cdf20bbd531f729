/*
 * Input filter that removes every character except ASCII letters, digits and . - _ @ from typed or
 * pasted text.
 */
package ru.lanmezo.app;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets only the characters of a login through: latin letters, digits and . _ - @
 */
public class LoginInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // sb stays null while every character so far passes; returning null tells the framework to
        // keep the input unchanged.
        StringBuilder sb = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || ".-_@".indexOf(c) >= 0;
            // At the first rejected character the copy starts with the accepted prefix; for
            // example, "ab!c" gives "ab" and then "abc".
            if (!ok && sb == null)
                sb = new StringBuilder(source.subSequence(start, i));
            else if (ok && sb != null)
                sb.append(c);
        }
        return sb;
    }
}
