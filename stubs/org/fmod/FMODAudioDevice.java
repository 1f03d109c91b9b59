/*
 * Stand-in for FMOD's audio device (org.fmod.FMODAudioDevice), which plays what the native FMOD mixer
 * renders. FMOD's libraries and the sound device are not part of this project: this device only keeps
 * whether it has been started.
 */
package org.fmod;

public class FMODAudioDevice {

    private boolean running;

    public synchronized void start() {
        // Only a flag; no audio thread starts playing.
        running = true;
    }

    public synchronized void stop() {
        running = false;
    }
}
