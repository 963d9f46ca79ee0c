import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stage boss (boss_1): it stands at its origin facing the player, hurts the player on
 * contact, and when the player comes near casts its frost (effect) on the player's spot. State 0
 * stands, 1 casts, 2 and 3 are the blast and the money it leaves. offsetX is the middle of its
 * current frame, where its blasts are centred.
 */
public final class BossActor
{
    public int health = 300;
    public int damage = 15;
    public int reward = 100;
    public int screenX, screenY;
    public int hitFrame = 6;
    public int explosionFrame;
    public int[][] hitOffsets = {{-7,-20}, {1,-30}, {8,-15}};
    public int[] hitCooldowns = {15,15,15,15,15,15,15,15,15,15};
    public int originX, originY;
    public int offsetX;
    private int castTimer;
    public int state = 0;
    public boolean visible;
    public boolean active;
    public FireEffect effect;
    public boolean spawned;
    public boolean facingRight;

    private AnimData anim;
    private Player2 player;

    public int animId;
    public int frameIndex;
    public byte frameTick;
    public int frameId;
    public boolean animDone;

    public BossActor(AnimData anim, Viewport vp, Player2 p)
    {
        this.anim = anim;
        this.player = p;
        frameId = anim.getFrameId(0, 0);
    }

    /**
     * Asking for the current animation does nothing, so repeated calls never restart it.
     */
    private void setAnimation(int id)
    {
        if (id == animId)
            return;
        animDone = false;
        animId = id;
        frameIndex = 0;
        frameTick = 0;
        frameId = anim.getFrameId(animId, frameIndex);
    }

    /**
     * This version loops and sets animDone at each wrap. renderAndAdvance holds on the last frame
     * instead.
     */
    public final void render(Graphics g, Image sheet)
    {
        drawFrame(g, sheet);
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

    /**
     * Holds on the last frame, setting animDone as soon as it is reached.
     */
    public final void renderAndAdvance(Graphics g, Image sheet)
    {
        drawFrame(g, sheet);
        if (++frameTick < anim.frameData[animId][(frameIndex << 1) + 1])
            return;
        frameTick = 0;
        // With 4 frames, animDone is set as the index reaches 3, and later tick runs clamp it back
        // to 3. With 1 frame, it is set on the first run.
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
        // The boss never moves, so its boxes sit on the origin with no offset.
        return player.posX + pb[2] >= originX + b[0] && player.posX + pb[0] <= originX + b[2]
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
     * Turns to the player; every 40 frames with the player within 160 pixels it casts.
     */
    public final void update()
    {
        facingRight = player.posX > originX;
        if (!player.invincible && touches(getFrameBounds()))
            hurtPlayer();
        int dx = player.posX - originX;
        // spawned blocks a new cast until the frost's animation is done, which renderSprite
        // detects. castTimer keeps counting meanwhile.
        if (++castTimer >= 40 && dx > -160 && dx < 160 && !spawned)
        {
            castTimer = 0;
            facingRight = dx > 0;
            state = 1;
            setAnimation(1);
            spawned = true;
            effect.setAnimation(0);
            // The frost lands on the player's position at the time of the cast and does not follow
            // the player afterwards.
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
        // A frame whose hit box has its right edge not past its left has no attack and hurts
        // nobody.
        if (!player.invincible && touches(anim.getHitBox(frameId)) && anim.getHitBox(frameId)[2] > anim.getHitBox(frameId)[0])
            hurtPlayer();
        if (animDone)
        {
            setAnimation(0);
            state = 0;
        }
    }

    public final void updatePosition()
    {
        screenX = originX + Viewport.getOffsetX();
        screenY = originY + Viewport.getOffsetY();
        int[] b = getFrameBounds();
        // This is the middle of the frame bounds: a left of -20 and a right of 30 give 5.
        offsetX = (b[0] + b[2]) / 2;
    }

    /**
     * The money left where it died: touching it pays a random 100 to 500.
     */
    public final boolean tryCollect()
    {
        int[] pb = player.getBounds();
        if (player.posY + pb[3] >= originY - 13 && player.posY + pb[1] <= originY
                && player.posX + pb[2] >= originX - 6 && player.posX + pb[0] <= originX + 6)
        {
            player.addMoney(ImageLoader.randomRange(100, 500));
            return true;
        }
        return false;
    }

    public final void renderSprite(Graphics g, Image img)
    {
        effect.update();
        effect.render(g, img);
        // Clearing spawned here is the only thing that lets update cast again.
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
