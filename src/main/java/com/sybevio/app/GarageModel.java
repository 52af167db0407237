package com.sybevio.app;

/** Per-vehicle upgrade levels (three kinds, up to MAX each) and cosmetics. */
public final class GarageModel {
    public static final int MAX=5;

    public static final int[] PALETTE={0,0xFF40D3C4,0xFFFFB343,0xFFED7056,0xFF65A5EB,0xFFCF88D5,0xFF17191D};
    /**
     * Four vehicles by three upgrade kinds: 0 wheels, 1 frame, 2 turbo.
     */
    private final int[][] upgrades=new int[4][3];
    /**
     * Raw values; only cosmetics() clamps them into range.
     */
    public final int[] paints=new int[4],riders=new int[4],hats=new int[4],vests=new int[4];
    public static final class Cosmetics{public final int version=3;public final int vehicle,paint,rider,hat,vest;
        Cosmetics(int v,int p,int r,int h,int w){vehicle=v;paint=p;rider=r;hat=h;vest=w;}
    }
    /**
     * Every vehicle starts with the same levels. The frame falls back to level when frame is
     * negative.
     */
    public GarageModel(int level,int frame,int wheels,int turbo){for(int v=0;v<4;v++)restore(v,wheels,frame<0?level:frame,turbo);}
    public static int clamp(int value){return Math.max(0,Math.min(MAX,value));}
    public void restore(int vehicle,int wheels,int frame,int turbo){upgrades[vehicle][0]=clamp(wheels);upgrades[vehicle][1]=clamp(frame);upgrades[vehicle][2]=clamp(turbo);}
    public int level(int vehicle,int kind){return upgrades[vehicle][kind];}
    public int[] setup(int vehicle){Cosmetics c=cosmetics(vehicle);return new int[]{level(vehicle,0),level(vehicle,1),level(vehicle,2),c.paint,c.rider,c.hat,c.vest};}
    /**
     * Price grows linearly with the current level. For example, the frame at level 2 costs 150 + 2
     * × 100 = 350.
     */
    public int cost(int vehicle,int kind){int base=kind==0?120:kind==1?150:180;int step=kind==2?120:100;return base+level(vehicle,kind)*step;}
    /**
     * Returns the new coin balance. Coins come back unchanged on bad indices, a maxed level or too
     * few coins.
     */
    public int buy(int vehicle,int kind,int coins){if(vehicle<0||vehicle>=upgrades.length||kind<0||kind>=upgrades[0].length)return coins;int price=cost(vehicle,kind);if(level(vehicle,kind)>=MAX||coins<price)return coins;upgrades[vehicle][kind]++;return coins-price;}
    /**
     * Paint, hat and vest are clamped to PALETTE indices and rider to 0–2.
     */
    public Cosmetics cosmetics(int v){return new Cosmetics(v,Math.max(0,Math.min(PALETTE.length-1,paints[v])),Math.max(0,Math.min(2,riders[v])),Math.max(0,Math.min(PALETTE.length-1,hats[v])),Math.max(0,Math.min(PALETTE.length-1,vests[v])));}
}
