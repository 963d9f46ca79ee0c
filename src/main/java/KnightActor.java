import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A headless knight (wutouqishi) that rides along patrolRange to the right of its origin, hurts
 * the player on contact and charges when the player comes near. State 0 rides, 1 charges, 2 and
 * 3 are the blast and the money it leaves.
 */
public final class KnightActor
{
    /**
     * Only the 200 here is counted down, by 10 for each spell hit, so the spell kills in 20 hits.
     */
    public int health = 200;
    public int damage = 20;
    public int reward = 30;
    public int screenX, screenY;
    public int hitFrame = 6;
    public int explosionFrame;
    public int[][] hitOffsets = {{-7,-20}, {1,-30}, {8,-15}};
    public int[] hitCooldowns = {15,15,15,15,15,15,15,15,15,15};
    public int originX, originY;
    public int patrolRange;
    private int offset;
    private int chargeTimer;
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
    public boolean animDone;

    public KnightActor(AnimData anim, Viewport vp, Player2 p)
    {
        this.anim = anim;
        this.player = p;
        frameId = anim.getFrameId(0, 0);
    }

    private void setState(int s)
    {
        state = s;
        // Only the riding and charging states have animations; states 2 and 3 keep whatever
        // animation is running.
        if (s == 0 || s == 1)
        {
            animDone = false;
            animId = s;
            frameIndex = 0;
            frameTick = 0;
            frameId = anim.getFrameId(animId, frameIndex);
        }
    }

    public final void render(Graphics g, Image sheet)
    {
        int[] b = getFrameBounds();
        // Bounds are left, top, right, bottom relative to the anchor; the frame is drawn only when
        // that box overlaps the 240x320 screen.
        if (screenX + b[0] <= 240 && screenX + b[2] >= 0 && screenY + b[1] <= 320 && screenY + b[3] >= 0)
            anim.drawFrame(g, sheet, screenX, screenY, facingRight, false, frameId);
        // frameData keeps two entries per frame, and the second is the frame's tick count: frame 2
        // reads entry 5.
        if (++frameTick < anim.frameData[animId][(frameIndex << 1) + 1])
            return;
        // After the last frame the animation wraps to 0 and sets animDone, which attack reads to
        // go back to riding.
        if (++frameIndex > anim.frameCounts[animId] - 1)
        {
            frameIndex = 0;
            animDone = true;
        }
        frameId = anim.getFrameId(animId, frameIndex);
        frameTick = 0;
    }

    private boolean touches(int[] b)
    {
        int[] pb = player.getBounds();
        // Compares in world coordinates (origin plus offset), so the result does not depend on the
        // camera.
        return player.posX + pb[2] >= originX + offset + b[0] && player.posX + pb[0] <= originX + offset + b[2]
                && player.posY + pb[3] >= originY + b[1] && player.posY + pb[1] <= originY + b[3];
    }

    private void hurtPlayer()
    {
        // Records the player's current animation in the static Player2.state before forcing him
        // into state 4.
        Player2.state = player.animId;
        player.invincible = true;
        // The player is turned to face the knight.
        player.facingLeft = screenX <= player.screenX;
        player.jumpVelocity = 8;
        player.setState(4);
        player.takeDamage(damage);
    }

    /**
     * Rides two pixels a frame; every 40 frames with the player within 80 pixels it turns to the
     * player and charges.
     */
    public final void update()
    {
        if (facingRight)
        {
            // The offset runs from 0 to about patrolRange. With an odd range it overshoots by one:
            // range 5 goes 0, 2, 4, 6 and then turns.
            if ((offset += 2) >= patrolRange)
                facingRight = false;
        }
        else if ((offset -= 2) <= 0)
            facingRight = true;
        if (!player.invincible && touches(getFrameBounds()))
            hurtPlayer();
        int dx = player.posX - originX - offset;
        // The timer keeps counting past 40 while the player is away, so a charge starts on the
        // first frame he comes within 80 pixels.
        if (++chargeTimer >= 40 && dx > -80 && dx < 80)
        {
            chargeTimer = 0;
            facingRight = dx > 0;
            setState(1);
        }
        resetPosition();
    }

    /**
     * The charge: the attack box hurts the player; at the end of the animation it rides again.
     */
    public final void attack()
    {
        int[] hb = anim.getHitBox(frameId);
        // A frame whose hit box has no width hurts nothing.
        if (!player.invincible && hb[2] > hb[0] && touches(hb))
            hurtPlayer();
        resetPosition();
        if (animDone)
            setState(0);
    }

    public final void resetPosition()
    {
        screenX = originX + offset + Viewport.getOffsetX();
        screenY = originY + Viewport.getOffsetY();
    }

    /**
     * The money left where it died: touching it pays a random 100 to 500.
     */
    public final boolean tryCollect()
    {
        int[] pb = player.getBounds();
        // The money box is 12 pixels wide around the knight's x and 13 high above originY.
        if (player.posY + pb[3] >= originY - 13 && player.posY + pb[1] <= originY
                && player.posX + pb[2] >= originX + offset - 6 && player.posX + pb[0] <= originX + offset + 6)
        {
            player.addMoney(ImageLoader.randomRange(100, 500));
            return true;
        }
        return false;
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
