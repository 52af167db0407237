/*
 * Plays collision and turbo sounds through one SoundPool, loading six raw clips by name and
 * marking each usable only once its load completes. play fires one-shot collision clips, with the
 * racer clip throttled to once per second. updateTurbo must be called every frame: it starts a
 * looping turbo stream plus a start clip, eases its volume and sets its pitch from speed, and
 * stops it once faded out. release ends everything.
 */
package com.sybevio.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.SystemClock;
import android.util.Log;

final class CollisionAudio {
    static final int RACER=0, CONE=1, CRATE=2, BIN=3, TURBO_START=4, TURBO_LOOP=5;
    private final SoundPool pool;private final int[] samples=new int[6];private final boolean[] ready=new boolean[6];
    private final String[] names={"collision_metal","collision_cone","collision_crate","collision_bin","turbo_start","turbo_loop"};
    private int turboStream,turboKickStream;private float turboVolume;
    private long lastRacerSound=-1000;
    /**
     * A clip whose raw resource is missing keeps sample id 0 and is never marked ready. The
     * listener matches the loaded id back to its index and sets ready only when status is 0.
     */
    CollisionAudio(Context c){pool=new SoundPool.Builder().setMaxStreams(6).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener(){public void onLoadComplete(SoundPool p,int id,int status){for(int i=0;i<samples.length;i++)if(samples[i]==id){ready[i]=status==0;Log.i("HlamoAudio","LOAD "+names[i]+" status="+status);}}});for(int i=0;i<samples.length;i++){int raw=c.getResources().getIdentifier(names[i],"raw",c.getPackageName());if(raw!=0)samples[i]=pool.load(c,raw,1);}}
    /**
     * The starting lastRacerSound of -1000 lets the first racer hit through. The timestamp moves
     * only when the pool returned a stream, so a failed play does not start the one-second
     * lockout.
     */
    void play(){play(RACER);}void play(int type){if(type<0||type>=samples.length||!ready[type])return;long now=SystemClock.elapsedRealtime();if(type==RACER&&now-lastRacerSound<1000)return;float volume=type==CONE?.62f:type==CRATE?.78f:type==BIN?.8f:.4f;int s=pool.play(samples[type],volume,volume,type==BIN?3:1,0,1f);if(s!=0){if(type==RACER)lastRacerSound=now;Log.i("HlamoAudio","PLAY "+names[type]);}}
    /**
     * The loop starts silent and the volume eases toward 0.4, or toward 0 when inactive. At dt
     * 0.016 while active, 0.192 of the gap closes each frame, so the volume goes from 0 to 0.0768.
     * Pitch is 0.9 up to speed 175; at speed 250 it is 0.9 + 75 × 0.0018 = 1.035, and it is capped
     * at 1.15.
     */
    void updateTurbo(boolean active,float speed,float dt){if(active&&turboStream==0&&ready[TURBO_LOOP]){turboStream=pool.play(samples[TURBO_LOOP],0,0,2,-1,1);if(turboStream!=0){if(ready[TURBO_START])turboKickStream=pool.play(samples[TURBO_START],.55f,.55f,2,0,1);Log.i("HlamoAudio","TURBO start");}}if(turboStream==0)return;float target=active?.4f:0;turboVolume+=(target-turboVolume)*Math.min(1,dt*(active?12:22));pool.setVolume(turboStream,turboVolume,turboVolume);pool.setRate(turboStream,Math.max(.9f,Math.min(1.15f,.9f+(speed-175f)*.0018f)));if(!active&&turboVolume<.012f)stopTurbo();}
    /**
     * Zeroing both stream ids lets the next active updateTurbo start the loop again.
     */
    void stopTurbo(){if(turboStream!=0){pool.stop(turboStream);Log.i("HlamoAudio","TURBO stop");}if(turboKickStream!=0)pool.stop(turboKickStream);turboKickStream=turboStream=0;turboVolume=0;}
    /**
     * Clearing ready makes any later play or updateTurbo return before touching the released pool.
     */
    void release(){stopTurbo();for(int i=0;i<ready.length;i++)ready[i]=false;pool.release();}
}
