/*
 * Holds one cell's state, shared between the USB thread and callers: LED colour as 0xRRGGBB, an
 * LED enable flag, brightness in percent, door state, a one-shot door-open flag, an online flag
 * and the device name. New cells start with the LED on at brightness 100, the door at 0 and the
 * cell offline.
 */
package com.k17.boxlibusbttyio;

public class cells_structure {
    public int id;
    public int color;
    public boolean LedEn;
    byte brightness;
    public int DOOR;
    public boolean Online;
    public int StartOpenDoor;
    public String device_info;
    public int EXTEND_FEATURES;
    public ChargerExtendFeatures charge;

    /**
     * Joins each cell's toStr with newlines; an empty array gives an empty string.
     */
    public static String arrayToString(cells_structure[] a) {
        String result = "";
        for (int i =0;i<a.length;i++) {
            if(result.length()>0) result +="\n";
            result +=a[i].toStr();
        }
        return result;
    }

    public cells_structure(int id, int color) {
        this.id = id;
        this.color = color;
        this.DOOR = 0;
        this.LedEn = true;
        Online = false;
        StartOpenDoor = 0;
        brightness = 100;
        EXTEND_FEATURES = 0;
        charge = new ChargerExtendFeatures();
    }

    public String toStr() {
        return "id="+this.id+", color="+this.color+", DOOR="+this.DOOR+", Online= "+this.Online+", device_info "+this.device_info;
    }

}
