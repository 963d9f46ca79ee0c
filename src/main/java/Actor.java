/*
 * Positions an attack sprite next to the player based on the player's last action and facing, runs
 * its frame animation, and checks its current hit box against several kinds of targets.
 * updatePosition reads the shared Player2 fields and writes screenX, screenY and facingRight.
 * render draws and advances frames, while updateLooping only advances and holds on the last frame.
 * Each hit overload mirrors the hit box when facingRight and runs an inclusive box overlap test in
 * screen coordinates. It damages a target once per contact by latching the target's active flag,
 * and on defeat adds the target's reward to player.experience.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor
{
    public int   screenX, screenY;
    public AnimData anim;
    private boolean facingRight = true;
    private boolean flipped;
    private Player2  player;

    /**
     * Offsets {dx, dy} from the player's position, read by updatePosition: row 2 for lastAction 1
     * and row 1 for lastAction 3. dx is subtracted or added depending on facing, and dy is always
     * subtracted.
     */
    public static int[][] boxes = new int[][]{{15,-1}, {15, 15}, {15,15}};
    /**
     * Row 2 serves lastAction 12 and row 1 every other action. Both rows start as zeros, so until
     * something writes them the sprite sits exactly on the player's position.
     */
    public static int[][] altBoxes = new int[][]{{15,-1}, new int[2], new int[2]};
    public  int  animId;
    public  int  frameIndex;
    /**
     * Counts the ticks spent on the current frame, compared against that frame's duration when
     * advancing.
     */
    public byte frameTick;
    public  int  frameId;
    public  boolean animDone;
    /**
     * Hit box of the current frame as last computed by a hit overload, already mirrored when
     * facingRight. Indices 0 and 2 are x edges and 1 and 3 are y edges, relative to screenX,
     * screenY.
     */
    public  int[] frameBounds;
    // each method does nothing unless its guard matches the table entry
    public static int guardA = 49170, guardB = 32340;

    public Actor(AnimData anim, Viewport vp, Player2 p)
    {
        this.anim = anim ;
        this.player   = p;
    }

    /**
     * Draws the current frame before advancing, so each call shows the frame chosen on the
     * previous call.
     */
    public final void render(Graphics g, Image sheet)
    {
        if(guardB != GuardTable.keys[19])return;

        drawFrame(g, sheet);
        advanceFrame();
        // Only specialAttackActive is cleared here; updatePosition clears attackActive as well
        // once the same animation has finished.
        if(animDone)player.specialAttackActive = false;
    }

    private void drawFrame(Graphics g, Image sheet)
    {
        if(guardA != GuardTable.keys[18])return;

        try
        {
            // Any exception from drawing is printed and swallowed, so render still goes on to
            // advance the frame.
            anim.drawFrame(g, sheet, screenX, screenY, facingRight, flipped, frameId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void advanceFrame()
    {
        if(guardA != GuardTable.keys[18])return;

        // frameData holds two entries per frame, and the odd one is that frame's duration in
        // ticks. For frameIndex 2 the duration is at index 5; with a duration of 3, the frame
        // changes on the third call.
        if( ++  frameTick < anim.frameData[animId][((frameIndex<<1) + 1)])
            return;

        frameIndex++;
        // Past the last frame the animation wraps to frame 0 and animDone is set, and it stays set
        // until resetAnimation clears it.
        if( frameIndex > anim.frameCounts[animId] - 1)
        {
            frameIndex = 0;
            animDone = true;
        }

        // frameId is what drawFrame and the hit boxes use, so it must follow every index change.
        frameId   = anim.getFrameId(animId, frameIndex);
        frameTick = 0;
    }

    public final void updatePosition()
    {
        if(guardA != GuardTable.keys[18])return;

        // Chooses the offset row from the player's lastAction, then places the sprite on one side
        // of the player according to facingLeft.
        switch (player.lastAction)
        {
            case 1:
                // The sprite's facingRight copies the player's facingLeft, and the same flag
                // decides whether hit mirrors the hit box.
                if(player.facingLeft)
                {
                    facingRight = true;
                    // With the player at (100, 200) and boxes[2] = {15, 15}, the sprite lands at
                    // (85, 185).
                    screenX  = player.screenX - boxes[2][0];
                    screenY  = player.screenY -  boxes[2][1];
                }
                else
                {
                    facingRight = false;
                    // Facing right, the x offset is added instead: the same player gives (115,
                    // 185).
                    screenX  = player.screenX + boxes[2][0];
                    screenY  = player.screenY -  boxes[2][1];
                }
                break;
            case 3:
                if(player.facingLeft)
                {
                    facingRight = true;
                    screenX  = player.screenX - boxes[1][0];
                    screenY  = player.screenY -  boxes[1][1];
                }
                else
                {
                    facingRight = false;
                    screenX  = player.screenX + boxes[1][0];
                    screenY  = player.screenY -  boxes[1][1];
                }
                break;
            case 12:
                System.out.println(12);
                if(player.facingLeft)
                {
                    facingRight = true;
                    screenX  = player.screenX - altBoxes[2][0];
                    screenY  = player.screenY -  altBoxes[2][1];
                }
                else
                {
                    facingRight = false;
                    screenX  = player.screenX + altBoxes[2][0];
                    screenY  = player.screenY -  altBoxes[2][1];
                }
                break;
            default :
                if(player.facingLeft)
                {
                    facingRight = true;
                    screenX  = player.screenX - altBoxes[1][0];
                    screenY  = player.screenY -  altBoxes[1][1];
                }
                else
                {
                    facingRight = false;
                    screenX  = player.screenX + altBoxes[1][0];
                    screenY  = player.screenY -  altBoxes[1][1];
                }
                break;
        }
        // When the attack animation ends, the player's attackActive and specialAttackActive flags
        // are cleared.
        if(animDone)
        {
            player.attackActive  = false;
            player.specialAttackActive = false;
        }
    }

    /**
     * Advances frames without drawing; at the end the animation holds on its last frame instead of
     * wrapping.
     */
    public final void updateLooping()
    {
        if(guardB != GuardTable.keys[19])return;

        advanceFrameLooping();
    }

    private void advanceFrameLooping()
    {
        if(guardB != GuardTable.keys[19])return;

        if( ++  frameTick < anim.frameData[animId][((frameIndex<<1) + 1)])
            return;
        frameIndex++;
        // animDone is set as soon as the last frame is reached, and the index is clamped there.
        // With 4 frames, moving to index 3 sets animDone, and later advances keep the index at 3.
        if( frameIndex >= anim.frameCounts[animId] - 1)
        {
            frameIndex = anim.frameCounts[animId] - 1;
            animDone = true;
        }
        frameId   = anim.getFrameId(animId, frameIndex);
        frameTick = 0;
    }

    /**
     * Restarts the current animId from frame 0. Within this class animDone is cleared only here,
     * so reusing the sprite after an animation has finished needs this call.
     */
    public final void resetAnimation()
    {
        if(guardB != GuardTable.keys[19])return;

        animDone  = false;
        frameIndex = 0;
        frameTick  = 0;
        // Reloads frameId because animId is public and may have changed since the last frame was
        // chosen.
        frameId    = anim.getFrameId(animId, frameIndex);
    }

    public final void hit(Enemy enemy)
    {
        if(guardA != GuardTable.keys[18])return;

        // When facingRight, the box is mirrored about the sprite's origin: mx equals -(left +
        // right), so x edges {3, 10} become {-10, -3}. The change is written into the array that
        // getHitBox returned.
        if(!facingRight)frameBounds = anim.getHitBox( frameId);
        else
        {
            frameBounds = anim.getHitBox( frameId);
            int mx = 0 + -2*(frameBounds[0])-(frameBounds[2]-frameBounds[0]);
            frameBounds[0] += mx;
            frameBounds[2] += mx;
        }
        int[] eb = enemy.getFrameBounds();
        // Inclusive overlap test in screen coordinates, x first and then y. Boxes that only share
        // an edge count as touching, for example a right edge at 50 against a target's left edge
        // at 50.
        if(frameBounds[0] + screenX <= eb[2] + enemy.screenX && frameBounds[2] +  screenX >= eb[0] + enemy.screenX)
        {
            if(frameBounds[1] + screenY <= eb[3] + enemy.screenY && frameBounds[3] +  screenY >= eb[1] + enemy.screenY)
            {
                // The active flag latches the hit: damage lands only on the first overlapping
                // call, and not again until a call without overlap clears the flag.
                if(!enemy.active)
                {
                    enemy.active = true;
                    enemy.hitFrame = 0;
                    // Resets one of the target's cooldown slots to 0 to mark this hit.
                    clearCooldown(enemy.hitCooldowns, 15);
                    enemy.health -= player.attack;
                    // The state < 2 check keeps a target already in state 2 from paying its reward
                    // and level-up again. With health 30 and attack 40, health becomes -10 and the
                    // target switches to state 2.
                    if(enemy.health <=0 && enemy.state < 2)
                    {
                        enemy.state = 2;
                        enemy.explosionFrame = 0;
                        player.experience += enemy.reward;
                        player.raiseLevel();
                    }
                }
                return;
            }
        }
        // With no overlap the latch is released, so the next contact damages the target again.
        enemy.active = false;
    }

    /**
     * Zeroes only the first slot whose value is at least t, then stops; if no slot reaches t,
     * nothing changes. With {15, 4, 15} and t of 15, only index 0 is reset.
     */
    private static void clearCooldown(int[] cd,int t)
    {
        if(guardB != GuardTable.keys[19])return;

        for(int i=0;i<cd.length;i++)
        {
            if(cd[i] >= t)
            {
                cd[i] = 0;
                return;
            }
        }
    }

    /**
     * Same overlap test, latch and defeat steps as hit(Enemy), applied to a BossActor.
     */
    public final void hit(BossActor boss)
    {
        if(guardA != GuardTable.keys[18])return;

        if(!facingRight)frameBounds = anim.getHitBox( frameId);
        else
        {
            frameBounds = anim.getHitBox( frameId);
            int mx = 0 + -2*(frameBounds[0])-(frameBounds[2]-frameBounds[0]);
            frameBounds[0] += mx;
            frameBounds[2] += mx;
        }
        int[] eb = boss.getFrameBounds();
        if(frameBounds[0] +   screenX <= eb[2] + boss.screenX  && frameBounds[2] +  screenX >= eb[0] + boss.screenX)
        {
            if(frameBounds[1] +   screenY <= eb[3] + boss.screenY  && frameBounds[3] +  screenY >= eb[1] + boss.screenY)
            {
                if(!boss.active)
                {
                    boss.active = true;
                    boss.hitFrame = 0;
                    clearCooldown(boss.hitCooldowns,15);
                    boss.health -= player.attack;
                    if(boss.health <=0 && boss.state < 2)
                    {
                        boss.state = 2;
                        boss.explosionFrame = 0;
                        player.experience += boss.reward;
                        player.raiseLevel();
                    }
                }
                return;
            }
        }
        boss.active = false;
    }

    /**
     * Same steps as hit(Enemy), applied to a Trap.
     */
    public final void hit(Trap trap)
    {
        if(guardB != GuardTable.keys[19])return;

        if(!facingRight)frameBounds = anim.getHitBox( frameId);
        else
        {
            frameBounds = anim.getHitBox( frameId);
            int mx = 0 + -2*(frameBounds[0])-(frameBounds[2]-frameBounds[0]);
            frameBounds[0] += mx;
            frameBounds[2] += mx;
        }
        int[] eb = trap.getFrameBounds();
        if(frameBounds[0] +   screenX <= eb[2] + trap.screenX  && frameBounds[2] +  screenX >= eb[0] + trap.screenX)
        {
            if(frameBounds[1] +   screenY <= eb[3] + trap.screenY  && frameBounds[3] +  screenY >= eb[1] + trap.screenY)
            {
                if(!trap.active)
                {
                    trap.active = true;
                    trap.hitFrame = 0;
                    clearCooldown(trap.hitCooldowns,15);
                    trap.health -= player.attack;
                    if(trap.health <=0 && trap.state < 2)
                    {
                        trap.state = 2;
                        trap.explosionFrame = 0;
                        player.experience += trap.reward;
                        player.raiseLevel();
                    }
                }
                return;
            }
        }
        trap.active = false;
    }

    /**
     * Same steps as hit(Enemy); a defeated Coin gets state 2 and explosionFrame 0.
     */
    public final void hit(Coin coin)
    {
        if(guardA != GuardTable.keys[18])return;

        if(!facingRight)frameBounds = anim.getHitBox( frameId);
        else
        {
            frameBounds = anim.getHitBox( frameId);
            int mx = 0 + -2*(frameBounds[0])-(frameBounds[2]-frameBounds[0]);
            frameBounds[0] += mx;
            frameBounds[2] += mx;
        }
        int[] eb = coin.getFrameBounds();
        if(frameBounds[0] +   screenX <= eb[2] + coin.screenX  && frameBounds[2] +  screenX >= eb[0] + coin.screenX)
        {
            if(frameBounds[1] +   screenY <= eb[3] + coin.screenY  && frameBounds[3] +  screenY >= eb[1] + coin.screenY)
            {
                if(!coin.active)
                {
                    coin.active = true;
                    coin.hitFrame = 0;
                    clearCooldown(coin.hitCooldowns,15);
                    coin.health -= player.attack;
                    if(coin.health <=0 && coin.state < 2)
                    {
                        coin.state = 2;
                        coin.explosionFrame = 0;
                        player.experience += coin.reward;
                        player.raiseLevel();
                    }
                }
                return;
            }
        }
        coin.active = false;
    }

    /**
     * Same overlap test as hit(Enemy), but an ActorSprite's defeated state is 1, and any other
     * state can still be defeated.
     */
    public final void hit(ActorSprite actor)
    {
        if(guardB != GuardTable.keys[19])return;

        int[] eb = actor.getFrameBounds();
        if(!facingRight)frameBounds = anim.getHitBox( frameId);
        else
        {

            frameBounds = anim.getHitBox( frameId);
            int mx = 0 + -2*(frameBounds[0])-(frameBounds[2]-frameBounds[0]);
            frameBounds[0] += mx;
            frameBounds[2] += mx;

        }
        if(frameBounds[0] +   screenX <= eb[2] + actor.screenX  && frameBounds[2] +  screenX >= eb[0] + actor.screenX)
        {
            if(frameBounds[1] +   screenY <= eb[3] + actor.screenY  && frameBounds[3] +  screenY >= eb[1] + actor.screenY)
            {
                if(!actor.active)
                {
                    actor.active = true;
                    actor.hitFrame = 0;
                    actor.health -= player.attack;
                    clearCooldown(actor.hitCooldowns,15);
                    if(actor.health <=0 && actor.state != 1)
                    {
                        actor.state = 1;
                        actor.explosionFrame = 0;
                        player.experience += actor.reward;
                        player.raiseLevel();
                    }
                }
                return;
            }
        }
        actor.active = false;
    }

    /**
     * Same steps as hit(Enemy) for a KnightActor, except that health is deducted before the
     * cooldown reset.
     */
    public final void hit(KnightActor actor)
    {
        if(guardA != GuardTable.keys[18])return;

        int[] eb = actor.getFrameBounds();
        if(!facingRight)frameBounds = anim.getHitBox( frameId);
        else
        {
            frameBounds = anim.getHitBox( frameId);
            int mx = 0 + -2*(frameBounds[0])-(frameBounds[2]-frameBounds[0]);
            frameBounds[0] += mx;
            frameBounds[2] += mx;
        }
        if(frameBounds[0] +   screenX <= eb[2] + actor.screenX  && frameBounds[2] +  screenX >= eb[0] + actor.screenX)
        {
            if(frameBounds[1] +   screenY <= eb[3] + actor.screenY  && frameBounds[3] +  screenY >= eb[1] + actor.screenY)
            {
                if(!actor.active)
                {
                    actor.active = true;
                    actor.hitFrame = 0;
                    actor.health -= player.attack;
                    clearCooldown(actor.hitCooldowns,15);
                    if(actor.health <=0 && actor.state < 2)
                    {
                        actor.state = 2;
                        actor.explosionFrame = 0;
                        player.experience += actor.reward;
                        player.raiseLevel();
                    }
                }
                return;
            }
        }
        actor.active = false;
    }

    /**
     * Same overlap and latch steps as hit(Enemy), applied to a Bomb.
     */
    public final void hit(Bomb actor)
    {
        if(guardA != GuardTable.keys[18])return;

        int[] eb = actor.getFrameBounds();
        if(!facingRight)frameBounds = anim.getHitBox( frameId);
        else
        {
            frameBounds = anim.getHitBox( frameId);
            int mx = 0 + -2*(frameBounds[0])-(frameBounds[2]-frameBounds[0]);
            frameBounds[0] += mx;
            frameBounds[2] += mx;
        }
        if(frameBounds[0] +   screenX <= eb[2] + actor.screenX  && frameBounds[2] +  screenX >= eb[0] + actor.screenX)
        {
            if(frameBounds[1] +   screenY <= eb[3] + actor.screenY  && frameBounds[3] +  screenY >= eb[1] + actor.screenY)
            {
                if(!actor.active)
                {
                    actor.active = true;
                    actor.hitFrame = 0;
                    actor.health -= player.attack;
                    clearCooldown(actor.hitCooldowns,15);
                    if( actor.state < 2 && actor.health < 0)
                    {
                        actor.state = 2;
                        actor.explosionFrame = 0;
                        player.experience += actor.reward;
                        player.raiseLevel();
                    }
                }
                return;
            }
        }
        actor.active = false;
    }

    /**
     * Same steps as hit(Enemy), applied to a Bomb2.
     */
    public final void hit(Bomb2 actor)
    {
        if(guardA != GuardTable.keys[18])return;

        int[] eb = actor.getFrameBounds();
        if(!facingRight)frameBounds = anim.getHitBox( frameId);
        else
        {
            frameBounds = anim.getHitBox( frameId);
            int mx = 0 + -2*(frameBounds[0])-(frameBounds[2]-frameBounds[0]);
            frameBounds[0] += mx;
            frameBounds[2] += mx;

        }
        if(frameBounds[0] +   screenX <= eb[2] + actor.screenX  && frameBounds[2] +  screenX >= eb[0] + actor.screenX)
        {
            if(frameBounds[1] +   screenY <= eb[3] + actor.screenY  && frameBounds[3] +  screenY >= eb[1] + actor.screenY)
            {
                if(!actor.active)
                {
                    actor.active = true;
                    actor.hitFrame = 0;
                    actor.health -= player.attack;
                    clearCooldown(actor.hitCooldowns,15);
                    if(actor.health <=0 && actor.state < 2)
                    {
                        actor.state = 2;
                        actor.explosionFrame = 0;
                        player.experience += actor.reward;
                        player.raiseLevel();
                    }
                }
                return;
            }
        }
        actor.active = false;
    }
}
