/**
 * Starts and stops sound clips by resource id, and keeps named ids for effects, music and events.
 * play records the requested id, then either stops all sound or looks up the clip and plays it
 * once, or with a count of 200 when looping.
 */
public final class SoundManager
{
    static int stopId = -1;

    boolean playing = false;
    boolean looping  = false;

    static int requestedId;

    static int sfxId417 = 417;
    static int sfxId418 = 418;
    static int sfxId422 = 422;
    static int sfxId423 = 423;
    static int sfxId425 = 425;
    static int sfxId426 = 426;
    static int sfxId427 = 427;
    static int sfxId428 = 428;
    static int sfxId429 = 429;
    static int sfxId430 = 430;
    static int sfxId431 = 431;
    static int sfxId432 = 432;
    static int sfxId433 = 433;
    static int sfxId434 = 434;
    static int sfxId436 = 436;
    static int sfxId437 = 437;
    static int sfxId438 = 438;
    static int sfxId439 = 439;

    static int sfxId419 = 419;
	/**
	 * Alias fields copy the value once, at class initialisation; later changes to the source field
	 * are not picked up.
	 */
	static int sfxId419b = sfxId419;
    static int sfxId420 = 420;
    static int sfxId421 = 421;
    static int sfxId418b = sfxId418;
	static int sfxId418c = sfxId418;

	static int sfxId418d = sfxId418;
    static int sfxId419c = sfxId419;    
	static int sfxId419d = sfxId419;

    static int titleMusic = 424;
    static int menuMusic = 435;
    static int firstStageMusic = 428;
    static int secondStageMusic = 429;
    static int thirdStageMusic = 439;
    static int eventSound = 422;
    static int hintSound = sfxId420;
    static int placeSound = sfxId430;
    static int upgradeSound = sfxId436;
    static int infoSound = sfxId438;
    /**
     * Equals stopId, so passing it to play stops all sound.
     */
    static int noSound = stopId;

    final synchronized void play(int id, boolean loop)
    {
        // Set before the checks, so it holds the last request even when nothing plays.
        requestedId = id;
        if (id == stopId) { stop(); return; }
        if (!GameData.audioOn) { stop(); return; } // sound off: the music still playing stops too

        SoundClip clip = SoundClip.findClip(id);
        clip.play(loop ? 200 : 1);
        looping  = loop;
        playing = true;
    }

    /**
     * Stops every clip through SoundClip, not only those started by this instance.
     */
    public final void stop() { SoundClip.stopAll(); playing = false; }
}
