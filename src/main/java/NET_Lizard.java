import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: starts the game screen once, shows it again after a pause, and ends on exit(), the sound shut down first.
public class NET_Lizard extends MIDlet {
    public static NET_Lizard midlet;
    public static GameScreen2 canvas;

    public NET_Lizard() {
        midlet = this;
    }

    public void startApp() {
        // startApp runs again after a pause. If the canvas already exists, it is only shown again,
        // so a second game is never built.
        if (canvas != null) {
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        GraphicsUtil.createInstance();
        canvas = new GameScreen2();
        canvas.start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void exit() {
        SoundPlayer.shutdown();
        midlet.notifyDestroyed();
    }
}
