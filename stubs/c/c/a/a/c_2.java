/*
 * Stand-in for the outside alert dialog library's builder, under the short names that the screens
 * call. It hands on to an AlertDialog: a coloured header with the title and a tinted icon, the
 * message, and one or two coloured buttons whose listeners run when they are clicked.
 */
package c.c.a.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.TextView;

public class c_2 {
    private final Context context;
    private String title;
    private String message;
    private int headerColor;
    private int icon;
    private int iconTint;
    private boolean cancelable;
    private String positiveText;
    private String negativeText;
    private int positiveBackground;
    private int negativeBackground;
    private int positiveTextColor;
    private int negativeTextColor;
    private c.c.a.a.k.a_2 positiveListener;
    private c.c.a.a.k.a_2 negativeListener;

    public c_2(Context context) {
        this.context = context;
    }

    public c_2 m(String title) {
        this.title = title;
        return this;
    }

    public c_2 k(String message) {
        this.message = message;
        return this;
    }

    public c_2 h(int headerColor) {
        this.headerColor = headerColor;
        return this;
    }

    public c_2 j(int icon, int iconTint) {
        this.icon = icon;
        this.iconTint = iconTint;
        return this;
    }

    public c_2 g(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public c_2 u(String positiveText) {
        this.positiveText = positiveText;
        return this;
    }

    public c_2 q(String negativeText) {
        this.negativeText = negativeText;
        return this;
    }

    public c_2 w(int positiveBackground) {
        this.positiveBackground = positiveBackground;
        return this;
    }

    public c_2 s(int negativeBackground) {
        this.negativeBackground = negativeBackground;
        return this;
    }

    public c_2 v(int positiveTextColor) {
        this.positiveTextColor = positiveTextColor;
        return this;
    }

    public c_2 r(int negativeTextColor) {
        this.negativeTextColor = negativeTextColor;
        return this;
    }

    public c_2 t(c.c.a.a.k.a_2 positiveListener) {
        this.positiveListener = positiveListener;
        return this;
    }

    public c_2 p(c.c.a.a.k.a_2 negativeListener) {
        this.negativeListener = negativeListener;
        return this;
    }

    public void n() {
        TextView header = new TextView(context);
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        header.setPadding(padding, padding, padding, padding);
        header.setCompoundDrawablePadding(padding / 2);
        header.setText(title);
        header.setTextSize(18);
        if (headerColor != 0) {
            header.setBackgroundColor(context.getColor(headerColor));
        }
        if (iconTint != 0) {
            header.setTextColor(context.getColor(iconTint));
        }
        if (icon != 0) {
            Drawable drawable = context.getDrawable(icon).mutate();
            if (iconTint != 0) {
                drawable.setTint(context.getColor(iconTint));
            }
            header.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setCustomTitle(header)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText, (dialog, which) -> click(positiveListener));
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, (dialog, which) -> click(negativeListener));
        }
        AlertDialog dialog = builder.show();
        paint(dialog.getButton(DialogInterface.BUTTON_POSITIVE), positiveBackground, positiveTextColor);
        paint(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), negativeBackground, negativeTextColor);
    }

    private static void click(c.c.a.a.k.a_2 listener) {
        if (listener != null) {
            listener.a();
        }
    }

    private void paint(Button button, int background, int textColor) {
        if (button == null) {
            return;
        }
        if (background != 0) {
            button.setBackgroundColor(context.getColor(background));
        }
        if (textColor != 0) {
            button.setTextColor(context.getColor(textColor));
        }
    }
}
