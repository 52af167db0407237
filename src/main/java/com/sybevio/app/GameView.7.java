package com.sybevio.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Draws the race world onto a Canvas. The full-screen flash covers 0..960 by 0..540, so drawing is
 * laid out for that space.
 */
public final class GameView extends View {
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    final ArrayList<Object> drawOrder;
    final EnvironmentRenderer environment;
    RaceWorld world;
    boolean online;
    int renderSlot;
    float visualTime;
    final RectF pickupRect;
    final Bitmap turboPickupIcon;
    final Bitmap grandmaIcon;

    final Comparator<Object> order;

    void tree(Canvas c, float x, float y, float s) {
        c.save();
        c.translate(x, y);
        c.scale(s, s);
        rect(c, -5, -65, 11, 67, 0xff806a44);
        oval(c, -31, -107, 66, 77, 0xff407b63);
        oval(c, -35, -110, 47, 64, 0xff579572);
        oval(c, -20, -125, 40, 64, 0xff74ac7c);
        c.restore();
    }

    void car(Canvas c, float x, float y, int color) {
        oval(c, x - 7, y - 6, 98, 9, 0x55425352);
        round(c, x, y - 28, 86, 24, 6, color);
        int dark = shade(color, 0.85f), bright = shade(color, 1.25f);
        poly(c, dark, x + 14, y - 29, x + 26, y - 45, x + 61, y - 45, x + 75, y - 29);
        poly(c, 0xff2d5364, x + 23, y - 29, x + 30, y - 42, x + 45, y - 42, x + 45, y - 29);
        poly(c, 0xff47788a, x + 49, y - 42, x + 60, y - 42, x + 70, y - 29, x + 49, y - 29);
        wheel(c, x + 17, y - 7, 10, 0);
        wheel(c, x + 69, y - 7, 10, 0);
        rect(c, x + 76, y - 23, 10, 6, 0xffffe6a7);
        line(c, x + 7, y - 23, x + 70, y - 23, bright, 2);
    }

    void lamp(Canvas c, float x, float y) {
        line(c, x, y, x, y - 129, 0xff5c747b, 4);
        line(c, x - 17, y - 129, x + 17, y - 129, 0xff5c747b, 5);
        rect(c, x - 23, y - 133, 18, 7, 0xff405c6a);
        rect(c, x + 7, y - 133, 18, 7, 0xff405c6a);
    }

    void track(Canvas c) {
        float cam = world.camera;
        c.save();
        // The two axes use different frequencies (109 vs 83) so the shake does not trace a fixed
        // diagonal. Sideways movement is about three times the vertical (16 vs 5 per unit of
        // shake).
        if (world.shake > 0) c.translate((float) Math.sin(world.time * 109f) * world.shake * 16f, (float) Math.cos(world.time * 83f) * world.shake * 5f);
        drawBackdrop(c, cam);
        environment.drawRoad(c, cam);
        // finish line at world x = 11000
        float finish = 11000f - cam;
        // The window is -30..1010 rather than 0..960 because the checker strip (4 x 9 = 36 wide)
        // and the flag (40 wide) stick out right of the line.
        if (finish > -30 && finish < 1010) {
            for (int i=0;i<4;i++) for (int j=0;j<12;j++) rect(c, finish + i*9, 265 + j*18, 9, 18, (i+j)%2==0?0xfffff1d2:0xff172735);
            flag(c, finish, 266);
        }
        // The list is reused every frame, so it must be cleared or last frame's objects would be
        // drawn again.
        drawOrder.clear();
        // Each kind gets its own culling margin so wide sprites are not cut off at the screen
        // edges.
        for (RaceWorld.Obstacle o : world.obstacles) if (!o.destroyed && o.x-cam > -240 && o.x-cam < 1200) drawOrder.add(o);
        for (RaceWorld.TurboPickup p : world.turboPickups) if (!p.collected && p.x-cam > -100 && p.x-cam < 1060) drawOrder.add(p);
        if (world.grandma != null && world.grandma.x-cam > -180 && world.grandma.x-cam < 1150) drawOrder.add(world.grandma);
        for (RaceWorld.Racer r : world.racers) if (r.x-cam > -180 && r.x-cam < 1150) drawOrder.add(r);
        for (RaceWorld.Particle p : world.particles) if (p.x-cam > -150 && p.x-cam < 1100) drawOrder.add(p);
        // Everything is drawn in list order after this sort, so later entries paint over earlier
        // ones.
        Collections.sort(drawOrder, order);
        // Any object not matched above is cast to Particle. A new kind added to drawOrder needs
        // its own branch, or the cast throws ClassCastException.
        for (Object o : drawOrder) {
            if (o instanceof RaceWorld.Obstacle) obstacle(c, (RaceWorld.Obstacle)o, cam);
            else if (o instanceof RaceWorld.Racer) racer(c, (RaceWorld.Racer)o, cam);
            else if (o instanceof RaceWorld.TurboPickup) turboPickup(c, (RaceWorld.TurboPickup)o, cam);
            else if (o instanceof RaceWorld.Grandma) grandma(c, (RaceWorld.Grandma)o, cam);
            else particle(c, (RaceWorld.Particle)o, cam);
        }
        // speed streaks while the player's turbo is on, skipping the road band
        if (world.player.turbo) for (int i=0;i<11;i++) { float x=(i*117-world.time*730)%1100; if (x<0) x+=1100; float y=94+i*34; if (y<300||y>455) line(c,x,y,28+x+i%3*15,y,0x77d4f5fa,2); }
        environment.drawWeather(c, world.time, cam);
        // Restoring before the HUD and controls keeps them out of the shake offset.
        c.restore();
        hud(c); controls(c);
        // This is drawn last and at low alpha, so it tints everything, HUD included.
        if (world.impactFlash > 0) rect(c, 0,0,960,540, 0x22ffdb9d);
    }

