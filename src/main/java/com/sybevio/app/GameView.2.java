package com.sybevio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;
import android.view.View;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives the offline race on screen 1 and the online flow; the online state is tied to the current
 * connection through onlineGeneration.
 */
public final class GameView extends View {
    boolean abandoned;
    float accumulator;
    long chatSentAt;
    long countdownUntil;
    long inputSentAt;
    boolean jumpHeld;
    long last;
    int loggedBoxes;
    int loggedCones;
    int loggedRacerHits;
    int loggedRamps;
    MultiplayerClient multiplayer;
    AlertDialog nameDialog;
    boolean nameSetupPending;
    NetworkRaceWorld networkWorld;
    boolean online;
    /**
     * Listener callbacks read this outside the posted runnables, so it is volatile; every new or
     * closed connection increments it and older callbacks then drop their work.
     */
    volatile int onlineGeneration;
    boolean onlineReady;
    JSONArray onlineResults;
    JSONObject onlineRoom;
    int pendingOnlineAction;
    int publicPage;
    int[] renderGarage;
    long resyncSentAt;
    int reward;
    boolean rewardPaid;
    long roomExpiresAt;
    long roomsRequestedAt;
    boolean turboSoundExhausted;
    RaceWorld world;
    final HashMap<Integer, PointF> fingers;
    final EnvironmentRenderer environment;
    final Bitmap[][][] onlineFrames;
    int renderSlot;
    int screen;
    int finishPlace;
    int ownSlot;
    String onlineStatus;
    String onlineState;
    String onlineId;
    String onlineRaceId;
    String joinCode;
    String playerName;
    final ArrayList<String> lobbyChat;
    JSONArray publicRooms;
    final ArrayDeque<IncomingSnapshot> incomingSnapshots;
    final Activity activity;
    final CollisionAudio collisionAudio;
    final SharedPreferences prefs;
    int coins;
    int selected;
    GarageModel garageModel;
    int selectedLocation;
    int selectedWeather;
    String serverEndpoint;
    String playerToken;

    /**
     * The arrival time is taken on the System.nanoTime clock when the snapshot is queued, not when
     * the frame loop consumes it.
     */
    static final class IncomingSnapshot {
        final JSONObject message;
        final long received;
        IncomingSnapshot(JSONObject message){this.message=message;received=System.nanoTime();}
    }

    void update(float dt){
        if(online){
            updateOnline(dt);
            return;
        }
        if(screen!=1)return;
        float turn=0f; boolean turboPressed=false,jumpPressed=false;
        for(PointF point:fingers.values()){
            if(inside(point.x,point.y,22.0F,348.0F,145.0F,79.0F))turn-=1.0F;
            if(inside(point.x,point.y,22.0F,440.0F,145.0F,80.0F))turn+=1.0F;
            if(inside(point.x,point.y,790.0F,405.0F,154.0F,113.0F))turboPressed=true;
            if(inside(point.x,point.y,805.0F,312.0F,139.0F,76.0F))jumpPressed=true;
        }
        // state before stepping, to detect what changed during this frame
        boolean postFinish=world.postFinish;
        int accuracyBonus=world.accuracyBonus;
        int playerBoxesBroken=world.playerBoxesBroken;
        int playerConesKicked=world.playerConesKicked;
        int turboPickups=world.player.turboPickups;
        boolean grandmaWasHit=world.grandma!=null&&world.grandma.hit;
        accumulator+=dt;
        // fixed physics step of 1/120 s
        while(accumulator>=0.008333334F&&screen==1){
            // Steering is clamped to -1..1; both steer zones held cancel to 0, and several fingers
            // in one zone add up before clamping.
            world.step(0.008333334F,Math.max(-1.0F,Math.min(1.0F,turn)),turboPressed,jumpPressed);
            accumulator-=0.008333334F;
            if(world.finished)finish(false);
        }
        if(world.player.turboPickups>turboPickups){
            turboSoundExhausted=false;
            Log.i("HlamoDemo","TURBO_PICKUP count="+world.player.turboPickups+" energy="+world.player.energy);
        }
        // Once energy reaches 1 or less while turbo is held, the turbo sound stays off until the
        // button is released or a new pickup arrives.
        if(!turboPressed){
            turboSoundExhausted=false;
        }else if(world.player.energy<=1.0F){
            turboSoundExhausted=true;
        }
        collisionAudio.updateTurbo(screen==1&&turboPressed&&world.player.turbo&&!turboSoundExhausted,world.player.speed,dt);
        // Only the frame where postFinish flips to true stores the lane and logs, so this runs
        // once per race.
        if(!postFinish&&world.postFinish){
            prefs.edit().putInt("last_finish_lane",world.finishLane).apply();
            Log.i("HlamoDemo","FINISH binLane="+world.finishBin.y+" raceTime="+world.raceTime+" place="+world.finishPlace);
        }
        if(accuracyBonus==0&&world.accuracyBonus>0){
            collisionAudio.play(3);
            Log.i("HlamoDemo","ACCURACY bonus="+world.accuracyBonus);
        }
        if(world.playerBoxesBroken>playerBoxesBroken)collisionAudio.play(2);
        if(world.playerConesKicked>playerConesKicked)collisionAudio.play(1);
        // Compared with the last logged count, not the pre-step value, so each change is played
        // and logged once.
        if(world.playerCollisions!=loggedRacerHits){
            loggedRacerHits=world.playerCollisions;
            collisionAudio.play();
            Log.i("HlamoDemo","RACER_CONTACT hits="+loggedRacerHits+" notice="+world.notice);
        }
        if(!grandmaWasHit&&world.grandma!=null&&world.grandma.hit){
            collisionAudio.play();
            Log.i("HlamoDemo","GRANDMA hit=true targetLane="+world.player.tumbleTargetY);
        }
        if(world.boxesBroken!=loggedBoxes||world.conesKicked!=loggedCones||world.rampJumps!=loggedRamps){
            loggedBoxes=world.boxesBroken;
            loggedCones=world.conesKicked;
            loggedRamps=world.rampJumps;
            Log.i("HlamoDemo","INTERACTION boxes="+loggedBoxes+" cones="+loggedCones+" ramps="+loggedRamps);
        }
    }

