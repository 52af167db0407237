package com.sybevio.app;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import org.json.JSONObject;

public final class GameView extends View {
    final int[] colors;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    GarageModel garageModel;
    boolean online;
    int[] renderGarage;
    boolean stockRender;
    int riderPreview;

    void particle(Canvas c, RaceWorld.Particle s, float cam) {
        // a is the remaining share of the particle's life and drives fade and size; z lifts the
        // particle up the screen, and x is shifted into camera space.
        float a = s.life / s.maxLife, x = s.x - cam, y = s.y - s.z;
        if (s.kind == 7) {
            float h = s.size * a;
            poly(c, alpha(s.color, a), x, y - h, x + h * .6f, y, x, y + h, x - h * .6f, y);
        } else if (s.kind == 5) {
            // Opacity is doubled and capped at 1, so debris stays fully opaque until a drops below
            // 0.5.
            float fade = Math.min(1f, a * 2f); float sz = Math.max(4f, s.size);
            // The debris shapes are drawn in a box of about ±6 units, so scaling by sz/6 makes
            // them sz wide (size 12 gives scale 2); sz is at least 4.
            c.save(); c.translate(x, y); c.rotate(s.angle); c.scale(sz / 6f, sz / 6f);
            int m = alpha(s.color, fade), tire = alpha(-3630, fade), rim = alpha(-15259851, fade);
            // The shape comes from the truncated raw size, not sz, so the same size always gives
            // the same piece; a negative size gives a negative remainder and falls to default.
            switch ((int) s.size % 4) {
                case 0:
                    round(c, -3, -3, 6, 10, 2, m); rect(c, -1.4f, -7, 2.8f, 5, m); rect(c, -1.8f, -8, 3.6f, 2, rim); rect(c, -2.5f, 0, 5, 3, tire); break;
                case 1:
                    round(c, -4, -6, 8, 12, 2, m); oval(c, -4, -7, 8, 3, tire); oval(c, -4, 4, 8, 3, tire); line(c, -1, -5.5f, 1, -5.5f, rim, 1); line(c, -2, -2, 2, 1, tire, 2); break;
                case 2:
                    poly(c, tire, -6, -2, -3, -6, 2, -4, 6, -1, 4, 5, -2, 6, -5, 2); line(c, -3, -4, 1, 1, alpha(-6509907, fade), 1); line(c, 1, 1, 4, 4, alpha(-6509907, fade), 1); break;
                default:
                    poly(c, m, -6, -5, -3, -4, 0, -5, 3, -4, 6, -5, 5, 5, 2, 4, -1, 5, -4, 4, -6, 5); rect(c, -3, -2, 6, 4, tire); line(c, -5, -3, 5, -3, rim, 1); line(c, -5, 3, 5, 3, rim, 1); break;
            }
            c.restore();
        } else if (s.kind == 2) {
            // The puff widens as it fades: at a=1 it is 2×size wide, at a=0 it is 3×size.
            oval(c, x - s.size, y - s.size * .5f, s.size * (3f - a), s.size * (2f - a), alpha(s.color, a * .4f));
        } else if (s.kind == 3) {
            oval(c, x - s.size, y - s.size * .3f, s.size * 2f, s.size * .6f, alpha(s.color, a * .75f));
        } else if (s.kind == 4) {
            // The ring grows from radius 0 at a=1 to 55 at a=0 while its stroke thins to nothing.
            p.setColor(alpha(s.color, a)); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3f * a);
            // p is shared by every draw call, so its style goes back to FILL after the stroke.
            c.drawCircle(x, y, (1f - a) * 55f, p); p.setStyle(Paint.Style.FILL);
        } else {
            c.save(); c.translate(x, y); c.rotate(s.angle);
            rect(c, -s.size, -2, s.size * 2f, 5, alpha(s.color, a)); rect(c, -s.size, -2, s.size * 2f, 1, alpha(-3630, a * .6f)); c.restore();
        }
    }

    void wheel(Canvas c, float cx, float cy, float r, float a) {
        circle(c, cx, cy, r, -15259851); circle(c, cx - 1, cy - 1, r - 2, -13613743); circle(c, cx, cy, r * .66f, -6178885); circle(c, cx, cy, r * .49f, -12887705);
        for (int i = 0; i < 6; i++) {
            // Six spokes 60° apart, turned by the wheel angle a in radians.
            double th = a + i * 3.1415927f / 3f;
            line(c, cx + (float) Math.cos(th) * r * .18f, cy + (float) Math.sin(th) * r * .18f,
                    cx + (float) Math.cos(th) * r * .58f, cy + (float) Math.sin(th) * r * .58f, -3154467, r > 15 ? 1.5f : 1f);
        }
        circle(c, cx, cy, 2.7f, -19645); line(c, cx - .5f * r, cy - .65f * r, cx - .1f * r, cy - .82f * r, -9468530, 1.5f);
    }

    int vehiclePaintShade(int player, int source, float factor) {
        // renderGarage[3] takes priority over the model; with neither present the paint is 0,
        // meaning unpainted.
        int paint = renderGarage != null ? renderGarage[3] : garageModel == null ? 0 : garageModel.paints[player];
        // a garage paint replaces the colour but keeps the source alpha
        return stockRender || online && renderGarage == null || paint == 0 ? source :
                (shade(GarageModel.PALETTE[paint], factor) & 0xffffff) | (source & 0xff000000);
    }

    /**
     * Any t outside 0–2 draws the last layout. Parts are painted back to front, so call order
     * decides what overlaps the rider.
     */
    void vehicle(Canvas c, int t, float wheel, boolean drawRider, float lean) {
        if (t != 3) {
            // Type 3 draws its own wheels; type 2 gets a small rear and a large front wheel.
            wheel(c, -29, -15, t == 2 ? 5 : 8, wheel);
            wheel(c, 41, -15, t == 2 ? 10 : 8, wheel);
        }
        if (t == 0) {
            line(c, -34, -25, 39, -25, vehiclePaintShade(t, -7558483, .80f), 5); line(c, -34, -25, -36, -8, -15259851, 5); line(c, 35, -25, 37, -9, -15259851, 5);
            if (drawRider) body(c, t, -8, -47, lean, wheel);
            poly(c, vehiclePaintShade(t, -11370877, 1.05f), -50, -61, 39, -61, 52, -55, -40, -55); poly(c, vehiclePaintShade(t, 1433060030, .72f), 39, -61, 52, -55, 34, -25, 27, -31);
            poly(c, vehiclePaintShade(t, 1150470338, .90f), -48, -55, 50, -55, 34, -25, -39, -25); line(c, -48, -55, 50, -55, -15259851, 5); line(c, -48, -55, -39, -25, -15259851, 5); line(c, -39, -25, 34, -25, -15259851, 5); line(c, 34, -25, 50, -55, -15259851, 5);
            for (int i = 0; i < 7; i++) line(c, -40 + i * 13, -54, -34 + i * 11, -27, vehiclePaintShade(t, -5646898, 1.24f), 2);
            line(c, -44, -40, 42, -40, vehiclePaintShade(t, -4728110, 1.16f), 2); line(c, -48, -57, 50, -57, vehiclePaintShade(t, -1970464, 1.30f), 2); line(c, -50, -61, -64, -66, -15259851, 5);
            round(c, -69, -70, 22, 7, 3, -1085370); round(c, 5, -48, 20, 16, 2, -1741755); text(c, "07", 8, -36, 12, -3630); wheel(c, -35, -9, 10, wheel); wheel(c, 37, -9, 10, wheel);
        } else if (t == 1) {
            poly(c, vehiclePaintShade(t, -6527688, .62f), -42, -81, -22, -79, -20, -34, -34, -32); line(c, -42, -80, -34, -31, -15259851, 7); line(c, -41, -80, -34, -33, vehiclePaintShade(t, -2380951, 1.13f), 4);
            for (int i = 0; i < 3; i++) line(c, -38, -71 + i * 11, -21, -70 + i * 11, vehiclePaintShade(t, -2710943, 1.05f), 4);
            poly(c, vehiclePaintShade(t, -2645659, 1.00f), -34, -37, 25, -37, 32, -31, -29, -30); line(c, -27, -29, -22, -10, vehiclePaintShade(t, -5605048, .70f), 6); line(c, 22, -29, 32, -10, vehiclePaintShade(t, -5605048, .70f), 6);
            if (drawRider) body(c, t, 0, -43, lean, wheel); line(c, -27, -55, 29, -55, -15259851, 7); line(c, -27, -57, 29, -57, vehiclePaintShade(t, -2312323, 1.18f), 4);
            Path tail = new Path(); tail.moveTo(-50, -17); tail.quadTo(0, 3, 50, -15); p.setColor(vehiclePaintShade(t, -4354476, .78f)); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(6); c.drawPath(tail, p); p.setStyle(Paint.Style.FILL); wheel(c, -31, -7, 8, wheel); wheel(c, 33, -7, 8, wheel);
        } else if (t == 2) {
            line(c, -32, -30, -31, -3, -15259851, 5); line(c, -31, -3, -20, -3, -15259851, 5); if (drawRider) body(c, t, -23, -48, lean, wheel);
            poly(c, vehiclePaintShade(t, -156316, 1.28f), -48, -57, 47, -57, 58, -48, -35, -48); poly(c, vehiclePaintShade(t, -8831438, .50f), -42, -54, 44, -54, 47, -49, -37, -49); poly(c, vehiclePaintShade(t, -1480119, .95f), -48, -50, 58, -50, 34, -24, -28, -24);
            poly(c, vehiclePaintShade(t, -4501959, .65f), 58, -50, 47, -56, 27, -30, 34, -24); line(c, -42, -46, 48, -46, vehiclePaintShade(t, -17289, 1.40f), 2); line(c, -48, -55, -66, -61, -15259851, 6); round(c, -72, -64, 20, 6, 2, -1134513);
            text(c, "03", 1, -29, 17, -9046); wheel(c, 36, -11, 12, wheel);
        } else {
            line(c, -23, -74, -23, -33, -15259851, 7); poly(c, vehiclePaintShade(t, -12820349, .72f), -25, -71, -12, -70, -11, -34, -23, -34);
            line(c, -21, -33, 23, -33, -15259851, 7); line(c, -21, -29, 33, -12, vehiclePaintShade(t, -11420190, 1.10f), 5); line(c, -19, -29, -21, -11, vehiclePaintShade(t, -11420190, 1.10f), 5);
            if (drawRider) body(c, t, -7, -43, lean, wheel);
            wheel(c, -22, -24, 24, wheel); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2); p.setColor(-3680044); c.drawCircle(-22, -24, 18, p); p.setStyle(Paint.Style.FILL);
            // colors is indexed by t here and in riderClothingColor, so t must be a valid index.
            line(c, 22, -28, 36, -11, vehiclePaintShade(t, -9448465, 1.10f), 4); line(c, 24, -11, 42, -11, -15259851, 4); wheel(c, 39, -7, 7, wheel); round(c, -28, -30, 12, 12, 3, vehiclePaintShade(t, colors[t], .80f));
        }
        // These parts are drawn last, over every vehicle type.
        round(c, -48, -40, 13, 24, 4, -13472848); rect(c, -46, -38, 9, 4, -8070672); line(c, -44, -40, -44, -45, -3089713, 3); round(c, -60, -29, 15, 9, 3, -15259851); rect(c, -60, -27, 5, 5, -7101011);
    }

    int riderClothingColor(int t, boolean cap) {
        // Type 2's cap falls back to a fixed colour; every other cap and vest falls back to
        // colors[t].
        return riderClothingColor(t, cap, cap ? t == 2 ? -19645 : colors[t] : colors[t]);
    }

    int riderClothingColor(int t, boolean cap, int fallback) {
        if (stockRender || online && renderGarage == null) return fallback;
        // Index 5 holds the cap and 6 the vest. Without a renderGarage, garageModel must be
        // non-null here.
        int id = renderGarage != null ? renderGarage[cap ? 5 : 6] :
                cap ? garageModel.hats[t] : garageModel.vests[t];
        // Id 0 means no garage choice, so the fallback is kept.
        return id == 0 ? fallback : GarageModel.PALETTE[id];
    }

    void body(Canvas c, int t, float tx, float ty, float lean, float st) {
        // Lean turns the rider 7° per unit around (-6, -7); the matching restore is at the end of
        // the method.
        c.save(); c.translate(tx, ty); c.rotate(lean * 7f, -6, -7);
        poly(c, -15259851, -17, -29, 6, -32, 16, -6, 8, 3, -16, 1); poly(c, riderClothingColor(t, false), -14, -26, 4, -29, 12, -7, 5, -1, -13, -2);
        poly(c, shade(riderClothingColor(t, false), .66f), -14, -16, -6, -15, -3, 0, -14, 0);
        line(c, -9, -24, 2, -26, shade(riderClothingColor(t, false), 1.35f), 3); line(c, 5, -20, 20, -9, -15259851, 10); line(c, 5, -20, 20, -9, -2907533, 7); line(c, 20, -9, 32, -17, -15259851, 9); line(c, 20, -9, 32, -17, -1065593, 6);
        circle(c, 33, -17, 5, -15259851); line(c, -3, 1, 21, 3, -15259851, 11); line(c, 21, 3, 30, 15, -15259851, 10); line(c, -2, 1, 18, 3, -11902602, 6);
        round(c, 26, 12, 20, 7, 3, -14272699); line(c, 28, 19, 43, 19, -4075313, 2); circle(c, 0, -43, 16, -15259851); circle(c, 1, -43, 12, -2646675); oval(c, -3, -52, 17, 23, -998764); poly(c, -1066112, 9, -46, 18, -42, 10, -38);
        // Priority: stock renders and online renders without a renderGarage use 0, then
        // renderGarage[4]; a riderPreview of 0 or more overrides the saved choice, and a negative
        // one disables it.
        int r = stockRender ? 0 : renderGarage != null ? renderGarage[4] : online ? 0 :
                riderPreview >= 0 ? riderPreview : garageModel.riders[t];
        // 0 draws a cap, 1 a helmet, and any other value the third headgear.
        if (r == 0) {
            round(c, 0, -51, 17, 8, 3, -15259851); round(c, 3, -50, 11, 4, 2, -8402213);
            line(c, 4, -50, 8, -50, -1180929, 1); line(c, 6, -34, 12, -35, -15259851, 2); oval(c, -18, -65, 34, 22, -15259851);
            oval(c, -15, -62, 29, 17, riderClothingColor(t, true));
            poly(c, 0x66ffffff, -9, -59, -2, -61, 2, -48, -4, -48); round(c, -17, -49, 36, 4, 2, -15259851);
        } else if (r == 1) {
            oval(c, -19, -66, 40, 35, -15259851); oval(c, -16, -63, 34, 29, -12231063);
            oval(c, -14, -61, 30, 20, riderClothingColor(t, true));
            poly(c, 0x66ffffff, -9, -59, -2, -61, 2, -47, -4, -47); round(c, -1, -53, 19, 14, 4, -15259851); round(c, 2, -51, 15, 9, 3, -7415580);
            line(c, -15, -49, 14, -37, -15259851, 4); line(c, -13, -47, 12, -38, -5715767, 2);
        } else {
            oval(c, -17, -67, 34, 16, -15259851);
            // This headgear falls back to its own colour rather than colors[t].
            oval(c, -14, -65, 28, 12, riderClothingColor(t, true, -4619432));
            poly(c, 0x55ffffff, -9, -65, -2, -66, 2, -59, -4, -59); round(c, -3, -52, 26, 11, 5, -15259851);
            round(c, -1, -50, 11, 7, 3, -15721692); round(c, 12, -50, 9, 7, 3, -15721692);
            line(c, -15, -49, -3, -49, -15259851, 3); line(c, 9, -49, 13, -49, -9469305, 2); line(c, 6, -34, 12, -35, -15259851, 2);
        }
        line(c, -12, -47, -7, -33, -15259851, 2); c.restore();
    }

    static final class IncomingSnapshot {
        final JSONObject message; final long received;
        /**
         * nanoTime is monotonic, so the stamp is only useful for measuring elapsed time, not as a
         * clock time.
         */
        IncomingSnapshot(JSONObject message) { this.message = message; received = System.nanoTime(); }
    }
}
