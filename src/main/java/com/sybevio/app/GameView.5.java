package com.sybevio.app;
import android.graphics.Canvas;
import android.view.View;

/**
 * Draws and handles the setup, garage, rider and outfit screens on a fixed 960x540 layout. Touch
 * hit boxes repeat the drawing coordinates, so moving a panel means changing both places.
 */
public final class GameView extends View {
    static final String[] GARAGE_PARTS = {"КОЛЁСА", "РАМА", "ТУРБО-БАЛЛОН"};
    static final String[] GARAGE_RIDER_NAMES = {"ШЛЕМ", "КЕПКА", "ОЧКИ"};
    /**
     * Maps on-screen rider slot to stored rider index. Slot 0 stores rider 1 and is labelled
     * GARAGE_RIDER_NAMES[0]. Drawing and touching must both go through this table.
     */
    static final int[] GARAGE_RIDER_ORDER = {1, 0, 2};

    final int[] colors;
    final String[] names;
    final EnvironmentRenderer environment;
    final String[] locationNames;
    final String[] weatherNames;
    final String[] weatherHints;

    boolean setupTrial;
    int selected;
    int selectedLocation;
    int selectedWeather;
    int coins;
    int level;
    GarageModel garageModel;
    int riderPreview;

    void setup(Canvas c) {
        rect(c, 0, 0, 960, 540, 0xff172e40);
        text(c, "ВЫБЕРИ УСЛОВИЯ", 36, 54, 39, 0xfffff1d2);
        String mode = setupTrial ? "На время" : "Гонка";
        text(c, mode + " • " + names[selected] + " • Улучшение " + level, 38, 86, 20, 0xffb7d0d9);
        text(c, "ЛОКАЦИЯ", 38, 118, 20, 0xff40d3c4);
        for (int i = 0; i < 6; i++) {
            // Three columns 301 apart and two rows 108 apart. Location 4 sits at (337, 238).
            float x = 36 + (i % 3) * 301;
            float y = 130 + (i / 3) * 108;
            boolean active = i == selectedLocation;
            panel(c, x, y, 286, 100, active ? 0xff36596b : 0xff243e50);
            // The previews follow the chosen weather, so changing the weather redraws all six.
            environment.drawPreview(c, x + 12, y + 8, 262, 60, i, selectedWeather);
            text(c, locationNames[i], x + 16, y + 91, 22, active ? 0xffffb343 : 0xfffff1d2);
            if (active) {
                float cx = x + 261;
                float cy = y + 84;
                circle(c, cx, cy, 8, 0xff40d3c4);
                line(c, cx - 5, cy, cx - 2, cy + 3, 0xff172735, 2);
                line(c, cx - 2, cy + 3, cx + 5, cy - 4, 0xff172735, 2);
            }
        }
        text(c, "ПОГОДА", 38, 361, 20, 0xff40d3c4);
        for (int i = 0; i < 3; i++) {
            float x = 36 + i * 301;
            boolean active = i == selectedWeather;
            panel(c, x, 372, 286, 62, active ? 0xff36596b : 0xff243e50);
            text(c, weatherNames[i], x + 16, 398, 23, active ? 0xffffb343 : 0xfffff1d2);
            text(c, weatherHints[i], x + 16, 424, 16, 0xffb7d0d9);
            if (active) circle(c, x + 261, 394, 7, 0xff40d3c4);
        }
        String hint;
        // Any weather index other than 0 or 1 gets the snow hint.
        if (selectedWeather == 0) hint = "Сухая дорога — быстрые и точные манёвры.";
        else if (selectedWeather == 1) hint = "В дождь тележка дольше скользит после поворота.";
        else hint = "На снегу поворачивай заранее: сцепление ниже.";
        text(c, hint, 38, 447, 19, 0xfffff1d2);
        button(c, "НАЗАД", 36, 474, 180, 0xffb7cdd8);
        button(c, "ПОЕХАЛИ!", 638, 474, 286, 0xffffb343);
    }