    void closeOnline(){
        Arrays.fill(onlineFrames,null);
        renderGarage=null;
        renderSlot=-1;
        dismissNameDialog();
        nameSetupPending=false;
        lobbyChat.clear();
        ((MainActivity)activity).chatInput.setText("");
        // invalidates callbacks of the old connection
        onlineGeneration++;
        if(multiplayer!=null)multiplayer.close();
        multiplayer=null;
        clearIncomingSnapshots();
        networkWorld=null;
        onlineRoom=null;
        onlineResults=null;
        online=false;
        onlineReady=false;
        ownSlot=-1;
        pendingOnlineAction=0;
        onlineState="DISCONNECTED";
        jumpHeld=false;
    }

    void openOnline(){
        // closeOnline leaves online false, so it must run before online is set to true.
        closeOnline();
        online=true;
        screen=6;
        world=null;
        fingers.clear();
        collisionAudio.stopTurbo();
        publicRooms=new JSONArray();
        publicPage=0;
        connectOnline(0,"");
        scheduleFrame();
    }

    /**
     * While the saved name is being checked the request is refused, not queued; the caller has to
     * retry.
     */
    void requestOnlineAction(int pendingOnlineAction,String joinCode){
        if(nameSetupPending){
            onlineStatus="\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c \u0438\u043c\u044f \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435\u2026";
            return;
        }
        if(multiplayer!=null&&multiplayer.isConnected()){
            this.pendingOnlineAction=pendingOnlineAction;
            this.joinCode=joinCode;
            sendOnlineAction();
        }else{
            connectOnline(pendingOnlineAction,joinCode);
        }
    }

    // 1 = create room, 2 = join by code, 3 = join public room, otherwise list rooms
    void sendOnlineAction(){
        // The garage is sent only before create or join, not for a room list request.
        if(pendingOnlineAction!=0)multiplayer.setGarage(garageModel.setup(selected));
        if(pendingOnlineAction==1){
            multiplayer.create(selected,selectedLocation,selectedWeather,false);
        }else if(pendingOnlineAction==2){
            multiplayer.join(joinCode,selected);
        }else if(pendingOnlineAction==3){
            multiplayer.joinPublic(joinCode,selected);
        }else{
            multiplayer.listRooms();
            roomsRequestedAt=System.nanoTime();
            onlineStatus="\u0412\u044b\u0431\u0435\u0440\u0438 \u043f\u0443\u0431\u043b\u0438\u0447\u043d\u044b\u0439 \u0437\u0430\u0435\u0437\u0434 \u0438\u043b\u0438 \u0441\u043e\u0437\u0434\u0430\u0439 \u0441\u0432\u043e\u0439";
        }
        if(pendingOnlineAction!=0){
            onlineState="CONNECTING";
            onlineStatus="\u041e\u0436\u0438\u0434\u0430\u043d\u0438\u0435 \u0437\u0430\u0435\u0437\u0434\u0430\u2026";
        }
        // Cleared after sending so a later name confirmation does not repeat the action.
        pendingOnlineAction=0;
    }

