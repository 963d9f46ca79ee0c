import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A water spirit (shuiyuansu) that patrols patrolRange to the right of its origin, hurts the
 * player on contact, and when the player comes near casts its frost (effect) on the player's
 * spot. State 0 patrols, 1 casts, 2 and 3 are the blast and the money it leaves.
 */
public final class Trap
{
    public int health = 60;
    public int damage = 10;
    public int reward = 10;
    public int screenX, screenY;
    public int hitFrame = 6;
    public int explosionFrame;
    public int[][] hitOffsets = {{-7,-20}, {1,-30}, {8,-15}};
    public int[] hitCooldowns = {15,15,15,15,15,15,15,15,15,15};
    public int originX, originY;
    public int patrolRange;
    private int offset;
    private int castTimer;
    public int state = 0;
    public boolean visible;
    public boolean active;
    public FireEffect effect;
    public boolean spawned;

    private AnimData anim;
    private boolean facingRight = true;
    private Player2 player;

    public int animId;
    public int frameIndex;
    public byte frameTick;
    public int frameId;
    public boolean animDone;

    public Trap(AnimData anim, Viewport vp, Player2 p)
    {
        this.anim = anim;
        this.player = p;
        frameId = anim.getFrameId(0, 0);
    }

    private void setAnimation(int id)
    {
        // Asking for the running animation does not restart it. A caller that needs a restart must
        // change animId first.
        if (id == animId)
            return;
        animDone = false;
        animId = id;
        frameIndex = 0;
        frameTick = 0;
        frameId = anim.getFrameId(animId, frameIndex);
    }

    public final void render(Graphics g, Image sheet)
    {
        drawFrame(g, sheet);
        if (++frameTick < anim.frameData[animId][(frameIndex << 1) + 1])
            return;
        // This loops back to frame 0, unlike renderAndAdvance, which holds the last frame.
        if (++frameIndex > anim.frameCounts[animId] - 1)
        {
            frameIndex = 0;
            animDone = true;
        }
        frameId = anim.getFrameId(animId, frameIndex);
        frameTick = 0;
    }

    /**
     * Holds on the last frame, setting animDone as soon as it is reached.
     */
    public final void renderAndAdvance(Graphics g, Image sheet)
    {
        drawFrame(g, sheet);
        if (++frameTick < anim.frameData[animId][(frameIndex << 1) + 1])
            return;
        frameTick = 0;
        // With 3 frames of 3 ticks, frames 0 and 1 show 3 ticks each; the 6th tick jumps to frame
        // 2 and sets animDone.
        if (++frameIndex >= anim.frameCounts[animId] - 1)
        {
            frameIndex = anim.frameCounts[animId] - 1;
            animDone = true;
        }
        frameId = anim.getFrameId(animId, frameIndex);
    }

    private void drawFrame(Graphics g, Image sheet)
    {
        int[] b = getFrameBounds();
        if (screenX + b[0] <= 240 && screenX + b[2] >= 0 && screenY + b[1] <= 320 && screenY + b[3] >= 0)
            anim.drawFrame(g, sheet, screenX, screenY, facingRight, false, frameId);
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
     * Patrols one pixel a frame; every 60 frames with the player within 100 pixels it turns to
     * the player and casts.
     */
    public final void update()
    {
        if (facingRight)
        {
            // One pixel a frame, so the offset stops exactly at 0 and patrolRange.
            if (++offset >= patrolRange)
                facingRight = false;
        }
        else if (--offset <= 0)
            facingRight = true;
        if (!player.invincible && touches(getFrameBounds()))
            hurtPlayer();
        int dx = player.posX - originX - offset;
        // spawned blocks a new cast until the frost finishes; renderSprite clears it.
        if (++castTimer >= 60 && dx > -100 && dx < 100 && !spawned)
        {
            castTimer = 0;
            facingRight = dx > 0;
            state = 1;
            setAnimation(1);
            spawned = true;
            // The frost is restarted at the player's world spot at the moment of casting and stays
            // there.
            effect.setAnimation(0);
            effect.offsetX = player.posX;
            effect.offsetY = player.posY;
        }
        updatePosition();
    }

    /**
     * The cast: the attack box hurts the player; at the end of the animation it patrols again.
     */
    public final void checkAttack()
    {
        // A hit box with no width hurts nothing.
        if (!player.invincible && touches(anim.getHitBox(frameId)) && anim.getHitBox(frameId)[2] > anim.getHitBox(frameId)[0])
            hurtPlayer();
        if (animDone)
        {
            // Goes back to the patrol animation when the cast animation ends.
            setAnimation(0);
            state = 0;
        }
    }

    public final void updatePosition()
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

    public final void renderSprite(Graphics g, Image img)
    {
        // This must run every frame while the frost shows, or spawned is never cleared and no
        // further cast happens.
        effect.update();
        effect.render(g, img);
        if (effect.animDone)
            spawned = false;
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
