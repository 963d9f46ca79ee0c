/*
 * A walking enemy that paces back and forth along a span to the right of its origin, draws and
 * animates itself, and knocks the player back on contact. update moves it one pixel, tests the
 * player's bounds against its own frame bounds in world coordinates, then derives its screen
 * position from the viewport offset. render uses that position to cull and draw, then advances the
 * frame timer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A small walker (datou) that patrols patrolRange to the right of its origin and hurts the
 * player on contact. State 0 is alive, 1 dying (set by Actor.hit).
 */
public final class ActorSprite
{
    public int health = 30;
    public int damage = 8;
    public int reward = 5;
    public int screenX, screenY;
    public int hitFrame = 6;
    public int explosionFrame;
    public int[][] hitOffsets = {{-7,-20}, {1,-26}, {8,-15}};
    public int[] hitCooldowns = {15,15,15,15,15,15,15,15,15,15};
    public int originX, originY;
    public int patrolRange;
    private int offset;
    public int state = 0;
    public boolean visible;
    public boolean active;

    private AnimData anim;
    private boolean facingRight = true;
    private Player2 player;

    public int animId;
    public int frameIndex;
    public byte frameTick;
    public int frameId;

    public ActorSprite(AnimData anim, Viewport vp, Player2 p)
    {
        this.anim = anim;
        this.player = p;
        frameId = anim.getFrameId(0, 0);
    }

    public final void render(Graphics g, Image sheet)
    {
        int[] b = getFrameBounds();
        // Draws only when the frame bounds, placed at the screen position, overlap the 240 by 320
        // screen; the animation still advances while off screen.
        if (screenX + b[0] <= 240 && screenX + b[2] >= 0 && screenY + b[1] <= 320 && screenY + b[3] >= 0)
            anim.drawFrame(g, sheet, screenX, screenY, facingRight, false, frameId);
        // frameData holds (frame id, ticks) pairs, so the odd slot is how many renders the frame
        // lasts; with ticks 3 the frame changes on the third render.
        if (++frameTick < anim.frameData[animId][(frameIndex << 1) + 1])
            return;
        if (++frameIndex > anim.frameCounts[animId] - 1)
            frameIndex = 0;
        frameId = anim.getFrameId(animId, frameIndex);
        frameTick = 0;
    }

    /**
     * Walks one pixel a frame, turning at either end of the patrol, and knocks the player back
     * on contact unless the player is invincible.
     */
    public final void update()
    {
        if (facingRight)
        {
            if (++offset >= patrolRange)
                facingRight = false;
        }
        else if (--offset <= 0)
            facingRight = true;
        int[] pb = player.getBounds();
        int[] b = getFrameBounds();
        // Both boxes use world coordinates: the player's posX and posY plus its bounds, against
        // originX plus offset plus this frame's bounds.
        if (!player.invincible
                && player.posX + pb[2] >= originX + offset + b[0] && player.posX + pb[0] <= originX + offset + b[2]
                && player.posY + pb[3] >= originY + b[1] && player.posY + pb[1] <= originY + b[3])
        {
            // Records the player's animation in the static Player2.state before setState(4)
            // replaces it.
            Player2.state = player.animId;
            player.invincible = true;
            // screenX here is still the value from the previous update, since it is recomputed
            // only below.
            player.facingLeft = screenX <= player.screenX;
            player.jumpVelocity = 8;
            player.setState(4);
            player.takeDamage(damage);
        }
        screenX = originX + offset + Viewport.getOffsetX();
        screenY = originY + Viewport.getOffsetY();
    }

    public final int[] getFrameBounds()
    {
        return anim.getFrameBounds(frameId);
    }

    public final int getCenterY()
    {
        return screenY + getFrameBounds()[1] / 2;
    }
}
