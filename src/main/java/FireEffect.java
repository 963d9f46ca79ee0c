/*
 * Shows a fire animation at a fixed world point and hurts the player while the current frame's hit
 * box overlaps them. update tests the player's world box against the hit box shifted by offsetX
 * and offsetY, and damages only a player who is not invincible. It then recomputes the screen
 * position from the viewport offset. render draws and advances frames, wrapping and setting
 * animDone at the end.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FireEffect
{
    public int  damage   = 50;
    public int  screenX, screenY;
    public int offsetX, offsetY;

    private AnimData  anim;
    private boolean   facingRight = false;
    private boolean   flipped;
    private Viewport  viewport;
    private Player2   player;

    public  int  animId;
    public  int  frameIndex;
    public byte frameTick;
    public  int  frameId;
    public  boolean animDone;
    public  int[] frameBounds;

    public FireEffect(AnimData anim, Viewport vp, Player2 p)
    {
        int[][] hitOffsets  = {{-7,-10}, {1,-16}, {8,-15}};
        int[] hitCooldowns = {15,15,15,15,15,15,15,15,15,15};
        this.anim = anim;
        this.viewport = vp;
        this.player   = p;
    }

    /**
     * Always restarts from frame 0, even when the requested animation is already set.
     */
    public final void setAnimation(int id)
    {

        animDone = false;
        animId   = id;
        frameIndex = 0;
        frameTick  = 0;
        frameId    = anim.getFrameId(animId, frameIndex);
    }

    public final void render(Graphics g, Image sheet)
    {
        drawFrame(g, sheet);
        advanceFrame();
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
        if( ++  frameTick < anim.frameData[animId][((frameIndex<<1) + 1)])
            return;

        frameIndex++;
        if( frameIndex > anim.frameCounts[animId] - 1)
        {
            frameIndex = 0;
            animDone = true;
        }

        frameId   = anim.getFrameId(animId, frameIndex);
        frameTick = 0;
    }

    public final void update()
    {
        // Checking invincible first means a player who was just hit is neither tested nor damaged
        // again.
        if(!player.invincible)
        {
            if(isPlayerInRange())
            {
                // Same damage steps as the other hazards: save the animation, set invincible, turn
                // the player toward the fire, apply damage, then set jumpVelocity 8 and state 4.
                Player2.state = player.animId;
                player.invincible = true;
                if(screenX > player.screenX) player.facingLeft = false;
                else                         player.facingLeft = true;

                player.takeDamage(damage);
                player.jumpVelocity = 8;
                player.setState(4);

            }
        }

        screenX = offsetX + Viewport.getOffsetX();
        screenY = offsetY + Viewport.getOffsetY();
    }

    private boolean isPlayerInRange()
    {
        int[] pb = player.getBounds();
        frameBounds = anim.getHitBox( frameId);

        // Frames whose hit box has zero or negative width do no damage.
        if((frameBounds[2] - frameBounds[0]) > 0)
        {
            if(player.posX + pb[2] >= frameBounds[0] + offsetX && player.posX + pb[0] <= frameBounds[2] + offsetX)
            {
                if(player.posY + pb[3] >= frameBounds[1] + offsetY && player.posY + pb[1] <= frameBounds[3] + offsetY)
                {
                    return true;
                }
            }
        }
        return false;
    }

}
