// Device stand-in for the Nokia UI API's Sound, which no registry serves, written from this game's
// calls. It keeps its data and makes no noise; getState reports what play and stop did: 0 while a
// play(0) loops until stop, 1 once stopped or when a counted play has returned.
package com.nokia.mid.sound;

public class Sound {
    private final byte[] data;
    private int state = 1;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    /**
     * The gain is ignored here; Nokia's Sound sets the volume.
     */
    public void setGain(int gain) {
    }

    public void play(int loops) {
        state = loops == 0 ? 0 : 1;
    }

    public void stop() {
        state = 1;
    }

    public int getState() {
        return state;
    }
}