    void garage(Canvas c) {
        rect(c, 0, 0, 960, 540, 0xff1c3140);
        for (int y = 95; y < 500; y += 33) line(c, 0, y, 960, y, 0xff294353, 2);
        text(c, "ГАРАЖ", 30, 54, 38, 0xfffff1d2);
        text(c, "МОНЕТЫ  " + coins, 727, 50, 23, 0xffffb343);
        for (int i = 0; i < 4; i++) {
            float x = 30 + i * 232;
            panel(c, x, 73, 222, 48, i == selected ? 0xff3e716e : 0xff324c5e);
            center(c, names[i], x + 111, 105, 23, i == selected ? 0xff40d3c4 : 0xfffff1d2);
        }

        oval(c, 55, 286, 302, 28, 0xff102330);
        c.save();
        c.translate(203, 300);
        c.scale(1.55f, 1.55f);
        vehicle(c, selected, 0, true, 0);
        c.restore();

        // Base 174 plus a per-vehicle offset plus 5 per level of part 1. For example, vehicle 2 at
        // level 3 gives 174 - 5 + 15 = 184.
        int speed = (int) (float) (174 + (selected == 0 ? 12 : selected == 2 ? -5 : selected == 3 ? 5 : 0)
                + garageModel.level(selected, 1) * 5);
        text(c, "Скорость: " + speed + " ед/с", 35, 333, 21, 0xfffff1d2);
        // 130 plus 8 per level of part 0. Level 2 shows 146.
        text(c, "Управление: " + (130 + garageModel.level(selected, 0) * 8), 35, 360, 21, 0xfffff1d2);
        text(c, "Устойчивость: +" + (garageModel.level(selected, 1) * 8) + "%", 35, 387, 21, 0xfffff1d2);
        line(c, 30, 398, 375, 398, 0xff577686, 1);
        text(c, "ЦВЕТ ТРАНСПОРТА", 35, 424, 19, 0xfffff1d2);
        garagePalette(c, garageModel.paints[selected], 52, 451, 46, colors[selected]);

        for (int i = 0; i < 3; i++) {
            float y = 133 + i * 59;
            int lvl = garageModel.level(selected, i);
            int cost = garageModel.cost(selected, i);
            panel(c, 402, y, 526, 54, 0xff324c5e);
            text(c, GARAGE_PARTS[i] + "  " + lvl + " / 5", 416, y + 23, 20, 0xfffff1d2);
            text(c, GARAGE_PART_HINTS[i], 416, y + 44, 15, 0xff40d3c4);
            for (int s = 0; s < 5; s++) round(c, 696 + s * 21, y + 20, 15, 12, 3, s < lvl ? 0xff40d3c4 : 0xff1c3140);
            // Highlighted only when the part can still be upgraded and is affordable. The touch
            // handler calls buy either way and takes the returned coin count.
            panel(c, 824, y + 7, 94, 40, lvl < 5 && coins >= cost ? 0xffffb343 : 0xff90a5b3);
            center(c, lvl == 5 ? "МАКС" : cost + " мон.", 871, y + 33, 17, 0xff172735);
        }

        line(c, 402, 313, 928, 313, 0xff577686, 1);
        text(c, "ВОДИТЕЛЬ", 414, 353, 22, 0xfffff1d2);
        for (int i = 0; i < 3; i++) {
            float x = 556 + i * 126;
            int target = GARAGE_RIDER_ORDER[i];
            boolean active = garageModel.riders[selected] == target;
            panel(c, x, 322, 118, 67, active ? 0xff396568 : 0xff324c5e);
            if (active) round(c, x + 5, 385, 108, 3, 1, 0xff40d3c4);
            // Set for each slot just before drawing and reset to -1 after the loop. The skin menu
            // does the same. Any early exit added inside the loop must also reset it.
            riderPreview = target;
            c.save();
            // Clips to x+8..x+110 and 325..363, so only the top of the figure shows above the slot
            // label.
            c.clipRect(x + 8, 325, x + 118 - 8, 388 - 25);
            c.translate(x + 53, 386);
            c.scale(0.86f, 0.86f);
            body(c, selected, 0, 0, 0, 0);
            c.restore();
            center(c, GARAGE_RIDER_NAMES[i], x + 59, 379, 16, active ? 0xff40d3c4 : 0xfffff1d2);
        }
        riderPreview = -1;
        line(c, 402, 397, 928, 397, 0xff577686, 1);
        text(c, "ЦВЕТ КЕПКИ / ШЛЕМА", 414, 427, 16, 0xfffff1d2);
        // Default hat color: rider 2 overrides everything, then vehicle 2, then the vehicle color.
        // outfitMenu repeats this rule, so keep the two in sync.
        garagePalette(c, garageModel.hats[selected], 620, 421, 46, garageModel.riders[selected] == 2 ? 0xffb98358 : selected == 2 ? 0xffffb343 : colors[selected]);
        text(c, "ЦВЕТ ОДЕЖДЫ", 414, 475, 17, 0xfffff1d2);
        garagePalette(c, garageModel.vests[selected], 620, 469, 46, colors[selected]);

        button(c, "НАЗАД", 30, 479, 180, 0xffbdced8);
        text(c, "Изменения видны сразу • сохраняются автоматически", 402, 513, 16, 0xffb7d0d9);
    }

