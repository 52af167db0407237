package com.sybevio.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Locale;

public final class GameView extends View {
    final Activity activity; final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
    final EnvironmentRenderer environment;
    final Shader sky;
    GarageModel garageModel; RaceWorld world; NetworkRaceWorld networkWorld; boolean online;
    final Bitmap[][][] vehicleFrames; final Bitmap[][] personalFrames; final Bitmap[][][] onlineFrames;
    final String[] locationNames; final String[] weatherNames;
    float scale,ox,oy; int screen,selected,selectedLocation,selectedWeather,finishPlace; boolean setupTrial;
    /**
     * Maps pointer id to its latest position in layout coordinates. It is filled only on the race
     * screen and emptied on cancel.
     */
    int reward; boolean abandoned; final HashMap<Integer,PointF> fingers;
    /**
     * renderGarage holds one racer's garage only while rebuildOnlineFrames runs, and is null
     * otherwise. A negative renderSlot makes sprite skip the online frame sets.
     */
    int[] renderGarage; int renderSlot;

    /**
     * After the finish, the frozen finishPlace is shown instead of the live place. Offline races
     * always have four racers; online races use the actual racer count.
     */
    void hud(Canvas c){ panel(c,18,13,260,49,0xEF172E40); text(c,"ХламоГонки",33,46,31,0xFFFFF1D2); panel(c,328,13,264,49,0xEF172E40); String race=online?"МЕСТО "+(world.postFinish?world.finishPlace:world.place())+" / "+world.racers.size():(world.trial?"НА ВРЕМЯ":"МЕСТО  "+(world.postFinish?world.finishPlace:world.place())+" / 4"); center(c,race,460,46,26,0xFFFFF1D2); panel(c,715,13,139,49,0xEF172E40); int minutes=(int)raceClock()/60,sec=(int)raceClock()%60; center(c,String.format(Locale.US,"%02d:%02d",minutes,sec),783,46,28,0xFFFFF1D2);
    // This pause icon sits in the same 879,13,62,49 box that onTouchEvent checks, so moving one
    // means moving the other.
    panel(c,879,13,62,49,0xFFE4CF9F); rect(c,899,28,6,19,0xFF172735); rect(c,913,28,6,19,0xFF172735);
    // The bar fills in proportion to player x and stops at full from x 11000.
    round(c,21,76,919,6,3,0xFF304B5D); round(c,21,76,919*Math.min(1,world.player.x/11000f),6,3,0xFF40D3C4);
    // Displayed speed is speed*0.24, truncated; speed 250 shows as 60.
    text(c,(int)(world.player.speed*0.24f)+" км/ч",25,110,19,0xFF172735);
    round(c,704,90,237,29,6,0xD9172E40); center(c,locationNames[world.location]+" • "+weatherNames[world.weather],822,110,16,0xFFFFF1D2);
    // This notice takes precedence over the finish banners and ordinary notices.
    if(world.noticeTime>0&&"БАБУЛЯ ДАЛА СДАЧИ!".equals(world.notice)){
        round(c,281,102,398,39,10,0xEF172E40); center(c,world.notice,480,129,22,0xFFFFB343);
    } else if(online&&world.postFinish&&networkWorld.isOwnRunoutDone()){ round(c,281,102,398,39,10,0xEF172E40); center(c,"ФИНИШ! ЖДЁМ СОПЕРНИКОВ",480,129,22,0xFF40D3C4); }
    else if(world.postFinish){ round(c,281,102,398,39,10,0xEF172E40); center(c,world.accuracyBonus>0?"ТОЧНО В ЦЕЛЬ! +20 МОНЕТ":"ПОПАДИ В БАК • +20 МОНЕТ",480,129,22,world.accuracyBonus>0?0xFF40D3C4:0xFFFFB343); }
    else if(world.noticeTime>0){ float a=Math.min(1,world.noticeTime*3); round(c,330,102,300,37,10,alpha(0xFF172735,.85f*a)); center(c,world.notice,480,128,21,alpha(0xFFFFF1D2,a)); }
    // ceil keeps the digit at 1 until the countdown reaches zero; 0.3 still shows 1.
    if(world.countdown>0){ panel(c,417,166,126,109,0xEE172E40); center(c,""+(int)Math.ceil(world.countdown),480,247,72,0xFFFFB343); center(c,"ГОТОВЬСЯ!",480,306,24,0xFF172735); }
    }
    void controls(Canvas c){ panel(c,22,348,145,79,0x9C183343); center(c,"▲",94,394,31,0xFFFFF1D2); center(c,"ДАЛЬШЕ",94,415,11,0xFFBCD3D8); panel(c,22,440,145,80,0x9C183343); center(c,"▼",94,486,31,0xFFFFF1D2); center(c,"БЛИЖЕ",94,507,11,0xFFBCD3D8);
    panel(c,805,312,139,76,0xC91B3748); center(c,"↗",874,341,27,0xFF40D3C4); center(c,"ПРЫЖОК",874,374,20,0xFFFFF1D2);
    // The bar width is energy*126/100, so energy 50 fills 63 of 126 pixels.
    panel(c,790,405,154,113,world.player.turbo?0xFF7AE9FA:0xFFFFB343); center(c,"ТУРБО",867,445,27,0xFF172735); center(c,"N₂O",867,469,17,0xFF172735); round(c,804,486,126,10,5,0xFF5B6970); round(c,804,486,world.player.energy*126f/100,10,5,0xFFFFF1D2);
    }
    /**
     * The button rows at y 223, 292 and 361 match the pause hit boxes in onTouchEvent.
     */
    void pauseMenu(Canvas c){ rect(c,0,0,960,540,0xBA0C1E2C); panel(c,250,105,460,348,0xFF244052); center(c,online?"МЕНЮ ЗАЕЗДА":"ПАУЗА",480,166,43,0xFFFFF1D2); center(c,online?"Онлайн-гонка продолжается":"Заезд ждёт тебя",480,197,19,0xFFA74CD1); button(c,"ПРОДОЛЖИТЬ",292,223,376,0xFF40D3C4); button(c,"ЗАВЕРШИТЬ ЗАЕЗД",292,292,376,0xFFFFB343); button(c,"НА ГЛАВНЫЙ ЭКРАН",292,361,376,0xFFB7CDD8); }
    void results(Canvas c){ rect(c,0,0,960,540,0xBA0C1E2C); panel(c,236,112,488,323,0xFF244052); center(c,abandoned?"ЗАЕЗД ЗАВЕРШЁН":(world.trial?"ВРЕМЯ ЗАФИКСИРОВАНО":"ФИНИШ! МЕСТО "+finishPlace),480,166,31,0xFFFFF1D2); center(c,locationNames[world.location]+" • "+weatherNames[world.weather],480,189,15,0xFF40D3C4); center(c,String.format(Locale.US,"Время: %.2f сек.",raceClock()),480,217,27,0xFFB7D0D9); center(c,abandoned?"Без награды за незавершённый заезд":"Награда: +"+reward+" монет",480,258,abandoned?20:29,0xFFFFB343); if(!abandoned&&world.accuracyBonus>0)center(c,"За точность: +"+world.accuracyBonus,480,287,21,0xFF40D3C4); if(world.trial&&!abandoned)center(c,String.format(Locale.US,"Лучшее: %.2f сек.",bestTime()),480,315,19,0xFF40D3C4); button(c,"ЕЩЁ РАЗ",268,337,207,0xFFFFB343); button(c,"МЕНЮ",494,337,199,0xFF40D3C4); }

