/*
 * Static helpers that build touch-sized views in code with a fixed dark palette. Sizes pass
 * through dp() or text(), which multiply by the shared factor k, so raising k enlarges fonts,
 * paddings and margins in views built afterwards, while views already created keep their sizes.
 * Corner radii and stroke widths use dpFixed() and ignore k. Buttons, chips, icon buttons and
 * cards all get their rounded background, touch ripple and clickability from pressable().
 */
package app.cylazo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** عناصر مساعدة صغيرة لبناء واجهة اللمس بدون ملفات XML. */
final class Ui {

    // ألوان ثابتة (مظهر داكن). تُستخدم مباشرة في كل الشاشات.
    static final int BG = Color.parseColor("#0F1419");
    static final int CARD = Color.parseColor("#1B232C");
    static final int BTN = Color.parseColor("#2A3440");
    static final int TEXT = Color.parseColor("#E8EAED");
    static final int DIM = Color.parseColor("#9AA5B1");
    static final int ACCENT = Color.parseColor("#5AB0FF");
    static final int ERR = Color.parseColor("#FF7A7A");

    /**
     * Mutable and shared by every screen; it is read only when a view is created.
     */
    static float k = 1f;   // معامل تكبير عام للخط والمسافات

    private Ui() {
    }

    static int dp(Context c, float v) {
        // Converts dp to pixels with k applied; for example, k 1.5, v 10 and density 2 give 30
        // pixels.
        return Math.round(k * v * c.getResources().getDisplayMetrics().density);
    }

    static int dpFixed(Context c, float v) {
        // Same conversion without k, so outlines and rounding keep their size when k changes.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable round(int color, float radiusDp, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dpFixed(c, radiusDp));
        return g;
    }

    static GradientDrawable outlined(int fill, int stroke, float radiusDp, Context c) {
        GradientDrawable g = round(fill, radiusDp, c);
        g.setStroke(dpFixed(c, 2), stroke);
        return g;
    }

    static GradientDrawable circle(int fill, int stroke, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(fill);
        // A stroke colour of 0 means no outline is drawn at all.
        if (stroke != 0) {
            g.setStroke(dpFixed(c, 2), stroke);
        }
        return g;
    }

    /** خلفية مستديرة بلون ثابت مع تموّج (Ripple) عند اللمس، وتجعل العنصر قابلاً للنقر. */
    static View pressable(View v, int color, float radiusDp, Context c) {
        // The rounded fill is the ripple's content layer.
        v.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44FFFFFF),
                round(color, radiusDp, c), null));
        // Set explicitly so that containers such as a LinearLayout also react to touch.
        v.setClickable(true);
        return v;
    }

    static TextView text(Context c, CharSequence s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        // Multiplies the size in sp by k, so all labels and buttons grow with the shared factor.
        t.setTextSize(k * sp);
        t.setTextColor(color);
        if (bold) {
            t.setTypeface(t.getTypeface(), Typeface.BOLD);
        }
        return t;
    }

    static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    static LinearLayout.LayoutParams lpMargin(Context c, int w, int h, float weight,
                                              int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h, weight);
        // Margins go through dp() and so scale with k; w and h are used as given, such as
        // MATCH_PARENT or WRAP_CONTENT.
        p.setMargins(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
        return p;
    }

    /** زر كبير مريح للمس. */
    static TextView button(Context c, CharSequence label, int bg, int fg, View.OnClickListener click) {
        TextView t = text(c, label, 15, fg, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        // Keeps the touch target at least 44 dp high even when the label is short.
        t.setMinHeight(dp(c, 44));
        pressable(t, bg, 10, c);
        t.setOnClickListener(click);
        return t;
    }

    /** رمز بلون ثابت. */
    static ImageView icon(Context c, int res, int color) {
        ImageView v = new ImageView(c);
        v.setImageResource(res);
        v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return v;
    }

    /** زر بأيقونة فقط — هدف لمس لا يقل عن 44dp. */
    static LinearLayout iconButton(Context c, int res, int sizeDp,
                                   View.OnClickListener click) {
        LinearLayout l = new LinearLayout(c);
        l.setGravity(Gravity.CENTER);
        l.addView(icon(c, res, TEXT), new LinearLayout.LayoutParams(
                dp(c, sizeDp), dp(c, sizeDp)));
        // Colour 0 gives no visible fill, so only the ripple shows on touch.
        pressable(l, 0, 22, c);
        l.setOnClickListener(click);
        l.setMinimumWidth(dp(c, 44));
        l.setMinimumHeight(dp(c, 44));
        return l;
    }

    /** شريحة اختيار — كبيرة كفاية للمس. */
    static TextView chip(Context c, CharSequence label, boolean on, View.OnClickListener click) {
        // The selected chip uses black bold text on ACCENT; the unselected one uses TEXT on BTN.
        TextView t = text(c, label, 14, on ? Color.BLACK : TEXT, on);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        t.setPadding(dp(c, 14), dp(c, 8), dp(c, 14), dp(c, 8));
        t.setMinHeight(dp(c, 40));
        pressable(t, on ? ACCENT : BTN, 20, c);
        t.setOnClickListener(click);
        return t;
    }

    static FixedCursorEditText edit(Context c, CharSequence hint, boolean multi, int sp) {
        FixedCursorEditText e = new FixedCursorEditText(c);
        e.setTextColor(TEXT);
        e.setHintTextColor(DIM);
        e.setHint(hint);
        // Unlike text(), this size is not multiplied by k.
        e.setTextSize(sp);
        e.setBackground(outlined(CARD, BTN, 8, c));
        e.setPadding(dp(c, 10), dp(c, 8), dp(c, 10), dp(c, 8));
        if (multi) {
            e.setSingleLine(false);
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            // Puts the text at the top of a tall multi-line box instead of centring it vertically.
            e.setGravity(Gravity.TOP | Gravity.START);
        } else {
            e.setSingleLine(true);
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        return e;
    }

    /** عنوان قسم رمادي داخل النماذج. */
    static TextView label(Context c, CharSequence s) {
        TextView t = text(c, s, 13, DIM, true);
        t.setPadding(dp(c, 2), dp(c, 12), 0, dp(c, 4));
        return t;
    }

    /** بطاقة في قائمة: عنوان + سطر ثانوي. */
    static LinearLayout card(Context c, CharSequence main, CharSequence sub, int mainColor,
                             View.OnClickListener click) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(dp(c, 14), dp(c, 10), dp(c, 14), dp(c, 10));
        TextView a = text(c, main, 17, mainColor, true);
        l.addView(a);
        // A null or empty second line adds no view, so the card holds only the title.
        if (sub != null && sub.length() > 0) {
            l.addView(text(c, sub, 13, DIM, false));
        }
        pressable(l, CARD, 10, c);
        if (click != null) {
            l.setOnClickListener(click);
        }
        // Set on the card itself so that a caller's plain addView keeps the full width and
        // vertical spacing.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, dp(c, 4), 0, dp(c, 4));
        l.setLayoutParams(p);
        return l;
    }

    static void toast(Context c, CharSequence s) {
        Toast.makeText(c, s, Toast.LENGTH_SHORT).show();
    }
}
