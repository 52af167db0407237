/*
 * Paints a scrolling street scene onto an Android Canvas in a 960 by 540 layout: a
 * sky-and-landmark backdrop, a road band with lane marks and roadside details, falling streaks or
 * flakes, and a scaled preview card. configure picks one of six locations and three weather kinds,
 * redraws a 1300-pixel-wide backdrop bitmap and builds the road gradient. The per-frame draw
 * methods read that cached state. Each takes the same scroll offset and moves its layer at its own
 * rate, and drawWeather covers the whole frame, so it belongs on top. All drawing shares one Paint
 * and one Path, so every helper sets its color first and gradient shaders are cleared right after
 * use.
 */
package com.sybevio.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;

public final class EnvironmentRenderer {
    /**
     * Dark color for outlines, wheels and some sign text; LIGHT is the pale sign lettering.
     */
    private static final int INK = 0xff203442;
    private static final int LIGHT = 0xfff4e6bc;
    /**
     * One Paint serves every draw call. Bitmap filtering smooths the backdrop when the canvas is
     * scaled, and the helpers always set the color before drawing, so an earlier call's color
     * never leaks in.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused for every polygon (pennants, mound, stand top); it is rewound before each new
     * outline.
     */
    private final Path shape = new Path();
    private final Typeface heavy = Typeface.create("sans-serif-condensed", Typeface.BOLD);
    /**
     * Scenery image built by configure, 1300 by 265; allocated once and redrawn in place on each
     * change.
     */
    private Bitmap backdrop;
    /**
     * Vertical road gradient from y 265 to 490, rebuilt whenever location or weather changes.
     */
    private Shader road;
    /**
     * -1 is never a clamped value, so the constructor's configure(0, 0) always passes the
     * unchanged check and builds the backdrop and road before any draw call.
     */
    private int location = -1, weather = -1;

    public EnvironmentRenderer() { configure(0, 0); }

