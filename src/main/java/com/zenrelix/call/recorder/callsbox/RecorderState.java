/*
 * Holds two process-wide channels, each with a lazily created recording list, a flag and a time,
 * chosen by an int. The getters map 0 to the primary channel and any other value to the secondary
 * one. The setters ignore values other than 0 and 1, so setTime(2, t) does nothing, yet getTime(2)
 * returns the secondary time.
 */
package com.zenrelix.call.recorder.callsbox;

import java.util.ArrayList;

public class RecorderState {
    private static  ArrayList<RecordingInfo> primaryList;
    private static  ArrayList<RecordingInfo> secondaryList;
    private static boolean primaryFlag;
    private static boolean secondaryFlag;
    private static long primaryTime;
    private static long secondaryTime;

    /**
     * Returns the same list instance on every call for a channel, so callers read and mutate the
     * shared list directly.
     */
    public static ArrayList<RecordingInfo> getList(int channel) {
        if(channel == 0) {
            if(primaryList == null) {
                primaryList =  new ArrayList<>();
            }
            return primaryList;
        } else {
            if(secondaryList == null) {
                secondaryList =  new ArrayList<>();
            }
            return secondaryList;
        }
    }

    public static long getTime(int channel) {
        if(channel == 0) {
            return primaryTime;
        } else {
            return secondaryTime;
        }
    }

    public static boolean getFlag(int channel) {
        if(channel == 0) {
            return primaryFlag;
        } else {
            return secondaryFlag;
        }
    }

    public static void setTime(int channel, long time) {
        if(channel == 0) {
            primaryTime = time;
        } else if (channel == 1){
            secondaryTime = time;
        }
    }

    public static void setFlag(int channel, boolean flag) {
        if(channel == 0) {
            primaryFlag = flag;
        } else if (channel == 1){
            secondaryFlag = flag;
        }
    }
}
