import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it creates the one BattleStage screen, shows it and starts its loop.
 */
public final class ActionMIDlet extends MIDlet
{
    private BattleStage stage;

    protected void startApp()
    {
        // startApp runs again after every pause, so the null check keeps a second stage from being
        // built.
        if (stage == null)
        {
            stage = new BattleStage(this);
            Display.getDisplay(this).setCurrent(stage);
            stage.start();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    public void exitGame()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
