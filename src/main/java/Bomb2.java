import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An ice soldier (bingshi) that stands at its origin facing the player, hurts the player on
 * contact and, when the player comes near, charges behind its flame (flameFrame, drawn with
 * transform) up to 80 pixels either side of its origin. State 0 stands, 1 charges, 2 and 3 are
 * the blast and the money it leaves.
 */
public final class Bomb2
{
    public int health = 80;
    public int damage = 15;
    public int reward = 15;
    public int screenX, screenY;
    public int hitFrame = 6;
    public int explosionFrame;
    public int[][] hitOffsets = {{-7,-20}, {1,-30}, {8,-15}};
    public int[] hitCooldowns = {15,15,15,15,15,15,15,15,15,15};
    public int originX, originY;
    private int offset;
    private int chargeTimer;
    public int state = 0;
    public boolean visible;
    public boolean active;
    public int flameFrame;
    public int transform;

    private AnimData anim;
    private boolean facingRight = true;
    private Player2 player;

    public int animId;
    public int frameIndex;
    public byte frameTick;
    public int frameId;
    public boolean animDone;

    public Bomb2(AnimData anim, Viewport vp, Player2 p)
    {
        this.anim = anim;
        this.player = p;
        frameId = anim.getFrameId(0, 0);
    }

    /**
     * State 0 stands (animation 0) and 1 charges (animation 1); other states keep the animation.
     */
    public final void setState(int s)
    {
        state = s;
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
        if (screenX + b[0] <= 240 && screenX + b[2] >= 0 && screenY + b[1] <= 320 && screenY + b[3] >= 0)
            anim.drawFrame(g, sheet, screenX, screenY, facingRight, false, frameId);
        if (++frameTick < anim.frameData[animId][(frameIndex << 1) + 1])
            return;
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
        return player.posX + pb[2] >= originX + offset + b[0] && player.posX + pb[0] <= originX + offset + b[2]
                && player.posY + pb[3] >= originY + b[1] && player.posY + pb[1] <= originY + b[3];
    }

    private void hurtPlayer()
    {
        Player2.state = player.animId;
        player.invincible = true;
        player.facingLeft = screenX <= player.screenX;
        player.jumpVelocity = 8;
        player.setState(4);
        player.takeDamage(damage);
    }

    /**
     * Faces the player; every 40 frames with the player within 100 pixels it charges.
     */
    public final void update()
    {
        // dx is measured from where the soldier stands now, including the charge offset. At dx 0
        // it faces left.
        int dx = player.posX - originX - offset;
        facingRight = dx > 0;
        if (!player.invincible && touches(getFrameBounds()))
            hurtPlayer();
        // chargeTimer is shared with updateMotion, which zeroes it at the end of a charge. The
        // next charge therefore waits 40 frames from that point.
        if (++chargeTimer >= 40 && dx > -100 && dx < 100)
        {
            chargeTimer = 0;
            setState(1);
        }
        resetPosition();
    }

    /**
     * The charge: three pixels a frame in the facing direction for 30 frames, within 80 pixels of
     * the origin; the body and the attack box hurt the player.
     */
    public final void updateMotion()
    {
        // Three pixels a frame over 30 frames would be 90, so the clamp stops a charge from the
        // origin at 80 after 27 frames.
        offset += facingRight ? 3 : -3;
        if (offset > 80)
            offset = 80;
        if (offset < -80)
            offset = -80;
        int[] hb = anim.getHitBox(frameId);
        // && binds tighter than ||: the body always counts, and the attack box only counts when it
        // is not empty.
        if (!player.invincible && (touches(getFrameBounds()) || hb[2] > hb[0] && touches(hb)))
            hurtPlayer();
        resetPosition();
        if (++chargeTimer >= 30)
        {
            chargeTimer = 0;
            setState(0);
        }
    }

    /**
     * The flame turns with the soldier.
     */
    public final void updateFacing()
    {
        // The flame is mirrored when facing right, the same way drawFrame mirrors the body. It
        // only changes when this method is called.
        transform = facingRight ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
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