    // Screens: 0 main menu, 1 race, 2 results, 3 garage, 4 pause, 5 race setup, 6 online, 7 rider choice, 8 outfit colours.
    @Override public boolean onTouchEvent(MotionEvent e){
        // Maps a raw screen pixel into the 960x540 layout space that every hit box and drawing
        // call uses.
        int a=e.getActionMasked(), fi=e.getActionIndex(), id=e.getPointerId(fi); float x=(e.getX(fi)-ox)/scale,y=(e.getY(fi)-oy)/scale;
        // During a race, every finger down is tracked by pointer id, except a touch on the pause
        // button. On other screens, only the first finger's ACTION_DOWN counts, so a second finger
        // cannot press a button.
        if(a==MotionEvent.ACTION_DOWN||a==MotionEvent.ACTION_POINTER_DOWN){if(screen==1){if(inside(x,y,879,13,62,49))pause();else fingers.put(id,new PointF(x,y));}else if(a==MotionEvent.ACTION_DOWN){
        if(screen==0){
        // Vehicle cards are 232 wide starting at x 34. The index check rejects the strip's right
        // edge, which would otherwise give 4.
        if(inside(x,y,34,152,916,191)){int i=(int)((x-34)/232);if(i>=0&&i<4){selected=i;rebuildPersonalFrames();save();}}else if(inside(x,y,35,365,278,48))openSetup(false);else if(inside(x,y,341,365,278,48))openOnline();else if(inside(x,y,647,365,278,48))screen=3;else if(inside(x,y,35,470,450,48))((MainActivity)activity).updater.onButtonClick();else if(inside(x,y,790,470,135,48))activity.finishAndRemoveTask();}
        else if(screen==5){if(inside(x,y,36,130,888,208)){int col=(int)((x-36)/301),row=(int)((y-130)/108);if(col<3&&row<2&&x<=col*301+36+286&&y<=row*108+130+100){selectedLocation=row*3+col;save();}}else if(inside(x,y,36,372,888,62)){int col=(int)((x-36)/301);if(col<3&&x<=col*301+36+286){selectedWeather=col;save();}}else if(inside(x,y,36,474,180,48))goMenu();else if(inside(x,y,638,474,286,48))start(setupTrial);}
        else if(screen==6)onlineTouch(x,y);
        else if(screen==3)garageTouch(x,y);
        else if(screen==7){if(inside(x,y,34,472,190,48))screen=3;else if(inside(x,y,728,472,198,48))screen=8;else for(int i=0;i<3;i++)if(inside(x,y,34+i*306,107,280,336)){garageModel.riders[selected]=i;rebuildPersonalFrames();save();break;}}
        else if(screen==8){if(inside(x,y,34,472,190,48))screen=7;else for(int i=0;i<GarageModel.PALETTE.length;i++){float sx=439+i*69;if(inside(x,y,sx,165,50,50)){garageModel.hats[selected]=i;rebuildPersonalFrames();save();break;}if(inside(x,y,sx,290,50,50)){garageModel.vests[selected]=i;rebuildPersonalFrames();save();break;}}}
        else if(screen==4){if(inside(x,y,292,223,376,48))continueRace();else if(inside(x,y,292,292,376,48))finish(true);else if(inside(x,y,292,361,376,48))goMenu();}
        else if(screen==2){if(online){if(inside(x,y,260,430,220,48))openOnline();else if(inside(x,y,500,430,200,48))goMenu();}else if(inside(x,y,268,337,207,48))openSetup(world.trial);else if(inside(x,y,494,337,199,48))goMenu();}}}
        else if(a==MotionEvent.ACTION_MOVE){for(int i=0;i<e.getPointerCount();i++)if(fingers.containsKey(e.getPointerId(i)))fingers.put(e.getPointerId(i),new PointF((e.getX(i)-ox)/scale,(e.getY(i)-oy)/scale));}
        else if(a==MotionEvent.ACTION_UP||a==MotionEvent.ACTION_POINTER_UP)fingers.remove(id);
        else if(a==MotionEvent.ACTION_CANCEL)fingers.clear(); if(screen!=1)invalidate(); return true;
    }

