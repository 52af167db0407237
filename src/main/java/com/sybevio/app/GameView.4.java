package com.sybevio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Everything is laid out on a fixed 960x540 virtual canvas. The hit rectangles in onlineTouch
 * repeat the drawn layout in those same units.
 */
public final class GameView extends View {
    long chatSentAt;
    MultiplayerClient multiplayer;
    AlertDialog nameDialog;
    boolean nameSetupPending,online,onlineReady;
    JSONArray onlineResults,publicRooms;
    JSONObject onlineRoom;
    float ox,oy,scale,visualTime;
    int publicPage,reward,screen,ownSlot,coins,selected,selectedLocation,selectedWeather;
    long roomsRequestedAt;
    final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
    final Typeface font=Typeface.create("sans-serif-condensed",Typeface.BOLD);
    final int[] colors;
    final String[] names,qualities;
    String onlineStatus,onlineState,onlineId,serverEndpoint,playerToken;
    final Activity activity;
    final SharedPreferences prefs;

    /**
     * The back button is checked first and works in any state. Inside a room, only the lobby
     * accepts input, and the privacy toggle and start button also require this client to be the
     * host.
     */
    void onlineTouch(float x,float y){
        if(inside(x,y,36,474,200,48)){if(onlineRoom==null)goMenu();else openOnline();return;}
        if(onlineRoom!=null){
            if(!"LOBBY".equals(onlineState))return;
            boolean host=onlineId.equals(onlineRoom.optString("hostId"));
            // The left part of the toggle (x<757) means private. A request is sent only when the
            // tapped side differs from the room's current setting.
            if(inside(x,y,818,330,94,36))((MainActivity)activity).sendChat();
            else if(inside(x,y,590,389,334,43)&&host){boolean nowPrivate=x<757;if(nowPrivate!=onlineRoom.optBoolean("private",false))multiplayer.setPrivate(nowPrivate);}
            else if(inside(x,y,260,474,300,48))multiplayer.ready(!onlineReady);
            else if(inside(x,y,590,474,334,48)&&host)multiplayer.start();
            return;
        }
        // All lobby controls are ignored while a connection is in progress.
        if("CONNECTING".equals(onlineState))return;
        if(inside(x,y,36,105,430,42))editServer();
        else if(inside(x,y,494,105,430,42))editName();
        else if(inside(x,y,36,160,64,48)){selectedLocation=(selectedLocation+5)%6;save();}
        else if(inside(x,y,402,160,64,48)){selectedLocation=(selectedLocation+1)%6;save();}
        else if(inside(x,y,36,330,64,48)){selectedWeather=(selectedWeather+2)%3;save();}
        else if(inside(x,y,402,330,64,48)){selectedWeather=(selectedWeather+1)%3;save();}
        else if(inside(x,y,36,392,430,48))requestOnlineAction(1,"");
        else if(inside(x,y,639,395,135,34))enterRoomCode();
        else if(inside(x,y,494,395,135,34)){if(multiplayer!=null&&multiplayer.isConnected()){multiplayer.listRooms();roomsRequestedAt=System.nanoTime();}else connectOnline(0,"");}
        else if(inside(x,y,784,395,66,34))publicPage=Math.max(0,publicPage-1);
        else if(inside(x,y,858,395,66,34))publicPage=Math.min(Math.max(0,(publicRooms.length()-1)/3),publicPage+1);
        else for(int i=0;i<3;i++){org.json.JSONObject room=publicRooms.optJSONObject(publicPage*3+i);if(room!=null&&inside(x,y,494,208+i*61,430,54)){requestOnlineAction(3,room.optString("roomId"));break;}}
    }