    void garagePalette(Canvas c, int selectedIndex, float x, float y, float step, int skinColor) {
        for (int i = 0; i < GarageModel.PALETTE.length; i++) {
            float cx = x + i * step;
            circle(c, cx, y, 20, selectedIndex == i ? 0xfffff1d2 : 0xff172735);
            // Slot 0 shows the default color instead of a palette entry.
            circle(c, cx, y, 15, i == 0 ? skinColor : GarageModel.PALETTE[i]);
        }
    }

    int garagePaletteHit(float x, float y, float startX, float rowY) {
        for (int i = 0; i < GarageModel.PALETTE.length; i++) {
            // Box of 40x42 around each swatch centre, using the same 46 step and 20 radius as
            // garagePalette. Only rows drawn with that step hit correctly.
            if (inside(x, y, startX + i * 46 - 20, rowY - 21, 40, 42)) return i;
        }
        return -1;
    }

    void garageTouch(float x, float y) {
        // Checks run back button, vehicle tabs, upgrades, riders, then palettes. The first hit
        // wins and returns.
        if (inside(x, y, 30, 479, 180, 48)) { goMenu(); return; }
        for (int i = 0; i < 4; i++)
            if (inside(x, y, 30 + i * 232, 73, 222, 48)) {
                selected = i;
                // Appearance changes rebuild the personal frames before saving. A purchase only
                // saves.
                rebuildPersonalFrames();
                save();
                return;
            }
        for (int part = 0; part < 3; part++)
            if (inside(x, y, 824, 140 + part * 59, 94, 40)) {
                coins = garageModel.buy(selected, part, coins);
                save();
                return;
            }
        for (int r = 0; r < 3; r++)
            if (inside(x, y, 556 + r * 126, 322, 118, 67)) {
                // Stores the mapped rider index, not the slot number.
                garageModel.riders[selected] = GARAGE_RIDER_ORDER[r];
                rebuildPersonalFrames();
                save();
                return;
            }
        int nextPaint = garagePaletteHit(x, y, 52, 451);
        if (nextPaint >= 0) {
            garageModel.paints[selected] = nextPaint;
            rebuildPersonalFrames();
            save();
            return;
        }
        int nextHat = garagePaletteHit(x, y, 620, 421);
        if (nextHat >= 0) {
            garageModel.hats[selected] = nextHat;
            rebuildPersonalFrames();
            save();
            return;
        }
        int nextVest = garagePaletteHit(x, y, 620, 469);
        if (nextVest >= 0) {
            garageModel.vests[selected] = nextVest;
            rebuildPersonalFrames();
            save();
        }
    }

