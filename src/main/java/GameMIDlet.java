import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: shows a new GameCanvas on its title and starts the thread that drives its frames.
 */
public final class GameMIDlet extends MIDlet
{
    public final void startApp() {
        final GameCanvas gameCanvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(gameCanvas);
        new Thread(gameCanvas).start();
    }
    
    public final void pauseApp() {
    }
    
    public final void destroyApp(final boolean unconditional) {
    }
}
