/*
 * Caches audio clips by resource id in a linked list and plays at most one of them at a time,
 * tracked in the shared current field. A clip is loaded lazily on its first play and dropped when
 * stopped, so a later play reads it again from ResourceArchive.
 */
import com.samsung.util.AudioClip;

final class SoundClip
{
    int resourceId;
    AudioClip clip;
    SoundClip next;

    static SoundClip clipList;
    static SoundClip current;
    static boolean soundEnabled = true;

    private void loadClip()
    {
        try
        {
            byte[] buffer = new byte[ResourceArchive.lengthOf(resourceId)];
            ResourceArchive.readInto(resourceId, buffer, 0);

            int format = 0;
            // The first four bytes are checked against two signatures to pick format 3 or 1,
            // otherwise 0. A buffer shorter than four bytes throws, and the catch leaves clip
            // null.
            if (buffer[0] == 77 && buffer[1] == 84 && buffer[2] == 104 && buffer[3] == 100) format = 3;
            if (buffer[0] == 77 && buffer[1] == 77 && buffer[2] == 77 && buffer[3] == 68) format = 1;

            clip = new AudioClip(format, buffer, 0, ResourceArchive.lengthOf(resourceId));
        }
        catch (Exception e) { }
    }

    /**
     * Returns the node that already exists or adds a new one at the head, without loading any
     * audio.
     */
    static SoundClip findClip(int resId)
    {
        SoundClip node = clipList;
        while (node != null)
        {
            if (node.resourceId == resId) return node;
            node = node.next;
        }

        SoundClip newClip = new SoundClip();
        newClip.resourceId = resId;
        newClip.next   = clipList;
        clipList = newClip;
        return newClip;
    }

    public final void play(int loops)
    {
        if (!soundEnabled) return;
        // Stopping the current clip drops its audio, so replaying the same clip loads it again on
        // the next line.
        if (current != null) current.stopClip();
        if (clip == null)    loadClip();
        // If loading failed, clip is null; the exception is swallowed, but current still becomes
        // this.
        try { clip.play(loops, 3); } catch (Exception e) { }
        current = this;
    }

    private void stopClip()
    {
        if (current == this)
        {
            try { clip.stop(); }
            catch (Exception e) { }
            clip = null;
            System.gc();
            current = null;
        }
    }

    public static void stopAll() { if (current != null) current.stopClip(); }
}
