package com.callalix.app.testing;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Prints a screen as text (its visible views, their ids and texts) when the system property
 * callalix.show is true: the README's start command shows the app's first screens this way.
 */
public final class ScreenPrinter {

    private ScreenPrinter() {
    }

    public static void show(String title, View root) {
        if (!Boolean.getBoolean("callalix.show")) {
            return;
        }
        StringBuilder out = new StringBuilder("==== ").append(title).append(" ====\n");
        print(root, "", out);
        System.out.println(out);
    }

    private static void print(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() > 0x00ffffff) { // a resource id; generated ids have no name
            out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString().replace('\n', ' ');
            out.append(" \"").append(text.length() > 60 ? text.substring(0, 60) + "…" : text).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ", out);
            }
        }
    }
}