    void flag(Canvas c, float x, float y) { line(c,x,y,x,y-89,0xff172735,4); for (int i=0;i<4;i++) for (int j=0;j<3;j++) rect(c,x+i*10,y-87+j*10,10,10,(i+j)%2==0?0xfffff1d2:0xff172735); }

    void turboPickup(Canvas c, RaceWorld.TurboPickup pickup, float cam) {
        // Adding pickup.x to the phase keeps pickups from bobbing in unison. The bob is ±3 px.
        float x = pickup.x - cam, y = pickup.y - pickup.z + (float) Math.sin(visualTime * 3f + pickup.x) * 3f;
        // h is half the height. Width keeps the icon's aspect: a 100x50 icon gives w = 76, so a
        // 152x76 rect.
        float h = 38f, w = turboPickupIcon.getWidth() * h / turboPickupIcon.getHeight();
        // pickupRect is scratch space shared with grandma(). It is only valid until the next draw
        // call.
        pickupRect.set(x-w, y-h, x+w, y+h);
        p.setColor(0xffffffff); p.setFilterBitmap(true);
        c.drawBitmap(turboPickupIcon, null, pickupRect, p);
    }

    void racer(Canvas c, RaceWorld.Racer r, float cam) {
        // The depth scale is 0.86 at y = 275 and 1.11 at y = 450. fade shrinks the shadow as the
        // car rises, from 1 at z = 0 down to a floor of 0.55 from z = 108.
        float x = r.x - cam, sc = (r.y - 275f) / 700f + .86f, fade = Math.max(.55f, 1f - r.z / 240f);
        // The shadow stays at ground y and is not lifted by z.
        oval(c, x - 51*sc*fade, r.y - 4, 103*sc*fade, sc*15, alpha(0xff172735, .28f - r.z / 800f));
        c.save(); c.translate(x, r.y - r.z); c.scale(sc, sc);
        // Translating, rotating and translating back makes the tumble pivot 48 units above the
        // origin.
        if (r.tumbleTime > 0) { c.translate(0, -48); c.rotate(r.tumbleAngle); c.translate(0, 48); }
        c.rotate(-r.pitch + r.contactLean); if (r.turbo) exhaust(c, r);
        float bounce = 0;
        // The landing bounce shrinks as r.landing runs down. An airborne car with no landing time
        // gets no bounce.
        if (r.landing > 0) bounce = (float) Math.sin(r.landing * 25f) * r.landing * 6f;
        else if (!r.airborne) bounce = (float) Math.sin(r.wheel) * .5f;
        c.translate(0, bounce);
        // The index is visible only during sprite(). It is reset to -1 right after, so other
        // drawing always sees -1.
        renderSlot = online ? world.racers.indexOf(r) : -1;
        sprite(c, r.type, r.wheel, r.turbo); renderSlot = -1;
        c.restore();
        // marker above the player's car
        if (r == world.player) { float ty = r.y - r.z - sc*111; poly(c,0xff40d3c4,x-5,ty-4,x+5,ty-4,x,ty+2); text(c, "ТЫ", x-12, ty-10, 14, 0xfffff1d2); }
    }

