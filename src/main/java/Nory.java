import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet lifecycle controller.
 * Manages app state: UNINITIALIZED(0) -> RUNNING(1) -> PAUSED(2) -> DESTROYED(3).
 * Reads three JAD properties at startup: MIDlet-Version, cheat and gmg_url.
 */
public class Nory extends MIDlet
{
    Display display;
    GameCanvas canvas;

    /** Life-cycle state: 0=uninitialized, 1=running, 2=paused, 3=destroyed */
    static int appState = 0;

    /** MIDlet-Version from JAD, "1.0.0" if absent */
    static String appVersion;

    /** gmg_url JAD attribute, null if absent */
    static String gmgUrl;

    public Nory()
    {
        ResourceArchive.loadIndex("/res.dat");
        appVersion = getAppProperty("MIDlet-Version");
        if (appVersion == null)
        {
            appVersion = "1.0.0";
        }
        getAppProperty("cheat");
        gmgUrl = getAppProperty("gmg_url");
    }

    public void startApp()
    {
        if (display == null)
        {
            display = Display.getDisplay(this);
        }

        if (appState == 0)
        {
            canvas = new GameCanvas(this);
            GameCanvas.display = display;
            appState = 1;
            display.setCurrent(canvas);
            canvas.run();
            return;
        }
        else if (appState == 2)
        {
            appState = 1;
        }

        if (display.getCurrent() != canvas)
        {
            display.setCurrent(canvas);
            canvas.run();
        }
    }

    public void pauseApp()
    {
        if (appState == 1)
        {
            appState = 2;
            GameLoop.setPaused(true);
        }
    }

    public void destroyApp(boolean unconditional)
    {
        appState = 3;
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }
}
