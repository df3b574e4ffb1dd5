// Stand-in for Nokia's phone sound API (com.nokia.mid.sound), which no registry serves:
// only what GameMidlet calls. On a Nokia phone the device's own class is used.
package com.nokia.mid.sound;

public interface SoundListener
{
    void soundStateChanged(Sound sound, int event);
}
