/*
 * Paints the full-screen themed background behind the app. Each draw fills a diagonal
 * background-surface-background gradient, then adds a decoration chosen by the theme id, or a soft
 * corner glow for any other id. Only the matrix rain animates, by redrawing every 130 ms while the
 * view is shown. The view is hidden from accessibility services.
 */
package com.gardario.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

final class ThemeBackdrop extends View {
    /**
     * Starts with the first palette until setTheme is called.
     */
    private ThemePalette theme = ThemePalette.ALL[0];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    ThemeBackdrop(Context context) { super(context); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
    void setTheme(ThemePalette next) { theme = next; invalidate(); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        paint.setShader(new LinearGradient(0,0,w,h,new int[]{theme.background,theme.surface,theme.background},null,Shader.TileMode.CLAMP));
        canvas.drawRect(0,0,w,h,paint);
        paint.setShader(null);
        String id = theme.id;
        if (id.equals("matrix")) {
            paint.setTypeface(Typeface.MONOSPACE);
            float size = Math.max(14f, 13f * getResources().getDisplayMetrics().density);
            paint.setTextSize(size);
            // The beat advances once per 130 ms, the same as the redraw delay, so each frame moves
            // the rain one step.
            long beat = SystemClock.uptimeMillis() / 130L;
            for (int column=0; column<18; column++) {
                float x = column * w / 18f + w / 36f;
                long speed = 3 + column % 4;
                // Each column falls at 3 to 6 pixels per beat, offset by column*71 so the columns
                // stay out of step. The modulo wraps y from -12 glyph heights up to h, so the
                // whole 12-glyph trail enters from above and leaves below before restarting.
                float y = ((beat * speed + column * 71L) % (h + size * 12)) - size * 12;
                for (int row=0; row<12; row++) {
                    // Katakana glyphs starting at U+30A0.
                    int value = 12448 + Math.floorMod(column * 31 + row * 7 + (int) beat / 4, 80);
                    // Opacity rises from 25 at the top glyph to 157 at row 11, so the leading
                    // glyph at the bottom of the trail is brightest.
                    paint.setColor(alpha(theme.accent, 25 + row * 12));
                    canvas.drawText(String.valueOf((char) value), x, y + row * size, paint);
                }
            }
            // Redraws stop when the view is not visible and resume on its next draw.
            if (isShown()) postInvalidateDelayed(130);
        } else if (id.equals("synthwave") || id.equals("vaporwave") || id.equals("webcore") || id.equals("electric") || id.equals("lime")) {
            float horizon = h * 0.52f;
            paint.setStrokeWidth(Math.max(1f, w / 500f));
            paint.setColor(alpha(theme.second, 70));
            // Fifteen lines fan out from the horizon centre, w/5 apart at the bottom edge; the
            // outer ones end beyond the screen to suggest perspective.
            for (int i=-7; i<=7; i++) canvas.drawLine(w / 2f, horizon, w / 2f + i * w / 5f, h, paint);
            // Each gap grows by 1.42x plus 3, giving offsets of 8, 14.36, 23.39 and so on below
            // the horizon, so the lines spread out toward the viewer.
            for (float y=horizon + 8f; y<h; y = horizon + (y - horizon) * 1.42f + 3f) canvas.drawLine(0,y,w,y,paint);
            paint.setShader(new LinearGradient(0,horizon-w*0.24f,0,horizon,new int[]{alpha(theme.accent,130),alpha(theme.second,20)},null,Shader.TileMode.CLAMP));
            canvas.drawCircle(w*0.72f,horizon-w*0.18f,w*0.16f,paint);
            paint.setShader(null);
        } else if (id.equals("aero") || id.equals("y2k") || id.equals("barbiecore") || id.equals("violet")) {
            for (int i=0; i<7; i++) {
                // The modular steps scatter the bubbles without randomness; for example, i=1 sits
                // at 0.37w, 0.23h and i=3 at 0.11w, 0.69h.
                float cx = (i * 37 % 100) / 100f * w;
                float cy = (i * 23 % 100) / 100f * h;
                // The radius cycles through 0.07w, 0.13w and 0.19w.
                float radius = w * (0.07f + (i % 3) * 0.06f);
                paint.setColor(alpha(i % 2 == 0 ? theme.second : theme.accent, theme.light ? 35 : 25));
                canvas.drawCircle(cx,cy,radius,paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(alpha(theme.light ? Color.WHITE : theme.second, 80));
                canvas.drawCircle(cx,cy,radius,paint);
                // The paint is shared across every draw, so its style is reset to FILL after each
                // outline.
                paint.setStyle(Paint.Style.FILL);
            }
            if (id.equals("y2k")) {
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); paint.setColor(alpha(theme.second,100));
                canvas.drawOval(w*0.1f,h*0.25f,w*0.9f,h*0.5f,paint);
                paint.setStyle(Paint.Style.FILL);
            }
        } else if (id.equals("dreamcore")) {
            paint.setColor(alpha(theme.second, 40));
            canvas.drawCircle(w*0.8f, h*0.22f, w*0.16f, paint);
            paint.setColor(alpha(theme.accent, 110));
            // 24 dots of 1 to 3 px, placed by fixed multipliers modulo 101 and 97 so the pattern
            // is stable from frame to frame.
            for (int i=0; i<24; i++) canvas.drawCircle((i*71%101)*w/101f, (i*43%97)*h/97f, i%3+1, paint);
        } else if (id.equals("liminal") || id.equals("win98")) {
            paint.setColor(alpha(theme.line,40)); paint.setStrokeWidth(1);
            for(float x=0;x<w;x+=w/8f) canvas.drawLine(x,0,x,h,paint);
            // Both directions step by w/8, so the cells are square.
            for(float y=0;y<h;y+=w/8f) canvas.drawLine(0,y,w,y,paint);
        } else {
            paint.setShader(new RadialGradient(w * 0.8f, h * 0.22f, Math.max(w, h) * 0.6f, new int[]{alpha(theme.second, 25), Color.TRANSPARENT}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(null);
        }
    }

    /**
     * Replaces the alpha byte and keeps the RGB; opacity is masked to 0..255, so 300 would become
     * 44.
     */
    private int alpha(int color, int opacity) { return ((opacity & 0xff) << 24) | (color & 0xffffff); }
}
