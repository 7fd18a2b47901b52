/*
 * Stand-in for the Toasty library (es.dmoral:toasty), which no registry here serves.
 * Only the calls the app makes: an info or error toast showing the given text.
 */
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

public final class Toasty {

    private static final int INFO_COLOR = Color.parseColor("#3F51B5");
    private static final int ERROR_COLOR = Color.parseColor("#D50000");

    private Toasty() {
    }

    public static Toast info(Context context, CharSequence message, int duration, boolean withIcon) {
        // With withIcon set, this stub puts a text glyph before the message; Toasty itself shows
        // an icon image beside the text.
        return custom(context, withIcon ? "ⓘ " + message : message, duration, INFO_COLOR);
    }

    public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) {
        return custom(context, withIcon ? "✕ " + message : message, duration, ERROR_COLOR);
    }

    private static Toast custom(Context context, CharSequence message, int duration, int color) {
        Toast toast = new Toast(context);
        TextView text = new TextView(context);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        text.setPadding(padding, padding / 2, padding, padding / 2);
        text.setTextColor(Color.WHITE);
        text.setText(message);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(padding * 2);
        text.setBackground(background);
        toast.setView(text);
        toast.setDuration(duration);
        return toast;
    }
}