    void connectOnline(int pendingOnlineAction,String joinCode){
        dismissNameDialog();
        nameSetupPending=false;
        if(multiplayer!=null)multiplayer.close();
        // Each connection captures its own generation value; the listener below compares against
        // it on every callback.
        final int token=++onlineGeneration;
        onlineRoom=null;
        networkWorld=null;
        clearIncomingSnapshots();
        onlineResults=null;
        world=null;
        ownSlot=-1;
        this.pendingOnlineAction=pendingOnlineAction;
        this.joinCode=joinCode;
        onlineState="CONNECTING";
        onlineReady=false;
        screen=6;
        onlineStatus="\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435\u2026";
        multiplayer=new MultiplayerClient(new MultiplayerClient.Listener(){
            @Override
            public void onMessage(final JSONObject message){
                if(token!=onlineGeneration)return;
                String type=message.optString("type");
                if(!"snapshot".equals(type)&&!"snapshot_full".equals(type)){
                    // Non-snapshot messages are handled through post(), and the generation and
                    // online flag are rechecked when the runnable runs, since the connection may
                    // have been replaced meanwhile.
                    post(new Runnable(){
                        @Override
                        public void run(){
                            if(token==onlineGeneration&&online)handleOnlineMessage(message);
                        }
                    });
                    return;
                }
                // snapshots are queued here and consumed by the frame loop; keep at most 12
                synchronized(incomingSnapshots){
                    // Checked again under the lock: the generation can change between the first
                    // check and taking the lock, and a stale snapshot must not enter the queue of
                    // the new connection.
                    if(token!=onlineGeneration)return;
                    // With 12 queued the oldest is dropped, so a stalled frame loop keeps the
                    // latest state rather than a growing backlog.
                    if(incomingSnapshots.size()>=12)incomingSnapshots.removeFirst();
                    incomingSnapshots.addLast(new IncomingSnapshot(message));
                }
            }

            @Override
            public void onStatus(final String status){
                post(new Runnable(){
                    @Override
                    public void run(){
                        if(token==onlineGeneration&&online){
                            onlineStatus=status;
                            invalidate();
                        }
                    }
                });
            }

            @Override
            public void onDisconnected(final String reason){
                post(new Runnable(){
                    @Override
                    public void run(){
                        if(token==onlineGeneration&&online){
                            dismissNameDialog();
                            nameSetupPending=false;
                            onlineState="DISCONNECTED";
                            onlineRoom=null;
                            clearIncomingSnapshots();
                            networkWorld=null;
                            fingers.clear();
                            collisionAudio.stopTurbo();
                            screen=6;
                            onlineStatus="\u0421\u0432\u044f\u0437\u044c \u043f\u043e\u0442\u0435\u0440\u044f\u043d\u0430: "+reason;
                            invalidate();
                        }
                    }
                });
            }
        });
        multiplayer.connect(serverEndpoint);
    }

