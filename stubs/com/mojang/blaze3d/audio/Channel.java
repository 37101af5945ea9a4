// Stand-in for com.mojang.blaze3d.audio.Channel: one audio source; here it only tracks whether it was stopped.
package com.mojang.blaze3d.audio;

public class Channel {
    private boolean stopped;

    public void stop() {
        stopped = true;
    }

    public boolean stopped() {
        return stopped;
    }
}
