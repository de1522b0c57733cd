/*
 * A full-screen canvas drives the game and hands its work to other classes. The constructor stores
 * the midlet and this instance in static fields, then builds and starts a GameLoop. Once started,
 * run keeps a frame loop going: it throttles, repaints and queues itself again through
 * display.callSerially, so display must be set before the first run. paint works out the drawing
 * area, publishes its size to GameData and lets ScreenRenderer draw. Key events go to the
 * GameLoop, and visibility changes move Nory.appState between 1 and 2.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable {
    static Display  display;
    static Nory          app;
    static GameLoop screen;
    static GameCanvas      instance;

    /**
     * When true, paint limits drawing to at most 350x335 and paints black bars around it.
     */
    static boolean letterbox = false;


    GameCanvas(Nory midlet) {
        app      = midlet;
        instance = this;
        this.setFullScreenMode(true);
        screen   = new GameLoop(midlet);
        screen.initGame();
    }

    public final void paint(Graphics g) {
        int width  = this.getWidth();
        int height = this.getHeight();

        int offsetX   = 0;
        int offsetY   = 0;
        int drawWidth   = width;
        int drawHeight = height;

        // letterbox: cap the drawing area at 350x335, centred horizontally and anchored to the bottom
        if (letterbox) {
            if (width  > 350) {
                // Example: width 480 gives offsetX (480-350)/2 = 65, with a 65-pixel bar on each
                // side.
                offsetX = (width - 350) / 2;
                drawWidth = 350;
            }
            if (height > 335) {
                // Example: height 400 gives offsetY 65, so only a top bar appears.
                offsetY = height - 335;
                drawHeight = 335;
            }
        }

        g.translate(offsetX, offsetY);

        GameData.screenWidth = drawWidth;
        GameData.screenHeight   = drawHeight;
        GameData.bufferWidth   = drawWidth / 2;
        GameData.bufferHeight   = drawHeight / 2;

        // Keeps bufferHeight at most drawHeight - 80. Example: drawHeight 120 halves to 60, and
        // 60+80 > 120, so it becomes 40.
        if (GameData.bufferHeight + 70 + 10 > drawHeight) {
            GameData.bufferHeight = drawHeight - 70 - 10;
        }

        ScreenRenderer.paintScreen(g);

        // fill the borders outside the letterboxed area with black
        if (offsetX != 0 || offsetY != 0) {
            // Undoes the offset and resets the clip so the bars are drawn in full-canvas
            // coordinates.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, width, height);
            g.setColor(0);
            g.fillRect(0, 0, width,    offsetY);
            g.fillRect(0, offsetY,  offsetX,  height - offsetY);
            g.fillRect(width - offsetX, offsetY, offsetX, height - offsetY);
        }
    }

    public final void run() {
        GameLoop.throttleFrame();
        this.repaint();
        // Queues this method to run again after the pending repaint, which keeps the loop going.
        display.callSerially(this);
    }

    public final void keyPressed(int keyCode) {
        screen.handleKeyPress(keyCode);
    }

    public final void keyReleased(int keyCode) {
        screen.handleKeyRelease(keyCode);
    }

    public final void showNotify() {
        // State 2 marks the canvas as hidden; showing it again does not unpause the game.
        if (Nory.appState == 2) {
            Nory.appState = 1;
        }
    }

    public final void hideNotify() {
        if (Nory.appState != 2) {
            Nory.appState = 2;
            GameLoop.setPaused(true);
        }
    }
}
