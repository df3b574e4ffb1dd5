// Stand-in for Nokia's phone sound API (com.nokia.mid.sound), which no registry serves:
// only the members GameMidlet calls. It keeps the sound's state and tells its listener;
// it makes no noise (a sound device is not rebuilt here).
package com.nokia.mid.sound;

public class Sound
{
    private int state = 3;
    private SoundListener listener;

    public Sound(byte[] data, int type)
    {
        init(data, type);
    }

    public void init(byte[] data, int type)
    {
        setState(1);
    }

    public void setSoundListener(SoundListener listener)
    {
        this.listener = listener;
    }

    // 0 playing, 1 stopped, 3 released
    public int getState()
    {
        return state;
    }

    public void setGain(int gain)
    {
    }

    public void play(int loop)
    {
        if (state != 3) {
            setState(0);
        }
    }

    public void stop()
    {
        if (state == 0) {
            setState(1);
        }
    }

    public void release()
    {
        setState(3);
    }

    private void setState(int newState)
    {
        state = newState;
        if (listener != null) {
            listener.soundStateChanged(this, newState);
        }
    }
}