    void editServer(){
        EditText input=new EditText(activity);
        input.setSingleLine();
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_URI);
        input.setText(serverEndpoint);
        new AlertDialog.Builder(activity).setTitle("Адрес сервера")
                .setView(input).setNegativeButton("Отмена",null)
                .setPositiveButton("Сохранить",new DialogInterface.OnClickListener(){
                    @Override public void onClick(DialogInterface d,int w){
                        try{
                            // normalizeEndpoint reports bad input by throwing, and its message is
                            // shown as the status. On success, the room list and page are cleared
                            // before reconnecting, since they came from the previous server.
                            serverEndpoint=MultiplayerClient.normalizeEndpoint(input.getText().toString()).toString();
                            prefs.edit().putString("multiplayer_endpoint",serverEndpoint).apply();
                            publicRooms=new org.json.JSONArray();publicPage=0;connectOnline(0,""); }
                        catch(IllegalArgumentException e){onlineStatus=e.getMessage();}
                        invalidate();
                    }
                }).show();
    }

    void dismissNameDialog(){
        if(nameDialog!=null){nameDialog.dismiss();nameDialog=null;}
    }

    void editName(){
        // Renaming needs a live connection, and no name request may already be waiting.
        if(multiplayer==null||!multiplayer.isConnected()||nameSetupPending){
            onlineStatus="Сначала дождись подключения к серверу";
            return;
        }
        final EditText input=new EditText(activity);
        input.setSingleLine();
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        input.setText(prefs.getString("multiplayer_name",""));
        // LengthFilter counts UTF-16 chars, while the rule below counts code points. Forty chars
        // leaves room for 20 characters outside the BMP, such as 20 emoji.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        nameDialog=new AlertDialog.Builder(activity).setTitle("Ваше имя")
                .setMessage("1–20 символов. Уникальность проверяется на сервере.")
                .setView(input).setNegativeButton("Отмена",null)
                .setPositiveButton("Сохранить",null).create();
        // getButton returns null until the dialog has been shown, so show() must come first.
        nameDialog.show();
        // Replaces the default listener so the dialog stays open while the server checks the name
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                String candidate=input.getText().toString().trim();
                if(candidate.isEmpty()||candidate.codePointCount(0,candidate.length())>20){
                    nameDialog.setMessage("Введи имя длиной от 1 до 20 символов");
                    return;
                }
                nameDialog.setMessage("Проверяем уникальность…");
                // The button is disabled to stop a second request while the server checks the
                // name.
                nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                multiplayer.setName(candidate,playerToken);
            }
        });
    }

    boolean sendChat(String value){
        String message=MainActivity.cleanChatText(value).trim();
        // An empty message is rejected without setting any status text.
        if(message.isEmpty())return false;
        if(onlineRoom==null||!"LOBBY".equals(onlineState)||multiplayer==null||!multiplayer.isConnected()){
            onlineStatus="Чат доступен в ожидании заезда";
            return false;
        }
        // The limit is counted in code points, matching the name rule.
        if(message.codePointCount(0,message.length())>50){
            onlineStatus="Сообщение должно быть не длиннее 50 символов";
            return false;
        }
        long now=System.nanoTime();
        // A value of zero means nothing has been sent yet. nanoTime is monotonic, so the
        // one-second gap is not affected by clock changes. The timestamp only moves when a message
        // is actually sent.
        if(chatSentAt!=0&&now-chatSentAt<1_000_000_000L){
            onlineStatus="Подожди секунду перед следующим сообщением";
            return false;
        }
        chatSentAt=now;
        multiplayer.chat(message);
        return true;
    }

    void enterRoomCode(){
        final EditText input=new EditText(activity);input.setSingleLine();
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        // Input type and filter do not guarantee six digits, because shorter input gets through.
        // The regex requires exactly six ASCII digits.
        new AlertDialog.Builder(activity).setTitle("Шестизначный код заезда").setView(input).setNegativeButton("Отмена",null)
                .setPositiveButton("Войти",new DialogInterface.OnClickListener(){@Override public void onClick(DialogInterface d,int w){String code=input.getText().toString().trim();if(code.matches("[0-9]{6}"))requestOnlineAction(2,code);else{onlineStatus="Нужен код из шести цифр";invalidate();}}}).show();
    }

    void onlineResult(Canvas g){
        rect(g,0,0,960,540,0xba0c1e2c); panel(g,200,91,560,420,0xff244052);
        center(g,"РЕЗУЛЬТАТЫ ОНЛАЙН",480,139,32,0xfffff1d2);
        if(onlineResults!=null)for(int i=0;i<onlineResults.length();i++){
            org.json.JSONObject r=onlineResults.optJSONObject(i); if(r==null)continue;
            // The player's own row is found by slot. Other players are numbered from 1.
            boolean you=r.optInt("slot")==ownSlot;
            String place=r.optBoolean("dnf")?"СХОД":r.optInt("place")+" место";
            // Locale.US keeps a dot as the decimal separator. A null finishTime is shown as a
            // dash.
            String time=r.isNull("finishTime")?"—":String.format(Locale.US,"%.2f с",r.optDouble("finishTime"));
            text(g,(you?"ТЫ":"Игрок "+(r.optInt("slot")+1))+" • "+names[r.optInt("type")],225,186+i*48,21,you?0xff40d3c4:0xfffff1d2);
            text(g,place+" • "+time,520,186+i*48,21,0xffffb343);
        }
        center(g,reward>0?"За точность: +20 монет":"Попадание в бак: +20 монет",480,400,20,reward>0?0xff40d3c4:0xffb7d0d9);
        button(g,"ЗАЕЗДЫ",260,430,220,0xffffb343); button(g,"МЕНЮ",500,430,200,0xff40d3c4);
    }

    // Scales the 960x540 virtual screen to fit the view, centred with letterboxing
    @Override protected void onDraw(Canvas g){super.onDraw(g);g.drawColor(0xff172735);scale=Math.min(getWidth()/960f,getHeight()/540f);ox=(getWidth()-scale*960f)/2f;oy=(getHeight()-scale*540f)/2f;((MainActivity)activity).positionChatInput(online&&screen==6&&onlineRoom!=null&&"LOBBY".equals(onlineState),scale,ox,oy);g.save();g.translate(ox,oy);g.scale(scale,scale);g.clipRect(0,0,960,540);
        // Any screen not listed here draws the track. Pause and results are drawn on top of it.
        if(screen==0)menu(g);else if(screen==3)garage(g);else if(screen==7)skinMenu(g);else if(screen==8)outfitMenu(g);else if(screen==5)setup(g);else if(screen==6)onlineMenu(g);else { track(g);if(screen==4)pauseMenu(g);else if(screen==2){if(online)onlineResult(g);else results(g);} }
        g.restore();
    }

    // Sort key for drawing track entities back to front
    static float depth(Object entity){
        // A racer on a ramp sorts at least just in front of the ramp. At equal y, pickups and then
        // grandmas draw over racers and obstacles. Anything that is not one of these five types
        // fails the final cast.
        if(entity instanceof RaceWorld.Racer){RaceWorld.Racer r=(RaceWorld.Racer)entity;return r.ramp==null?r.y:Math.max(r.y,r.ramp.y+.010f);}
        if(entity instanceof RaceWorld.TurboPickup)return ((RaceWorld.TurboPickup)entity).y+.020f;
        if(entity instanceof RaceWorld.Grandma)return ((RaceWorld.Grandma)entity).y+.030f;
        if(entity instanceof RaceWorld.Obstacle)return ((RaceWorld.Obstacle)entity).y;
        return ((RaceWorld.Particle)entity).y;
    }

    /**
     * Edges are inclusive.
     */
    static boolean inside(float x,float y,float left,float top,float width,float height){return x>=left&&x<=left+width&&y>=top&&y<=top+height;}
    /**
     * The alpha value is clamped to 0..1. For example, .15 gives 38.
     */
    int alpha(int color,float value){return (color&0x00ffffff)|(Math.max(0,Math.min(255,(int)(value*255)))<<24);}
    /**
     * Each channel is scaled and capped at 255, and the result is always opaque.
     */
    int shade(int c,float s){return 0xff000000|((int)Math.min(255,Color.red(c)*s)<<16)|((int)Math.min(255,Color.green(c)*s)<<8)|(int)Math.min(255,Color.blue(c)*s);}
    void rect(Canvas g,float x,float y,float w,float h,int c){p.setColor(c);p.setStyle(Paint.Style.FILL);g.drawRect(x,y,x+w,y+h,p);}
    void round(Canvas g,float x,float y,float w,float h,float r,int c){p.setColor(c);p.setStyle(Paint.Style.FILL);g.drawRoundRect(x,y,x+w,y+h,r,r,p);}
    void oval(Canvas g,float x,float y,float w,float h,int c){p.setColor(c);p.setStyle(Paint.Style.FILL);g.drawOval(x,y,x+w,y+h,p);}
    void circle(Canvas g,float x,float y,float r,int c){p.setColor(c);p.setStyle(Paint.Style.FILL);g.drawCircle(x,y,r,p);}
    void line(Canvas g,float x,float y,float x2,float y2,int c,float s){p.setColor(c);p.setStrokeWidth(s);p.setStrokeCap(Paint.Cap.ROUND);g.drawLine(x,y,x2,y2,p);}
    void text(Canvas g,String s,float x,float y,float size,int c){p.setTypeface(font);p.setTextSize(size);p.setColor(c);p.setStyle(Paint.Style.FILL);g.drawText(s,x,y,p);}
    /**
     * Typeface and size are set before measuring, so the width matches the drawn text.
     */
    void center(Canvas g,String s,float cx,float y,float size,int c){p.setTypeface(font);p.setTextSize(size);text(g,s,cx-p.measureText(s)/2f,y,size,c);}
    /**
     * Points are x,y pairs, and at least one pair is required.
     */
    void poly(Canvas g,int c,float... points){Path path=new Path();path.moveTo(points[0],points[1]);for(int i=2;i<points.length;i+=2)path.lineTo(points[i],points[i+1]);path.close();p.setColor(c);p.setStyle(Paint.Style.FILL);g.drawPath(path,p);}

    /**
     * The shadow is offset by 3,5 and drawn first. A faint highlight strip sits along the top
     * edge.
     */
    void panel(Canvas g,float x,float y,float w,float h,int c){round(g,x+3,y+5,w,h,12,0x660a1620);round(g,x,y,w,h,12,c);rect(g,x+13,y+2,w-26,2,alpha(0xfffff1d2,.15f));}
    /**
     * Buttons are always 48 high, with the label baseline at y+31.
     */
    void button(Canvas g,String s,float x,float y,float w,int c){panel(g,x,y,w,48,c);center(g,s,x+w*.5f,y+31,23,0xff172735);}

    void menu(Canvas g){drawBackdrop(g,350);rect(g,0,130,960,410,0xef172e40);text(g,"ХламоГонки",39,77,60,0xff172735);text(g,"ХламоГонки",36,73,60,0xfffff1d2);
        text(g,"ПАРКОВКА • ТУРБО • ПОЛНЫЙ ХАОС",41,109,18,0xff172735);round(g,735,26,187,64,10,0xde172e40);text(g,"ВЕРСИЯ "+((MainActivity)activity).updater.versionName,756,51,17,0xff40d3c4);text(g,"МОНЕТЫ  "+coins,756,76,22,0xffffb343);
        for(int i=0;i<4;i++){float x=34+i*232;panel(g,x,152,220,191,i==selected?0xff36586a:0xff243e50);if(i==selected){rect(g,x+10,163,4,164,colors[i]);text(g,"ВЫБРАНО",x+112,180,14,colors[i]);}
            oval(g,x+27,276,171,20,0x77102029);g.save();g.translate(108+x,288);g.scale(1.05f,1.05f);sprite(g,i,visualTime*1.5f,false);g.restore();text(g,names[i],x+22,320,26,0xfffff1d2);text(g,qualities[i],x+22,338,11,colors[i]);}
        button(g,"ГОНКА",35,365,278,0xffffb343);button(g,"ОНЛАЙН ЗАЕЗД",341,365,278,0xff40d3c4);button(g,"ГАРАЖ",647,365,278,0xffc0d0dc);
        text(g,"↑ ↓ — маневрируй  •  ПРЫЖОК — перепрыгивай  •  ТУРБО — ускоряйся",38,450,18,0xff9bb8c8);button(g,((MainActivity)activity).updater.buttonLabel(),35,470,450,0xff40d3c4);button(g,"ВЫХОД",790,470,135,0xffb7c6d1);}
}
