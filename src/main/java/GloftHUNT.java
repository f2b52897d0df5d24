import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the one GameCanvas and starts its loop. The canvas sets the urlToOpen link
 * through MenuScreen and ends its loop on it; destroyApp hands the link to the platform.
 */
public final class GloftHUNT extends MIDlet {
    public static GloftHUNT instance;
    public static String urlToOpen;
    private static boolean started;

    public GloftHUNT() {
        instance = this;
    }

    public void startApp() {
        if (!started) {
            started = true;
            new Thread(new GameCanvas()).start();
        } else {
            // Resumed after pauseApp: the canvas is in view again, which ends the pause.
            GameCanvas.instance.showNotify();
        }
    }

    public void pauseApp() {
        GameCanvas.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        if (urlToOpen != null) {
            try {
                platformRequest(urlToOpen);
            } catch (Exception e) {
            }
        }
        notifyDestroyed();
    }
}
