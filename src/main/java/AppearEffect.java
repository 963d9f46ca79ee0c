import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The flash a spell appears and vanishes in, at world point (x, y); done is set once its
 * animation has played.
 */
public final class AppearEffect
{
    public int x, y;
    public int screenX, screenY;
    public boolean done;
    private AnimData anim;
    private int animId, frameIndex, frameTick, frameId;

    public AppearEffect(AnimData anim, Viewport vp)
    {
        this.anim = anim;
    }

    /**
     * Restarts the animation every time, even for the same id.
     */
    public final void setAnimation(int id)
    {
        done = false;
        animId = id;
        frameIndex = 0;
        frameTick = 0;
        frameId = anim.getFrameId(animId, frameIndex);
    }

    public final void update()
    {
        // draw uses the screen position set here, so update has to run first to follow the
        // viewport.
        screenX = x + Viewport.getOffsetX();
        screenY = y + Viewport.getOffsetY();
    }

    public final void draw(Graphics g, Image sheet)
    {
        anim.drawFrame(g, sheet, screenX, screenY, false, false, frameId);
        // done is set once the last frame's ticks run out. The animation then wraps to frame 0, so
        // it keeps playing if drawn again.
        if (++frameTick < anim.frameData[animId][(frameIndex << 1) + 1])
            return;
        frameTick = 0;
        if (++frameIndex > anim.frameCounts[animId] - 1)
        {
            frameIndex = 0;
            done = true;
        }
        frameId = anim.getFrameId(animId, frameIndex);
    }
}