    /**
     * The shader is cleared after the sky, or every later shape would be painted with the
     * gradient.
     */
    void background(Canvas c,float time){ p.setShader(sky); c.drawRect(0,0,1300,267,p); p.setShader(null); circle(c,746-(time*.015f)%100,96,39,0x55FFF2C6);
    // Each layer scrolls at its own rate and wraps by its tile width, so slower layers read as
    // farther away.
    for(int i=0;i<5;i++){float x=(i*260-(time*.1f)%260); int y=65+(i%2)*29; oval(c,x,y,96,19,0x88F7FFF1); oval(c,x+23,y-13,49,30,0x88F7FFF1);}
    for(int i=0;i<12;i++){float x=i*117-(time*.15f)%117; int lift=(i%4)*13; rect(c,x,155-lift,93,89,0xFF96BFC2); for(int w=0;w<3;w++)rect(c,x+13+w*23,170-lift,11,17,0xFFBAD8D4);}
    // Starting at -1 keeps a copy covering the left edge while the row scrolls left.
    for(int i=-1;i<3;i++){float x=i*650-(time*.32f)%650; rect(c,x,126,615,119,0xFFC8B98F); rect(c,x+8,137,599,107,0xFFEADCB5); poly(c,0xFF336B7B,x-6,126,x+612,126,x+624,140,x-6,140); rect(c,x,139,620,6,0xFF254D5F);
    rect(c,x+26,153,346,31,0xFFC95E3B); text(c,"СУПЕРМАРКЕТ 24",x+46,177,25,0xFFFFF1D2); rect(c,x+398,153,180,31,0xFF376D7D); text(c,"НИЗКИЕ ЦЕНЫ",x+411,175,18,0xFFFFF1D2);
    for(int s=0;s<8;s++){float sx=x+27+s*69;rect(c,sx,196,58,46,0xFF35596D);poly(c,0xFF79A9B6,sx+3,199,sx+54,199,sx+25,221,sx+3,221);line(c,sx+29,198,sx+29,239,0xFFA8C7C7,2);rect(c,sx+3,234,51,5,0xFF254758);}}
    // Even tiles get a tree and car, odd tiles a car and lamp.
    rect(c,0,242,1300,18,0xFF9DA894); rect(c,0,257,1300,7,0xFFD5D1B6); for(int i=-1;i<5;i++){float x=i*287-(time*.58f)%287; if((i&1)==0){tree(c,x+93,245,.77f);car(c,x+147,249,0xFFD06C53);}else{car(c,x+78,249,0xFF689CB1);lamp(c,x+240,256);}}
    line(c,0,263,1300,263,0xFF344B54,3); }
    void drawBackdrop(Canvas c,float time){ environment.drawBackdrop(c,time); }
    /**
     * The frame index inverts the phase used to pre-render frames (frame f is drawn at phase
     * f*1.0471976/16). For example, time 1 gives 4.58, so frame 4. The double modulo keeps
     * negative times in 0..15, so -5 becomes 11. Bitmaps drawn at -80,-116 undo the
     * translate(80,116) used when rendering them.
     */
    void sprite(Canvas c,int type,float time,boolean fall){ int frame=((int)Math.floor(time*.3f*16f/1.0471976f)%16+16)%16; p.setColor(0xffffffff); p.setFilterBitmap(true); Bitmap[][] frames=online&&renderSlot>=0&&onlineFrames[renderSlot]!=null?onlineFrames[renderSlot]:(!online&&type==selected?personalFrames:vehicleFrames[type]); c.drawBitmap(frames[fall?1:0][frame],-80,-116,p);
    }
    // Racers whose garage entries 3..6 are all zero reuse the stock frames.
    void rebuildOnlineFrames(){for(int i=0;i<world.racers.size();i++){int type=world.racers.get(i).type; renderGarage=networkWorld.getGarage(i); boolean stock=true;for(int k=3;k<7;k++)if(renderGarage[k]!=0)stock=false; if(stock)onlineFrames[i]=vehicleFrames[type]; else{Bitmap[][]arr=new Bitmap[2][16];for(int s=0;s<2;s++)for(int f=0;f<16;f++){Bitmap b=Bitmap.createBitmap(160,128,Bitmap.Config.ARGB_8888);Canvas cv=new Canvas(b);cv.translate(80,116);vehicle(cv,type,f*1.0471976f/16,true,s);arr[s][f]=b;}onlineFrames[i]=arr;}}renderGarage=null;}
}
