package com.samsung.util;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Stand-in for the Samsung phone sound API (com.samsung.util.AudioClip), which no
 * registry serves: it hands the clip to MIDP's javax.microedition.media, served by
 * MicroEmulator. Only the members SoundClip calls.
 */
public class AudioClip
{
    public static final int TYPE_MMF = 1;
    public static final int TYPE_MIDI = 3;

    private final Player player;

    public AudioClip(int format, byte[] data, int offset, int length) throws java.io.IOException
    {
        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream(data, offset, length),
                    format == TYPE_MMF ? "audio/mmf" : "audio/midi");
        }
        catch (Exception e)
        {
            throw new java.io.IOException(e.toString());
        }
    }

    /**
     * Plays the clip loops times. The volume (0..5 on the phone) is not handed on: MicroEmulator's
     * VolumeControl for MIDI sets nothing.
     */
    public void play(int loops, int volume)
    {
        try
        {
            player.setLoopCount(loops);
            player.start();
        }
        catch (Exception e)
        {
        }
    }

    public void stop()
    {
        try
        {
            player.stop();
            player.close();
        }
        catch (Exception e)
        {
        }
    }
}
