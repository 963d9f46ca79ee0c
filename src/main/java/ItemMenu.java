/*
 * Draws an endlessly looping animation at a world position that follows the viewport.
 * updatePosition recomputes the screen position from offsetX and offsetY. render draws only while
 * the frame bounds touch the 240 by 320 screen, but always advances frames, wrapping at the end
 * without any completion flag.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemMenu
{
    public int      screenX, screenY;
    private AnimData     anim;
    private boolean      facingRight = false;
    private boolean      flipped;
    private Viewport     viewport;

    public int  offsetX, offsetY;

    public  int  animId;
    public  int  frameIndex;
    public byte frameTick;
    public  int  frameId;

    public ItemMenu(AnimData anim, Viewport vp, Player2 p)
    {
        this.anim = anim;
        this.viewport = vp;
        // animId already starts at 0, so this call returns at once, and frameId keeps its default
        // 0 until a different id is set or the first frame elapses.
        setAnimation(0);
    }

    public final void setAnimation(int id)
    {
        if (id == animId)
            return;
        animId     = id;
        frameIndex = 0;
        frameTick  = 0;
        frameId    = anim.getFrameId(animId, frameIndex);
    }

    public final void render(Graphics g, Image sheet)
    {
        if (isOnScreen())
            drawFrame(g, sheet);
        advanceFrame();
    }

    private boolean isOnScreen()
    {
        int[] b = getFrameBounds();
        // The item counts as visible when any part of its frame bounds lies within 0..240 by
        // 0..320, edges included.
        if(screenX + b[0] > 240)return false;
        if(screenX + b[2] < 0)return false;
        if(screenY + b[1] > 320)return false;
        if(screenY + b[3] < 0)return false;
        return true;
    }

    private void drawFrame(Graphics g, Image sheet)
    {
        try
        {
            anim.drawFrame(g, sheet, screenX, screenY, facingRight, flipped, frameId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void advanceFrame()
    {
        if( ++frameTick < anim.frameData[animId][((frameIndex<<1) + 1)])
            return;

        frameIndex++;
        if( frameIndex > anim.frameCounts[animId] - 1)
            frameIndex = 0;

        frameId   = anim.getFrameId(animId, frameIndex);
        frameTick = 0;
    }

    public final void updatePosition()
    {
        screenX = offsetX + Viewport.getOffsetX();
        screenY = offsetY + Viewport.getOffsetY();
    }

    private int[] getFrameBounds()
    {
        return anim.getFrameBounds( frameId);
    }
}