    /**
     * Clamps location to 0..5 and weather to 0..2, so out-of-range values take the nearest end (9
     * becomes 5, -3 becomes 0), and redraws only when either one changed. Elsewhere weather 1
     * draws slanted streaks and weather 2 round flakes.
     */
    public void configure(int loc, int wx) {
        loc = Math.max(0, Math.min(5, loc));
        wx = Math.max(0, Math.min(2, wx));
        if (location == loc && weather == wx) return;
        location = loc;
        weather = wx;

        // The opaque sky rect below covers the whole reused bitmap, so no clear is needed before
        // redrawing it.
        if (backdrop == null) backdrop = Bitmap.createBitmap(1300, 265, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(backdrop);
        int sky0 = wx == 0 ? 0xff72cadd : wx == 1 ? 0xff718c9f : 0xffafc6d1;
        int sky1 = wx == 0 ? 0xffd4e9da : wx == 1 ? 0xffb2c3c5 : 0xffe2e9df;
        p.setShader(new LinearGradient(0, 0, 0, 265, sky0, sky1, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, 1300, 265, p);
        // The shader must be cleared before the helpers run, otherwise every later fill would
        // paint with the sky gradient instead of its own color.
        p.setShader(null);

        // Four 325-pixel sections fill exactly 1300 pixels, so clouds and the stepped blocks
        // repeat evenly up to the tile edge.
        for (int section = 0; section < 4; section++) {
            int base = section * 325;
            if (wx == 0) circle(c, base + 215, 70, 24, 0x55fff1b3);
            oval(c, base + 28, 60, 110, 22, wx == 0 ? 0x88f5fff0 : 0x668399a5);
            oval(c, base + 53, 44, 61, 33, wx == 0 ? 0x88f5fff0 : 0x668399a5);
            for (int rib = 0; rib < 3; rib++) rect(c, base + rib * 105, 157 - rib * 13, 92, 96, wx == 0 ? 0xff91b8b9 : 0xff94aaad);
        }
        // The 650-wide landmark is drawn at x 0 and at x 650, so both ends of the bitmap match and
        // the two copies placed side by side in drawBackdrop join seamlessly.
        for (int i = 0; i < 2; i++) {
            c.save();
            c.translate(i * 650, 0);
            landmark(c, location, weather);
            c.restore();
        }
        rect(c, 0, 252, 1300, 13, wx == 2 ? 0xffe4e9df : 0xffa8afa0);
        line(c, 0, 264, 1300, 264, INK, 3f);
        // Locations 0 to 2 get their colors from these ternaries and 3 to 5 from the overrides
        // below. Weather 1 and 2 then override again, so under weather 2 every location shares one
        // road.
        int a = location == 0 ? 0xff687b82 : location == 1 ? 0xffaa916b : 0xff7b8973;
        int b = location == 0 ? 0xff405761 : location == 1 ? 0xff786950 : 0xff4e655b;
        if (location == 3) { a = 0xffd2cbb0; b = 0xff989e91; }
        else if (location == 4) { a = 0xff7c8990; b = 0xff4d6573; }
        else if (location == 5) { a = 0xffb7a184; b = 0xff7c7566; }
        if (weather == 1) { a = location == 1 ? 0xff857862 : 0xff576d74; b = 0xff384d56; }
        if (weather == 2) { a = 0xffbac9cb; b = 0xff819aab; }
        // The gradient ends at 490; CLAMP gives the band down to 540 the end color b, though
        // drawRoad paints over it from 479.
        road = new LinearGradient(0, 265, 0, 490, a, b, Shader.TileMode.CLAMP);
    }

    /**
     * Needs configure to have run, which the constructor does. Two copies cover any 960-wide view:
     * offset 1000 gives background 320, so the first bitmap spans x -320 to 980 and the second 980
     * to 2280.
     */
    public void drawBackdrop(Canvas c, float offset) {
        // The backdrop scrolls slower than the road (parallax) and tiles every 1300 px.
        float background = positive(offset * 0.32f, 1300);
        p.setShader(null);
        // Opaque white keeps the bitmap at full alpha, since drawBitmap applies the paint's alpha.
        p.setColor(0xffffffff);
        c.drawBitmap(backdrop, -background, 0, p);
        c.drawBitmap(backdrop, 1300 - background, 0, p);
    }

    /**
     * Paints the road from y 265 to 540 across 960 pixels with the gradient from configure. Each
     * repeating element wraps offset by its own spacing and starts one step left of zero (index
     * -1), so a piece sliding off the left edge is still drawn while the next enters on the right.
     */
    public void drawRoad(Canvas c, float offset) {
        p.setShader(road);
        c.drawRect(0, 265, 960, 540, p);
        p.setShader(null);
        // Location 3 gets five rows of 45-pixel tiles, 120 wide. Odd rows shift by 60 to stagger
        // the joints, and the parity of t + i alternates the two tints in a checkerboard.
        if (location == 3) {
            for (int i = 0; i < 5; i++) {
                float y = 276 + i * 45;
                line(c, 0, y, 960, y, 0x556a7e7b, 1.5f);
                for (int t = -1; t < 10; t++) {
                    float x = t * 120 - positive(offset, 120) + (i % 2) * 60;
                    rect(c, x + 3, y + 3, 114, 38, (t + i) % 2 == 0 ? 0x18fff8df : 0x18384752);
                    line(c, x, y, x, y + 45, 0x556a7e7b, 1.5f);
                }
            }
        }
        int marking = weather == 2 ? 0x66738591 : location == 1 ? 0x55ded0a0 : 0x6697aaa7;
        // Three lanes of dashes at y 301, 364 and 427, each dash 70 long and repeating every 178.
        for (int lane = 0; lane < 3; lane++)
            for (int i = -1; i < 7; i++) rect(c, i * 178 - positive(offset, 178), 301 + lane * 63, 70, 3, marking);

        // Ten details spaced 151 apart; weather picks their kind first, then location. index is
        // each detail's world slot, so its height stays fixed while it scrolls: offset 453 gives
        // floor 3, and for i = 0 index 3, x 0 and y = 279 + (183 mod 171) = 291.
        for (int i = -1; i < 9; i++) {
            int index = (int) Math.floor(offset / 151f) + i;
            float x = i * 151 - positive(offset, 151);
            float y = 279 + positive(index * 61, 171);
            if (weather == 1) {
                oval(c, x, y, 61, 12, 0x6641667a);
                line(c, x + 9, y + 4, x + 42, y + 4, 0x558fc4d4, 2f);
            } else if (weather == 2) {
                oval(c, x, y, 68, 13, 0x99e4ebdf);
                line(c, x + 13, y + 9, x + 52, y + 9, 0x667b94a0, 1f);
            } else if (location == 1) {
                line(c, x, y, x + 19, y + 4, 0x55544132, 2f);
                rect(c, x + 40, y + 7, 7, 4, 0x77746043);
            } else {
                line(c, x, y, x + 17, y + 3, 0x44314145, 1f);
                line(c, x + 17, y + 3, x + 23, y, 0x44314145, 1f);
            }
        }
        // Curb at 479 and verge from 487 to 540, colored by weather first, then by location.
        rect(c, 0, 479, 960, 8, weather == 2 ? 0xffedf0e3 : 0xffb6b59b);
        rect(c, 0, 487, 960, 53, weather == 2 ? 0xffc4d5d2 : location == 1 ? 0xff75634a : location == 3 ? 0xff7c8e88 : location == 4 ? 0xff648057 : location == 5 ? 0xff86715b : 0xff3d6453);
        // Verge details repeat every 70 pixels; seventeen slots from -1 reach past x 980, so the
        // right edge is always filled.
        for (int i = -1; i < 16; i++) {
            float x = i * 70 - positive(offset, 70);
            rect(c, x, 481, 35, 4, weather == 2 ? 0xff91a8b0 : location == 1 ? 0xffe2bb65 : 0xff53676a);
            if (weather == 2) oval(c, x, 487, 64, 17, 0xffe3ebe0);
            else if (location == 3) {
                rect(c, x + 8, 495, 50, 27, 0xffaeb6a5);
                line(c, x + 8, 522, x + 58, 522, 0xff647977, 2f);
            } else if (location == 4) {
                line(c, x + 10, 514, x + 15, 498, 0xffadc578, 2f);
                line(c, x + 15, 514, x + 23, 503, 0xffadc578, 2f);
            } else if (location == 5) {
                rect(c, x + 20, 500, 21, 13, 0xffba8660);
                line(c, x + 20, 507, x + 41, 507, 0xff78513e, 2f);
            } else if (location == 1) rect(c, x + 18, 504, 25, 7, 0xff987855);
            else oval(c, x + 12, 498, 45, 16, location == 2 ? 0xff667e5b : 0xff507d5a);
        }
    }

    /**
     * Returns at once for weather 0. Each of 40 particles gets a fixed phase from its index and
     * moves with time. x wraps over 1020 and shifts left 30, and y wraps over 570 and shifts up
     * 20, so particles enter and leave outside the 960 by 540 frame instead of popping at its
     * edge.
     */
    public void drawWeather(Canvas c, float time, float offset) {
        if (weather == 0) return;
        c.save();
        c.clipRect(0, 0, 960, 540);
        for (int i = 0; i < 40; i++) {
            // Streaks drift left 72 and fall 360 per unit of time. Flakes drift 12 and fall 28 to
            // 52 by i % 5, and they also sway up to 8 pixels through the sine below; offset adds a
            // slight scroll-linked drift.
            float x = positive(i * 137.73f - offset * 0.09f - time * (weather == 1 ? 72 : 12), 1020) - 30;
            float y = positive(i * 91.37f + time * (weather == 1 ? 360 : 28 + i % 5 * 6), 570) - 20;
            if (weather == 1) line(c, x, y, x - 5, y + 14, 0x668ac6e4, 1.1f);
            else circle(c, x + (float) Math.sin(time * .8f + i) * 8, y, 1.3f + i % 3 * .55f, 0xbbeff7f3);
        }
        c.restore();
    }

    /**
     * Draws a still card of any location and weather, apart from the configured state and the
     * cached bitmap. It clamps inputs as configure does and skips empty rectangles. The 650 by 320
     * design space is scaled to the target, so a width of 325 halves every x.
     */
    public void drawPreview(Canvas c, float left, float top, float width, float height, int loc, int wx) {
        if (width <= 0 || height <= 0) return;
        loc = Math.max(0, Math.min(5, loc));
        wx = Math.max(0, Math.min(2, wx));
        c.save();
        // Clipping before the transform keeps the full-width landmark and particles inside the
        // card once it is scaled.
        c.clipRect(left, top, left + width, top + height);
        c.translate(left, top);
        c.scale(width / 650f, height / 320f);
        rect(c, 0, 0, 650, 320, wx == 0 ? 0xff9bd5dd : wx == 1 ? 0xff879daa : 0xffc1d3d8);
        landmark(c, loc, wx);
        rect(c, 0, 255, 650, 65, wx == 2 ? 0xffc5d5d4 : loc == 1 ? 0xff9d8866 : loc == 3 ? 0xffcecbb4 : loc == 5 ? 0xffb49e80 : 0xff60797c);
        for (int i = 0; i < 5; i++) rect(c, i * 140, 280, 70, 3, 0x88d8ded4);
        // Twelve fixed particles with y = 24 + (i * 47 mod 200); for example, i = 5 gives 24 + 35
        // = 59.
        if (wx != 0) for (int i = 0; i < 12; i++) {
            float x = 31 + i * 53, y = 24 + (i * 47) % 200;
            if (wx == 1) line(c, x, y, x - 5, y + 16, 0xaaacdef2, 2f);
            else circle(c, x, y, 3, 0xfff5faf2);
        }
        c.restore();
    }

    /**
     * Draws the 650-wide scene for one location, with its base near y 252, in the caller's current
     * coordinates; both the backdrop and the preview use it. Locations 0 to 2 are drawn inline and
     * 3 to 5 by their own methods. Weather 2 then adds a pale band along the ground and, for
     * location 0, along the roof edge.
     */
    private void landmark(Canvas c, int loc, int wx) {
        if (loc == 0) {
            rect(c, 7, 128, 607, 119, 0xffdccaa0); rect(c, 7, 129, 607, 12, 0xff326c7c);
            rect(c, 30, 155, 340, 32, 0xffc86542); label(c, "СУПЕРМАРКЕТ 24", 48, 179, 25, LIGHT);
            for (int i = 0; i < 8; i++) {
                float x = 30 + i * 70; rect(c, x, 199, 57, 44, 0xff355a6b); line(c, x + 5, 205, x + 37, 205, 0xff86b3c0, 4f); line(c, x + 28, 201, x + 28, 243, 0xffa4c5c9, 2f);
            }
            car(c, 60, 248, 0xffcf7258); car(c, 412, 248, 0xff6c9ead); tree(c, 316, 252); tree(c, 628, 252);
        } else if (loc == 1) {
            rect(c, 252, 163, 188, 89, 0xffa79473);
            for (int i = 0; i < 4; i++) for (int j = 0; j < 2; j++) rect(c, 267 + i * 44, 180 + j * 37, 26, 23, 0xff53646a);
            line(c, 104, 60, 104, 252, 0xffd9aa47, 9f); line(c, 65, 64, 379, 64, 0xffe9bf57, 8f); line(c, 104, 29, 65, 64, 0xff8b7040, 3f); line(c, 104, 29, 379, 64, 0xff8b7040, 3f);
            line(c, 324, 69, 324, 141, INK, 2f); line(c, 324, 141, 332, 141, INK, 4f);
            for (int i = 0; i < 5; i++) { float y = 83 + i * 34; line(c, 95, y, 113, y + 25, 0xff806d46, 2f); }
            for (int i = 0; i < 3; i++) rect(c, 464 + i * 8, 235 - i * 14, 100 - i * 16, 12, 0xffb57952);
            for (int i = 0; i < 4; i++) rect(c, 142 + i * 24, 230, 19, 22, 0xffb97c56);
            rect(c, 22, 237, 590, 8, 0xffdfb459);
            for (int i = 0; i < 13; i++) line(c, 29 + i * 46, 239, 40 + i * 46, 244, INK, 5f);
        } else if (loc == 2) {
            for (int i = 0; i < 18; i++) rect(c, i * 37, 178, 32, 74, 0xff7a8c78);
            line(c, 0, 191, 650, 191, 0xff536853, 5f); line(c, 0, 231, 650, 231, 0xff536853, 5f);
            pile(c, 130, 252, 0xff6a7d6e); pile(c, 487, 252, 0xff897d66); car(c, 296, 249, 0xff9c7056);
            for (int i = 0; i < 3; i++) { float x = 52 + i * 26, y = 240 - i * 9; circle(c, x, y, 18, INK); circle(c, x, y, 9, 0xff657666); }
            rect(c, 485, 149, 133, 33, 0xffd3bc7b); label(c, "ПРИЁМ ЛОМА", 493, 172, 20, INK); line(c, 497, 182, 497, 216, INK, 3f); line(c, 606, 182, 606, 216, INK, 3f);
        } else if (loc == 3) supermarket(c, wx);
        else if (loc == 4) courtyard(c, wx);
        else fleaMarket(c, wx);
        if (wx == 2) { line(c, 8, 251, 642, 251, 0xffeff2e5, 7f); if (loc == 0) rect(c, 7, 126, 607, 5, 0xffedf0e4); }
    }

    /**
     * Fills y 18 to 252 across the whole width, hiding most of the sky; only the upper-right
     * window takes its tint from the weather.
     */
    private void supermarket(Canvas c, int wx) {
        rect(c, 0, 18, 650, 234, 0xffe6ddbd); rect(c, 0, 18, 650, 20, 0xffb7bda8);
        for (int i = 0; i < 4; i++) { rect(c, 36 + i * 167, 28, 101, 7, 0xfffbf6d3); rect(c, 42 + i * 167, 35, 89, 3, 0x55fffbdc); }
        rect(c, 12, 53, 181, 55, 0xff477d7d); label(c, "ХЛАМ-МАРКЕТ", 21, 87, 24, LIGHT); rect(c, 210, 58, 199, 38, 0xffcb6b4c); label(c, "ВСЁ ПО 99!", 229, 84, 24, LIGHT);
        rect(c, 449, 49, 184, 59, wx == 0 ? 0xff8dcbd8 : wx == 1 ? 0xff7f9daa : 0xffbed2d7); line(c, 510, 49, 510, 108, 0xfff0e6c6, 4f); line(c, 572, 49, 572, 108, 0xfff0e6c6, 4f);
        // Two shelf units 211 apart, each with three shelves of nine items; (x + y) % 3 cycles
        // three colors, so items stacked on neighboring shelves differ.
        for (int row = 0; row < 2; row++) {
            float ox = 12 + row * 211; rect(c, ox, 121, 195, 127, 0xff8a9786);
            for (int y = 0; y < 3; y++) {
                float sy = 143 + y * 35;
                for (int x = 0; x < 9; x++) {
                    int color = (x + y) % 3 == 0 ? 0xffca8056 : (x + y) % 3 == 1 ? 0xff79a686 : 0xffe0bf67;
                    rect(c, ox + 8 + x * 20, sy - 15, 13, 20, color); rect(c, ox + 11 + x * 20, sy - 18, 7, 3, 0xffece0b0); line(c, ox + 10 + x * 20, sy - 6, ox + 19 + x * 20, sy - 6, 0xfff1e5bc, 3f);
                }
                rect(c, ox, sy + 6, 195, 6, 0xffe4cf9d);
                for (int x = 0; x < 4; x++) rect(c, ox + 13 + x * 47, sy + 7, 22, 8, 0xfffaf0c4);
            }
        }
        rect(c, 448, 117, 187, 132, 0xffd4ddd2);
        // Three tall cases 59 apart, each with three shelves spaced 30 apart and a diagonal
        // highlight stroke.
        for (int i = 0; i < 3; i++) {
            float ox = 455 + i * 59; rect(c, ox, 123, 51, 118, 0xff456c7c);
            for (int j = 0; j < 3; j++) { rect(c, ox + 7, 141 + j * 30, 36, 5, 0xff97b8b6); rect(c, ox + 10, 130 + j * 30, 11, 11, 0xffc6dcd0); rect(c, ox + 25, 133 + j * 30, 11, 8, 0xffd6bd87); }
            line(c, ox + 5, 126, ox + 28, 151, 0x55e7f5ed, 3f); rect(c, ox + 44, 171, 3, 25, 0xffedf2dd);
        }
        rect(c, 0, 248, 650, 7, 0xff516e68);
    }

    /**
     * Three building fronts 226 apart alternate color and a 12-pixel height step by i % 2, each
     * with a 4 by 4 window grid. (col + r + i) % 3 == 0 picks which windows get a ledge below
     * them, so the pattern shifts from building to building.
     */
    private void courtyard(Canvas c, int wx) {
        for (int i = 0; i < 3; i++) {
            float x = -12 + i * 226, y = 42 + (i % 2) * 12; rect(c, x, y, 212, 182, i % 2 == 0 ? 0xffd0bc9d : 0xffb7c2bd);
            rect(c, x, y, 212, 7, 0xff8e9894);
            for (int r = 0; r < 4; r++) for (int col = 0; col < 4; col++) {
                float wx2 = x + 17 + col * 48, wy = 64 + r * 37; rect(c, wx2, wy, 28, 24, 0xff557c8e); line(c, wx2 + 14, wy, wx2 + 14, wy + 24, 0xffe4ddbc, 2f);
                if ((col + r + i) % 3 == 0) { rect(c, wx2 - 4, wy + 22, 36, 9, 0xff8d9e98); line(c, wx2 - 4, wy + 27, wx2 + 32, wy + 27, 0xffe3d9b8, 2f); }
                else rect(c, wx2 + 3, wy + 3, 8, 17, 0x55efddb0);
            }
        }
        line(c, 24, 147, 193, 158, 0xff756e58, 1.5f);
        for (int i = 0; i < 5; i++) { float x = 37 + i * 29, y = 149 + i * 2; rect(c, x, y, 17, 16, i % 2 == 0 ? 0xffd78775 : 0xffe8dfb6); line(c, x + 4, y, x + 4, y + 16, 0x55ffffff, 2f); }
        rect(c, 19, 211, 127, 40, 0xff809596); rect(c, 21, 205, 123, 7, 0xff6b7d7c);
        for (int i = 0; i < 3; i++) { rect(c, 26 + i * 39, 218, 32, 31, 0xff497487); line(c, 26 + i * 39, 232, 58 + i * 39, 232, 0xffb9c7b6, 1f); }
        rect(c, 207, 227, 123, 6, 0xffd9b967);
        line(c, 219, 181, 219, 248, 0xffd7895c, 5f); line(c, 274, 181, 274, 248, 0xffd7895c, 5f); line(c, 219, 183, 274, 183, 0xffdaab58, 5f);
        line(c, 244, 185, 244, 221, INK, 1.5f); line(c, 259, 185, 259, 221, INK, 1.5f); rect(c, 239, 220, 25, 5, 0xff5c8190);
        line(c, 306, 216, 363, 245, 0xffe5bc63, 7f); line(c, 305, 217, 305, 246, 0xffbc7957, 4f); tree(c, 394, 252); tree(c, 618, 252); car(c, 448, 252, 0xffd49368);
        for (int i = 0; i < 12; i++) rect(c, i * 55, 250, 51, 5, i % 2 == 0 ? 0xffd8d5be : 0xff8e9a94);
    }

    /**
     * Three stalls 215 apart, each with a ten-stripe awning whose stripes end in circles, a base
     * band in the stall's color, and goods chosen by i.
     */
    private void fleaMarket(Canvas c, int wx) {
        for (int i = 0; i < 3; i++) {
            float x = 12 + i * 215; int colors = i == 0 ? 0xffc96955 : i == 1 ? 0xff5c968d : 0xffc6a356;
            rect(c, x + 5, 114, 193, 132, 0xffbaab86); rect(c, x + 4, 100, 193, 11, INK);
            for (int k = 0; k < 10; k++) {
                float wx2 = x + k * 20; rect(c, wx2, 108, 20, 38, k % 2 == 0 ? colors : 0xffefe0b8); circle(c, wx2 + 10, 145, 10, k % 2 == 0 ? colors : 0xffefe0b8);
            }
            rect(c, x + 7, 159, 188, 74, 0xff777e69); rect(c, x, 230, 201, 17, colors);
            line(c, x + 8, 154, x + 8, 252, INK, 3f); line(c, x + 192, 154, x + 192, 252, INK, 3f);
            if (i == 0) {
                rect(c, x + 19, 157, 59, 66, 0xffbc735a); rect(c, x + 24, 162, 49, 56, 0xffe1bd75);
                for (int j = 0; j < 3; j++) line(c, x + 27, 172 + j * 15, x + 69, 172 + j * 15, 0xff9c5c50, 4f);
                rect(c, x + 91, 189, 62, 38, 0xff414d51); rect(c, x + 97, 194, 42, 26, 0xff819b91); line(c, x + 105, 185, x + 99, 171, INK, 2f); line(c, x + 105, 185, x + 119, 171, INK, 2f); circle(c, x + 146, 201, 3, 0xffddc68c);
            } else if (i == 1) {
                line(c, x + 42, 202, x + 42, 228, 0xffd4bd86, 4f); rect(c, x + 26, 225, 33, 4, 0xffba985c); shape.rewind(); shape.moveTo(x + 18, 203); shape.lineTo(x + 29, 179); shape.lineTo(x + 53, 179); shape.lineTo(x + 66, 203); shape.close(); p.setColor(0xffe2b96a); c.drawPath(shape, p);
                for (int j = 0; j < 6; j++) rect(c, x + 85 + j * 14, 200 + (j % 2) * 5, 11, 28 - (j % 2) * 5, j % 2 == 0 ? 0xffb86752 : 0xff86a493);
                circle(c, x + 176, 208, 17, 0xffd6c493); circle(c, x + 176, 208, 11, 0xfff0e6b9); line(c, x + 176, 208, x + 176, 200, INK, 2f);
            } else {
                rect(c, x + 20, 207, 58, 20, 0xff9a6550); rect(c, x + 40, 201, 18, 7, 0xffc49b6a);
                for (int j = 0; j < 4; j++) { circle(c, x + 100 + j * 19, 212, 9, j % 2 == 0 ? 0xffdecf9f : 0xffa2c0b5); rect(c, x + 91 + j * 19, 220, 18, 5, 0xffd7d1b0); }
            }
        }
        rect(c, 218, 63, 213, 30, 0xffecdaa5); label(c, "БАРАХОЛКА", 239, 86, 25, INK);
        line(c, 0, 75, 650, 89, 0xff646e58, 2f);
        // Fifteen triangles along the string, each one pixel lower than the last to follow its
        // slope from y 75 to 89. Rewinding first keeps earlier triangles out of the path.
        for (int i = 0; i < 15; i++) { shape.rewind(); float x = i * 46, y = 76 + i; shape.moveTo(x, y); shape.lineTo(x + 13, y + 17); shape.lineTo(x + 24, y); shape.close(); p.setColor(i % 2 == 0 ? 0xffcf7861 : 0xffe6c477); c.drawPath(shape, p); }
    }

    /**
     * Fills a mound outline from x - 85 to x + 94 with its foot on y, then adds a block, a bar and
     * a ring on its face.
     */
    private void pile(Canvas c, float x, float y, int color) {
        shape.rewind(); shape.moveTo(x - 85, y); shape.lineTo(x - 45, y - 39); shape.lineTo(x - 8, y - 83); shape.lineTo(x + 27, y - 49); shape.lineTo(x + 77, y - 20); shape.lineTo(x + 94, y); shape.close();
        p.setColor(color); c.drawPath(shape, p); rect(c, x - 27, y - 44, 32, 19, 0xffa59165); line(c, x + 9, y - 36, x + 36, y - 18, 0xffbdd0c1, 7f); circle(c, x - 49, y - 17, 14, INK); circle(c, x - 49, y - 17, 7, 0xff8a9280);
    }

    /**
     * y is the ground line: wheels of radius 9 centered at y - 5 reach down to y + 4.
     */
    private void car(Canvas c, float x, float y, int color) {
        rect(c, x + 15, y - 38, 56, 20, color); rect(c, x, y - 22, 87, 18, color); rect(c, x + 22, y - 35, 41, 12, 0xff385c6e); circle(c, x + 17, y - 5, 9, INK); circle(c, x + 69, y - 5, 9, INK);
    }

    private void tree(Canvas c, float x, float y) { rect(c, x - 4, y - 49, 8, 49, 0xff826e4f); oval(c, x - 22, y - 89, 46, 64, 0xff559471); }

    /**
     * Shape helpers take left, top, width and height (circle takes a center and radius) and fill
     * in the Paint's default style.
     */
    private void rect(Canvas c, float x, float y, float w, float h, int color) { p.setColor(color); c.drawRect(x, y, x + w, y + h, p); }
    private void oval(Canvas c, float x, float y, float w, float h, int color) { p.setColor(color); c.drawOval(x, y, x + w, y + h, p); }
    private void circle(Canvas c, float x, float y, float r, int color) { p.setColor(color); c.drawCircle(x, y, r, p); }
    /**
     * The stroke width stays set on the shared Paint afterwards, but the fills drawn by the other
     * helpers ignore it.
     */
    private void line(Canvas c, float x1, float y1, float x2, float y2, int color, float width) { p.setColor(color); p.setStrokeWidth(width); c.drawLine(x1, y1, x2, y2, p); }
    /**
     * The typeface and text size also stay on the shared Paint; only drawText reads them.
     */
    private void label(Canvas c, String text, float x, float y, float size, int color) { p.setColor(color); p.setTypeface(heavy); p.setTextSize(size); c.drawText(text, x, y, p); }
    // Wraps value into [0, period), also for negative values.
    private static float positive(float value, float period) { return ((value % period) + period) % period; }
}