    void exhaust(Canvas c, RaceWorld.Racer r) {
        float wobble = (float) Math.sin(world.time * 72f + r.type) * 8f;
        // At speed 175 or below the flame length is 55 plus wobble. At speed 275 it is 81 plus
        // wobble.
        float flame = Math.max(0, r.speed - 175) * .26f + 55 + wobble;
        oval(c,-91,-45,54,36,0x337cdfff);
        poly(c,0x993d7aff,-50,-37,-64-flame,-26,-79,-23,-55-flame*.8f,-11,-47,-19); poly(c,0xff48d9ff,-51,-33,-66-flame*.8f,-24,-80,-21,-55-.58f*flame,-14,-51,-19); poly(c,0xffb1faff,-50,-31,-61-flame*.54f,-24,-70,-22,-49,-20); poly(c,0xffffffff,-48,-29,-78-wobble,-24,-48,-21);
    }

    void grandma(Canvas c, RaceWorld.Grandma grandma, float cam) {
        float x = grandma.x - cam, sc = (grandma.y - 275f) / 700f + .86f, bounce = grandma.strikeTime > 0 ? 0f : (float) Math.sin(grandma.walkTime * 9f) * 2f;
        c.save(); c.translate(x, grandma.y + bounce); c.scale(sc, sc);
        // This is half a sine over 0.85 of strikeTime. It peaks at -18 degrees when strikeTime is
        // 0.425.
        float rotation = grandma.strikeTime > 0 ? (float) Math.sin(grandma.strikeTime / .85f * Math.PI) * -18f : (float) Math.sin(grandma.walkTime * 9f) * 2f;
        c.rotate(rotation);
        float h = 112f, w = grandmaIcon.getWidth() * h / grandmaIcon.getHeight();
        // The rect is anchored at bottom centre, so the feet sit at the translated point.
        pickupRect.set(-w*.5f, -h, w*.5f, 0f);
        p.setColor(0xffffffff); p.setFilterBitmap(true);
        c.drawBitmap(grandmaIcon, null, pickupRect, p);
        c.restore();
    }

    void obstacle(Canvas c, RaceWorld.Obstacle o, float cam) {
        float x = o.x - cam, y = o.y;
        // Type 3 is the trash bin, type 2 the ramp, type 0 the cone, and any other type the crate.
        if (o.type == 3) { trashBin(c,x,y); return; }
        if (o.type == 2) {
            // ramp
            float left = x - o.length * .5f, right = x + o.length * .5f;
            float height = o.height, half = o.width * .5f;
            poly(c,0x5514212c,left-4,y-half+8,right+11,y-half+8,right+15,y+half+9,left-4,y+half+9);
            poly(c,0xff705037,left,y+half,right,y+half-height,right,y+half);
            poly(c,0xffa77345,right,y-half-height,right+8,y-half-height+5,right+8,y+half+5,right,y+half);
            poly(c,0xffcda367,left,y-half,right,y-half-height,right,y+half-height,left,y+half);
            // The loop runs i = 0..9 inclusive, giving ten slats with p from 0 to 1.
            for (int i=0;i<=9;i++) { float p=i/9f; float sx=left+o.length*p; line(c,sx,y-half-p*height,sx,y+half-p*height,0xff9a6e43,2); }
            line(c,left,y+half,right,y+half-height,0xffebca8d,4);
            line(c,left,y-half,right,y-half-height,0xffebca8d,3);
            for (int i=1;i<4;i++){float p=i/4f;line(c,left + o.length*p,y+half - p*height+3,left+p*o.length,y+half-2,0xffd3a366,6);}
            float mid = y - height*.5f, ax = x - 20, ay = mid - 11, bx = x + 13;
            poly(c,0xffffe4a5,ax,ay,bx,mid - 23,bx,mid - 31,x + 35,mid - 22,bx,mid - 2,bx,ay,ax,mid + 1);
            return;
        }
        oval(c,x - 25,y - 3,55,13,0x66303c44);
        // The body is lifted by z while the shadow above stays at y.
        c.save(); c.translate(x,y - o.z);
        if (o.type == 0) { c.rotate(o.angle,0,-14); cone(c); }
        else crate(c);
        c.restore();
    }

