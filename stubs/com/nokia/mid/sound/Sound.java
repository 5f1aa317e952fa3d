/*
 * Stand-in for the phone's Nokia UI API speaker, which no registry serves. It makes no sound: it
 * keeps what init was given and marks play and stop. Only what this game calls is here.
 */
package com.nokia.mid.sound;

public class Sound {
    public byte[] data;
    public int type;
    public boolean playing;

    /**
     * This stub ignores freq and duration, while Nokia's Sound builds a tone from them.
     */
    public Sound(int freq, long duration) {
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
