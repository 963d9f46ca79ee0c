/*
 * Moves a hazard back and forth along a horizontal track, damages the player on contact, and
 * switches animation on a timer. update counts idle ticks and patrols offset between 0 and
 * maxOffset. While the player is in the track-wide range, it faces the player and hurts them if
 * their box overlaps the coin's body. attack instead tests the mirrored hit box and returns to
 * state 0 once the animation has ended. Collision tests compare world positions (baseX + offset,
 * baseY) with player.posX and posY, while screenX and screenY add the viewport offset for drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Coin
{
    public int    health       = 500;
    public int    damage       = 100;
    public int    reward       = 20;
    public int    screenX, screenY;
    public int    hitFrame    = 6;
    public int    explosionFrame    = 5;
    /**
     * None of hitOffsets, hitFrame, explosionFrame or spawned is read inside this class; other
     * classes set and read them.
     */
    public int[][] hitOffsets  = {{-7,-32}, {1,-16}, {8,-15}};
    /**
     * Track length: offset runs between 0 and maxOffset, moving by step each call.
     */
    public int  maxOffset    = 150;
    private int step         = 2;
    public int    offset;

    private AnimData  anim;
    private boolean   facingRight = true;
    private boolean   flipped;
    private Viewport  viewport;
    private Player2   player;

    /**
     * State 0 plays animation 3 and state 1 plays animation 2. Actor.hit(Coin) sets 2 on defeat,
     * which changeState does not map to any animation.
     */
    public int  state = 0;

    public int  baseX, baseY;
    public int  animId;
    public int  frameIndex;
    public byte frameTick;
    public int  frameId;
    public boolean animDone;

    public int[] frameBounds;

    public boolean active;
    public boolean spawned;

    /**
     * Ten slots starting at 15; each hit from Actor zeroes the first slot still at 15 or more.
     */
    public int[] hitCooldowns = {15,15,15,15,15,15,15,15,15,15};
    public  int   idleTicks;

    public Coin(AnimData anim, Viewport vp, Player2 p)
    {
        this.anim = anim;
        this.viewport = vp;
        this.player   = p;
        // animId starts at 0, so asking for 3 passes the same-id check and loads the first frame.
        setAnimation(3);
    }

    private void setAnimation(int id)
    {
        // Asking for the animation already playing neither restarts it nor clears animDone.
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
        // An off-screen coin skips drawing but still advances frames, so its timing does not
        // depend on visibility.
        if (isOnScreen())
            drawFrame(g, sheet);
        advanceFrame();
    }

    private boolean isOnScreen()
    {
        int[] b = getFrameBounds();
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
        idleTicks ++;
        // Every 20 calls the coin switches to state 1 and animation 2, whatever its current state.
        if (idleTicks >= 20)
        {
            idleTicks = 0;
            changeState(1);
        }

        if(isAttackInRange())
        {
            if(screenX > player.screenX) facingRight = false;
            else facingRight =true;

            if(isPlayerOnBody())
            {
                // Checking invincible first keeps the damage from repeating every tick. The
                // player's animation is saved in Player2.state, the player is turned toward the
                // coin, damage is applied, and jumpVelocity is set to 8 with state 4.
                if(!player.invincible)
                {
                    Player2.state = player.animId;
                    player.invincible = true;
                    if(screenX > player.screenX) player.facingLeft = false;
                    else                         player.facingLeft = true;
                    player.takeDamage(damage);
                    player.jumpVelocity = 8;
                    player.setState(4);
                }
            }
            if (facingRight)
            {
                // Bounces at the ends: with step 2 and maxOffset 150, offset 148 becomes 150, the
                // direction flips, and the next call gives 148.
                offset += step;
                if (offset >= maxOffset) facingRight = !facingRight;
            }
            else
            {
                offset -= step;
                if (offset <= 0) facingRight = !facingRight;
            }
        }
        else
        {

            if (facingRight)
            {
                offset += step;
                if (offset >= maxOffset) facingRight = !facingRight;
            }
            else
            {
                offset -= step;
                if (offset <= 0) facingRight = !facingRight;
            }
        }
        screenX = baseX + offset + Viewport.getOffsetX();
        screenY = baseY + Viewport.getOffsetY();
    }

    public final void attack()
    {
        if(isTouchingPlayer())
        {
            if(!player.invincible)
            {
                Player2.state = player.animId;
                player.invincible = true;
                if(screenX > player.screenX) player.facingLeft = false;
                else                         player.facingLeft = true;
                player.takeDamage(damage);
                player.jumpVelocity = 8;
                player.setState(4);
            }
        }
        screenX = baseX + offset + Viewport.getOffsetX();
        screenY = baseY + Viewport.getOffsetY();
        // Returns to the patrol state only after the animation has wrapped and set animDone.
        if(animDone)
            changeState(0);
    }

    private  boolean isTouchingPlayer()
    {
        int[] pb = player.getBounds();
        if(!facingRight)frameBounds = anim.getHitBox( frameId);
        else
        {
            // mirror the hit box horizontally
            frameBounds = anim.getHitBox( frameId);
            int mx = 0 + -2*(frameBounds[0])-(frameBounds[2]-frameBounds[0]);
            frameBounds[0] += mx;
            frameBounds[2] += mx;
        }
        if(player.posY + pb[3] >= frameBounds[1] + baseY && player.posY + pb[1] <= frameBounds[3] + baseY)
        {
            if(player.posX + pb[2] >= frameBounds[0] + baseX + offset && player.posX + pb[0] <= frameBounds[2] + baseX + offset)
            {
                return true;
            }
        }
        if(facingRight)
        {
            System.out.println("yyx:"+(frameBounds[0]+baseX+offset)+"y:"+(frameBounds[1]+baseY));
        }
        return false;
    }

    private void changeState(int s)
    {
        state = s;
        switch (state)
        {
            case 0:
                setAnimation(3);
                break;
            case 1:
                setAnimation(2);
                break;
            default :
                break;

        }
    }

    private boolean isPlayerOnBody()
    {
        int[] pb = player.getBounds();
        frameBounds = anim.getFrameBounds( frameId);
        if(player.posX + pb[2] >= frameBounds[0] + baseX+offset && player.posX + pb[0] <= frameBounds[2] + baseX+offset)
        {
            if(player.posY + pb[3] >= frameBounds[1] + baseY && player.posY + pb[1] <= frameBounds[3] + baseY)
            {
                return true;
            }
        }
        return false;
    }

    private boolean isAttackInRange()
    {
        int[] pb = player.getBounds();
        frameBounds = anim.getFrameBounds( frameId);
        // The x span covers the whole track, from the frame's left edge at baseX to its right edge
        // plus maxOffset, so the test passes anywhere along the patrol.
        if(player.posX + pb[2] >= frameBounds[0] + baseX && player.posX + pb[0] <= frameBounds[2] + baseX+ maxOffset)
        {
            if(player.posY + pb[3] >= frameBounds[1] + baseY && player.posY + pb[1] <= frameBounds[3] + baseY)
            {
                return true;
            }
        }
        return false;
    }

    public final int[] getFrameBounds()
    {
        return anim.getFrameBounds( frameId);
    }

    public final int getCenterY()
    {
        // Reads frameBounds as left by the latest isTouchingPlayer, isPlayerOnBody or
        // isAttackInRange call, so one of them must have run first. The division truncates toward
        // zero, so -31 / 2 gives -15.
        return screenY + frameBounds[1] / 2;
    }

    public final void resetPosition()
    {
        screenX = baseX + offset + Viewport.getOffsetX();
        screenY = baseY + Viewport.getOffsetY();
    }

    public final boolean tryCollect()
    {
        int[] pb = player.getBounds();
        // Uses a fixed pickup box around the coin's world anchor, with x from -6 to 6 and y from
        // -13 to 0.
        if(player.posY + pb[3] >= -13 + baseY && player.posY + pb[1] <= baseY)
        {
            if(player.posX + pb[2] >= -6 + baseX + offset && player.posX + pb[0] <= 6 + baseX + offset)
            {
                // Every call that finds overlap adds a random amount taken from randomRange(100,
                // 500).
                player.addMoney(ImageLoader.randomRange(100, 500));
                return true;
            }
        }
        return false;
    }
}