    void trashBin(Canvas c, float x, float y) {
        oval(c,x - 43,y - 4,90,17,0x66102029);
        c.save(); c.translate(x,y);
        poly(c,0xff172735,-37,-64,27,-64,38,-54,35,-44,-34,-44);
        poly(c,0xff326b58,-33,-64,26,-64,34,-56,-29,-56);
        oval(c,-29,-64,57,18,0xff152f30);
        poly(c,0xffe1bd76,-24,-58,-20,-76,-1,-71,2,-56);
        poly(c,0xffe96a49,-6,-57,0,-72,13,-70,16,-56);
        oval(c,9,-70,20,19,0xff80978b);
        line(c,17,-70,22,-78,0xff172735,3);
        poly(c,0xff487f63,-34,-54,31,-54,26,-8,-27,-8);
        poly(c,0xff2c594e,31,-54,39,-61,34,-13,26,-8);
        line(c,-32,-53,30,-53,0xff96bf87,5);
        for (int i=0;i<4;i++) line(c,-21+i*13,-45,-18+i*12,-17,0xff346651,3);
        round(c,-18,-43,36,25,4,0xffe7d7a7);
        center(c,"+20",0,-25,17,0xff172735);
        circle(c,-21,-5,7,0xff172735); circle(c,24,-5,7,0xff172735);
        circle(c,-21,-5,3,0xff889f9c); circle(c,24,-5,3,0xff889f9c);
        c.restore();
    }

    void cone(Canvas c) {
        // Locations 3 and 4 draw their own variant and return early. All other locations use the
        // default cone.
        if (world.location == 3) { poly(c,0xff172735,-25,3,20,3,26,8,-28,8); poly(c,0xffe5b542,-20,2,-10,-44,13,-44,22,2); poly(c,0xffffdd63,-20,2,-10,-44,1,-44,6,2); rect(c,-6,-34,13,3,0xff172735); poly(c,0xff172735,-8,-8,0,-27,9,-8); rect(c,-1,-20,2,6,0xffffdd63); circle(c,0,-10,1.5f,0xffffdd63); return; }
        if (world.location == 4) { oval(c,-23,-8,46,14,0xff172735); poly(c,0xff649db0,-19,-31,19,-31,14,3,-14,3); oval(c,-19,-36,38,11,0xffbad6d9); oval(c,-14,-33,28,6,0xff3b6675); line(c,-19,-27,-26,-45,0xff172735,3); line(c,-26,-45,19,-45,0xff172735,3); line(c,19,-45,19,-27,0xff172735,3); return; }
        poly(c,0xff172735,-26,-5,18,-5,27,1,22,7,-26,7,-31,1);
        poly(c,0xff3b4b52,-26,-7,17,-7,26,-1,-19,-1);
        poly(c,0xffe67334,-18,-7,-5,-45,5,-45,19,-7);
        poly(c,0xffffa357,-18,-7,-5,-45,0,-45,1,-7);
        poly(c,0xfffff1d2,-11,-27,11,-27,14,-20,-14,-20);
        poly(c,0xffced3bd,4,-27,11,-27,14,-20,5,-20);
        line(c,-5,-43,4,-43,0xffffc87b,3);
    }

    void crate(Canvas c) {
        if (world.location == 3 || world.location == 4 || world.location == 5) { int d=world.location == 4 ? 0xffd5bd92 : world.location == 5 ? 0xffb8a280 : 0xffd6a866; poly(c,0xff927149,-27,-42,18,-42,29,-49,-16,-49); poly(c,0xffa58050,18,-42,29,-49,29,-5,18,3); rect(c,-27,-42,45,45,d); rect(c,-7,-42,9,45,0xffe9cd8b); rect(c,-24,-30,39,20,world.location == 3 ? 0xffd8754a : world.location == 4 ? 0xff538e9a : 0xff728961); center(c,world.location == 3 ? "ХРУСТ" : world.location == 4 ? "ДОМ" : "КНИГИ",-4,-16,11,0xfffff1d2); line(c,-23,-39,-15,-39,0xff172735,2); line(c,-19,-39,-19,-33,0xff172735,2); return; }
        poly(c,0xff775033,-27,-42,18,-42,29,-49,-16,-49);
        poly(c,0xff9d673a,18,-42,29,-49,29,-5,18,3);
        rect(c,-27,-42,45,45,0xffc69252);
        rect(c,-24,-39,39,37,0xffad783f);
        for (int i=0;i<4;i++) line(c,-24,-34+i*10,15,-34+i*10,0xff805731,2);
        line(c,-24,-38,15,-2,0xffe5b46d,6); line(c,15,-38,-24,-2,0xffe5b46d,6);
        rect(c,-27,-43,45,5,0xffe9bf7a); rect(c,-27,-2,45,5,0xffd6a564);
        for (int i=0;i<2;i++) for (int j=0;j<2;j++) circle(c,-23+i*36,-39+j*38,1.4f,0xff64452b);
    }
}