    void skinMenu(Canvas c) {
        rect(c, 0, 0, 960, 540, 0xff1c3140);
        for (int y = 95; y < 425; y += 33) line(c, 0, y, 960, y, 0xff294353, 2);
        text(c, "ВОДИТЕЛЬ", 32, 66, 44, 0xfffff1d2);
        text(c, names[selected], 752, 59, 27, 0xff40d3c4);
        String[] labels = {"КЕПКА", "ШЛЕМ", "ЛЫСЫЙ И ОЧКИ"};
        for (int i = 0; i < 3; i++) {
            float x = 34 + i * 306;
            // Here the slot index is the rider index directly, without GARAGE_RIDER_ORDER.
            boolean active = garageModel.riders[selected] == i;
            panel(c, x, 107, 280, 336, active ? 0xff396568 : 0xff324c5e);
            riderPreview = i;
            c.save();
            c.translate(x + 140, 335);
            c.scale(1.7f, 1.7f);
            vehicle(c, selected, 0, true, 0);
            c.restore();
            center(c, labels[i], x + 140, 386, i == 2 ? 25 : 29, active ? 0xff40d3c4 : 0xfffff1d2);
            center(c, active ? "ВЫБРАНО" : "ВЫБРАТЬ", x + 140, 421, 19, active ? 0xff40d3c4 : 0xffffb343);
        }
        riderPreview = -1;
        button(c, "НАЗАД", 34, 472, 190, 0xffbdced8);
        button(c, "ЦВЕТА", 728, 472, 198, 0xff40d3c4);
        text(c, "Облик сохраняется для каждого транспорта", 248, 502, 18, 0xfffff1d2);
    }

    void outfitMenu(Canvas c) {
        rect(c, 0, 0, 960, 540, 0xff1c3140);
        for (int y = 95; y < 425; y += 33) line(c, 0, y, 960, y, 0xff294353, 2);
        text(c, "ЦВЕТА ВОДИТЕЛЯ", 31, 66, 39, 0xfffff1d2);
        text(c, names[selected], 760, 59, 26, 0xff40d3c4);
        panel(c, 34, 117, 365, 328, 0xff324c5e);
        oval(c, 64, 362, 300, 30, 0xff102330);
        c.save();
        c.translate(216, 350);
        c.scale(2.05f, 2.05f);
        vehicle(c, selected, 0, true, 0);
        c.restore();

        text(c, "ГОЛОВНОЙ УБОР", 438, 157, 24, 0xfffff1d2);
        outfitPalette(c, garageModel.hats[selected], 190,
                garageModel.riders[selected] == 2 ? 0xffb98358 : selected == 2 ? 0xffffb343 : colors[selected]);
        text(c, "ЖИЛЕТКА", 438, 282, 24, 0xfffff1d2);
        outfitPalette(c, garageModel.vests[selected], 315, colors[selected]);

        text(c, "Цвет меняется у кепки, шлема и шапочки с очками.", 438, 421, 18, 0xff40d3c4);
        button(c, "НАЗАД", 34, 472, 190, 0xffbdced8);
        text(c, "БЕСПЛАТНО", 747, 502, 22, 0xffffb343);
    }

    void outfitPalette(Canvas c, int selectedColor, int y, int naturalColor) {
        for (int i = 0; i < GarageModel.PALETTE.length; i++) {
            float x = 464 + i * 69;
            circle(c, x, y, 25, selectedColor == i ? 0xfffff1d2 : 0xff172735);
            // Slot 0 shows the natural color, as in garagePalette.
            circle(c, x, y, 19, i == 0 ? naturalColor : GarageModel.PALETTE[i]);
        }
    }

}