    void handleOnlineMessage(JSONObject message){
        try{
            String type=message.getString("type");
            if("hello".equals(type)){
                // A rules mismatch is raised as a JSONException so the catch block below shows the
                // message and drops the connection.
                if(!"android-delta-mp7".equals(message.getString("rulesVersion"))){
                    throw new JSONException("\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u0435 \u043a\u043b\u0438\u0435\u043d\u0442: \u0432\u0435\u0440\u0441\u0438\u044f \u043f\u0440\u0430\u0432\u0438\u043b \u043e\u0442\u043b\u0438\u0447\u0430\u0435\u0442\u0441\u044f");
                }
                onlineId=message.getString("playerId");
                playerName=message.optString("name","\u0413\u043e\u0441\u0442\u044c");
                onlineState="CONNECTED";
                String savedName=prefs.getString("multiplayer_name","");
                // No saved name means nothing needs confirming, so the pending action goes out at
                // once.
                if(savedName.isEmpty()){
                    sendOnlineAction();
                }else{
                    // the pending action is sent once the server confirms the saved name
                    nameSetupPending=true;
                    onlineState="CONNECTING";
                    onlineStatus="\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c \u0438\u043c\u044f \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435\u2026";
                    multiplayer.setName(savedName,playerToken);
                }
            }else if("name".equals(type)){
                playerName=message.getString("name");
                prefs.edit().putString("multiplayer_name",playerName).apply();
                boolean wasPending=nameSetupPending;
                nameSetupPending=false;
                dismissNameDialog();
                if(onlineRoom==null)onlineState="CONNECTED";
                onlineStatus="\u0418\u043c\u044f \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043e";
                if(wasPending)sendOnlineAction();
            }else if("rooms".equals(type)){
                if(onlineRoom==null){
                    publicRooms=message.getJSONArray("rooms");
                    // Three rooms per page; the page is pulled back if the list shrank. Example: 7
                    // rooms allow pages 0 to 2, an empty list gives page 0.
                    publicPage=Math.min(publicPage,Math.max(0,(publicRooms.length()-1)/3));
                }
            }else if("room".equals(type)){
                // Chat and its send timer are reset only when the room id changes, not on every
                // room update.
                if(onlineRoom==null||!onlineRoom.optString("roomId").equals(message.optString("roomId"))){
                    lobbyChat.clear();
                    chatSentAt=0L;
                    ((MainActivity)activity).chatInput.setText("");
                }
                onlineRoom=message;
                onlineState=message.getString("state");
                onlineRaceId=message.getString("raceId");
                // The default of 1,200,000 ms is 20 minutes, converted to nanoseconds on the
                // nanoTime clock.
                roomExpiresAt=System.nanoTime()+message.optLong("expiresInMs",1200000L)*1000000L;
                JSONArray players=message.getJSONArray("players");
                for(int i=0;i<players.length();i++){
                    JSONObject player=players.getJSONObject(i);
                    // onlineId comes from hello; if it is still null this throws and the catch
                    // path disconnects.
                    if(onlineId.equals(player.getString("id"))){
                        ownSlot=player.getInt("slot");
                        onlineReady=player.getBoolean("ready");
                    }
                }
                onlineStatus="LOBBY".equals(onlineState)
                        ?message.optBoolean("private",false)
                        ?"\u041e\u0442\u043f\u0440\u0430\u0432\u044c \u043a\u043e\u0434 \u0434\u0440\u0443\u0433\u0443. \u0413\u043e\u043d\u043a\u0443 \u0437\u0430\u043f\u0443\u0441\u043a\u0430\u0435\u0442 \u0441\u043e\u0437\u0434\u0430\u0442\u0435\u043b\u044c."
                        :"\u0417\u0430\u0435\u0437\u0434 \u0432\u0438\u0434\u0435\u043d \u0432\u0441\u0435\u043c. \u0413\u043e\u043d\u043a\u0443 \u0437\u0430\u043f\u0443\u0441\u043a\u0430\u0435\u0442 \u0441\u043e\u0437\u0434\u0430\u0442\u0435\u043b\u044c."
                        :"LOADING".equals(onlineState)
                        ?"\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0442\u0440\u0430\u0441\u0441\u044b\u2026"
                        :"COUNTDOWN".equals(onlineState)?"\u0413\u043e\u0442\u043e\u0432\u044c\u0441\u044f!"
                        :"\u0413\u043e\u043d\u043a\u0430 \u0438\u0434\u0451\u0442";
                if("LOBBY".equals(onlineState)){
                    networkWorld=null;
                    clearIncomingSnapshots();
                    world=null;
                    screen=6;
                }
                // Countdown and racing only take effect after a matching load has built
                // networkWorld; the countdown defaults to 3000 ms.
                if("COUNTDOWN".equals(onlineState)&&networkWorld!=null){
                    long now=System.nanoTime();
                    long remaining=message.optLong("countdownRemainingMs",3000L);
                    countdownUntil=now+remaining*1000000L;
                    screen=1;
                    last=0L;
                    scheduleFrame();
                }
                if("RACING".equals(onlineState)&&networkWorld!=null){
                    world.countdown=0.0F;
                    inputSentAt=0L;
                    // Screen 4 is kept when racing starts; any other screen switches to the race.
                    if(screen!=4)screen=1;
                    last=0L;
                    scheduleFrame();
                }
            }else if("chat".equals(type)){
                if(onlineRoom!=null&&onlineRoom.optString("roomId").equals(message.optString("roomId"))){
                    String author=message.optString("name",
                            onlineId.equals(message.optString("playerId"))?playerName
                            :"\u0418\u0413\u0420\u041e\u041a "+(message.optInt("slot")+1));
                    lobbyChat.add(author+": "+message.getString("text"));
                    // At most 40 chat lines; the oldest is removed first.
                    if(lobbyChat.size()>40)lobbyChat.remove(0);
                }
            }else if("load".equals(type)){
                // A load for another race is ignored; this return and the one below skip the final
                // invalidate().
                if(!onlineRaceId.equals(message.getString("raceId")))return;
                networkWorld=new NetworkRaceWorld(ownSlot,message.getJSONObject("world"));
                world=networkWorld.world;
                resyncSentAt=0L;
                rebuildOnlineFrames();
                environment.configure(world.location,world.weather);
                reward=0;
                rewardPaid=true;
                abandoned=false;
                onlineResults=null;
                fingers.clear();
                jumpHeld=false;
                multiplayer.loaded(onlineRaceId);
            }else if("results".equals(type)){
                // Results are applied at most once per race and only after its world was loaded.
                if(networkWorld==null||onlineResults!=null||!onlineRaceId.equals(message.getString("raceId")))return;
                onlineResults=message.getJSONArray("results");
                networkWorld.applyResults(onlineResults);
                finishPlace=world.player.finishPlace;
                reward=0;
                for(int i=0;i<onlineResults.length();i++){
                    JSONObject result=onlineResults.getJSONObject(i);
                    if(result.getInt("slot")==ownSlot){
                        // The server bonus is clamped to 0..20 coins. Example: 35 pays 20, -5 pays
                        // 0.
                        reward=Math.max(0,Math.min(20,result.optInt("accuracyBonus",0)));
                    }
                }
                if(reward>0){
                    coins+=reward;
                    save();
                }
                rewardPaid=true;
                screen=2;
                onlineState="FINISHED";
                fingers.clear();
                collisionAudio.stopTurbo();
                Log.i("HlamoDemo","ONLINE_RESULT race="+onlineRaceId+" slot="+ownSlot+" place="+finishPlace+" time="+world.player.finishTime);
            }else if("error".equals(type)){
                onlineStatus=onlineError(message.optString("message"));
                if(onlineRoom==null)onlineState="CONNECTED";
                if(nameDialog!=null){
                    nameDialog.setMessage(onlineStatus);
                    nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
                // The saved name was rejected: the pending action is dropped instead of being sent
                // under a rejected name, and the room list is requested instead.
                if(nameSetupPending){
                    // saved name was rejected: drop the pending action and show the room list
                    nameSetupPending=false;
                    int droppedAction=pendingOnlineAction;
                    pendingOnlineAction=0;
                    multiplayer.listRooms();
                    roomsRequestedAt=System.nanoTime();
                    if(droppedAction!=0){
                        onlineStatus=onlineStatus+". \u041f\u043e\u0432\u0442\u043e\u0440\u0438 \u0432\u0445\u043e\u0434 \u043f\u043e\u0441\u043b\u0435 \u0432\u044b\u0431\u043e\u0440\u0430 \u0438\u043c\u0435\u043d\u0438.";
                    }
                }
            }else if("left".equals(type)){
                onlineRoom=null;
                networkWorld=null;
                world=null;
                screen=6;
                onlineState="CONNECTED";
                String reason=message.optString("reason");
                // Both spellings of the expiry reason select the second message.
                onlineStatus=!"room expired".equals(reason)&&!"room_expired".equals(reason)
                        ?"\u0417\u0430\u0435\u0437\u0434 \u0437\u0430\u043a\u0440\u044b\u0442. \u041c\u043e\u0436\u043d\u043e \u043d\u0430\u0447\u0430\u0442\u044c \u0441\u043d\u043e\u0432\u0430."
                        :"\u0417\u0430\u0435\u0437\u0434 \u0443\u0434\u0430\u043b\u0451\u043d: \u0433\u043e\u043d\u043a\u0430 \u043d\u0435 \u043d\u0430\u0447\u0430\u043b\u0430\u0441\u044c \u0437\u0430 20 \u043c\u0438\u043d\u0443\u0442.";
                roomsRequestedAt=0L;
            }
        }catch(Exception e){
            onlineStatus="\u041e\u0448\u0438\u0431\u043a\u0430 \u0434\u0430\u043d\u043d\u044b\u0445: "+e.getMessage();
            onlineGeneration++;
            if(multiplayer!=null)multiplayer.close();
            onlineRoom=null;
            networkWorld=null;
            clearIncomingSnapshots();
            onlineState="DISCONNECTED";
            screen=6;
            collisionAudio.stopTurbo();
        }
        invalidate();
    }
}
