/*
 * Handles the MIDlet lifecycle for a single GameCanvas2 running on its own thread. startApp builds
 * the canvas and starts the thread only on the first call, and every call shows the canvas and
 * requests a repaint. pauseApp drops the Display and calls hideNotify, and destroyApp clears
 * GameCanvas2.running.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Application entry point. Creates the game canvas and its thread, and
 * forwards soft-key commands to the canvas.
 */
public class PictoMIDlet extends MIDlet implements CommandListener, Constants {
    public static int screenWidth;
    public static int screenHeight;

    public static Display display;

    public static int gameHeight;
    public static GameCanvas2 game;
    public Thread gameThread;

    public static Command leftCommand;
    public static Command rightCommand;

    public boolean firstStart = true;
    public void destroyApp(boolean unconditional) {
        GameCanvas2.running = false;
    }
    public void pauseApp () {
        display = null;
        if (game != null) {
            game.hideNotify();
        }
    }

    public void startApp() {
        display = Display.getDisplay(this);

        if (firstStart) {
            firstStart = false;

            game = new GameCanvas2(this);
            gameThread = new Thread(game);
            gameThread.start();

        }

        if (game != null) {
            display.setCurrent(game);
            game.requestRepaint();
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // A command matching neither field leaves soft at 0, which sends -6, the same as the right
        // command.
        int soft = 0;
        if (command == leftCommand) soft = -6;
        else if (command == rightCommand) soft = -7;
        // the canvas receives the opposite soft key code
        int code = soft == -6 ? -7 : -6;
        game.keyPressed(code);
    }
}
