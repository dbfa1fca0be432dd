/*
 * Stand-in for the phone's Nokia UI API: the phone's tone player. There is no speaker here, so
 * it prints what was asked.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private byte[] data;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
    }

    public void setSoundListener(SoundListener listener) {
    }

    public void setGain(int gain) {
        System.out.println("[Sound] gain " + gain);
    }

    public void play(int loop) {
        System.out.println("[Sound] play " + data.length + " tone bytes, loop " + loop);
    }

    public void stop() {
        System.out.println("[Sound] stop");
    }

    public void resume() {
        System.out.println("[Sound] resume");
    }
}
