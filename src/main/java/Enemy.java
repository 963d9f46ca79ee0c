/*
 * Runs one enemy that patrols a short horizontal span around its origin, locks on when the player
 * stays in its side box, attacks, and can be collected for money. update drives movement and
 * engagement, checkAttack applies the attack box while the attack animation plays, and the render
 * methods draw the current frame and then step the animation. World x is originX plus
 * patrolOffset, and the screen position adds the Viewport offset; it is refreshed at the end of
 * update or by updatePosition. Hit tests read frame and hit boxes from AnimData as offsets [left,
 * top, right, bottom] and keep the last box in frameBounds. Damage to the player is applied by
 * calling Player2 directly and writing its static state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A patrolling enemy that chases the player on contact, attacks after a delay and drops money.
 * Positions are world origins plus patrolOffset.
 */
public final class Enemy {

    public int health = 1000;
    public int damage = 15;
    public int reward = 30;
    public int screenX;
    public int screenY;
    public int hitFrame = 2;
    public int explosionFrame = 4;
    public int[][] hitOffsets = {{-10, -10}, {-1, -25}, {10, -5}};
    public int maxOffset = 10;
    /**
     * Horizontal displacement from originX. Patrol keeps it between 0 and maxOffset, but the chase
     * branch of update moves it one step per call toward the player with no clamp.
     */
    private int patrolOffset;
    private int detectRange = 80;
    /**
     * Counts consecutive updates with the player inside the side box, capped at engageThreshold.
     * It is reset to 0 on any update without contact, while the player is invincible, and after an
     * engagement fires.
     */
    private int engageTimer = 0;
    private int engageThreshold = 20;
    private AnimData animations;
    private boolean facingRight = true;
    private boolean flipped;
    private Viewport screen;
    private Player2 player;
    public int originX;
    public int originY;
    public int animId;
    public int frameIndex;
    public byte frameTick;
    public int frameId;
    public boolean animDone;
    /**
     * Last box read by a hit test. getCenterY reads it, so one of those tests must have run first.
     */
    public int[] frameBounds;
    public boolean active;
    public boolean visible;
    public int[] hitCooldowns = {15, 15, 15, 15, 15, 15, 15, 15, 15, 15};
    public int state = 0;
    /**
     * Effect placed at the player by triggerSpawn. The constructor does not set it, so it must be
     * assigned before an engagement or a renderSprite call.
     */
    public FireEffect sprite;
    /**
     * True from triggerSpawn until renderSprite sees the effect's animation end, so a second
     * engagement cannot restart the effect.
     */
    public boolean spawned;

    public Enemy(AnimData animData, Viewport viewport, Player2 playerRef) {
        animations = animData;
        screen = viewport;
        player = playerRef;
    }

    /**
     * A request for the animation already playing returns early, so repeated calls neither restart
     * it nor clear animDone.
     */
    private void setAnimation(int id) {
        if (id == animId) {
            return;
        }
        animDone = false;
        animId = id;
        frameIndex = 0;
        frameTick = 0;
        frameId = animations.getFrameId(animId, frameIndex);
    }

    /**
     * Draws before advancing, so the frame shown is the one chosen on the previous call; the
     * animation advances even while off screen.
     */
    public final void render(Graphics g, Image tileImg) {
        if (isOnScreen()) {
            drawFrame(g, tileImg);
        }
        advanceFrame();
    }

    /**
     * Treats the screen as 240 by 320 pixels. The sprite counts as visible if any part of its
     * frame box overlaps that area.
     */
    private boolean isOnScreen() {
        int[] bounds = getFrameBounds();
        return screenX + bounds[0] <= 240 && screenX + bounds[2] >= 0 && screenY + bounds[1] <= 320 && screenY + bounds[3] >= 0;
    }

    private void drawFrame(Graphics g, Image tileImg) {
        try {
            animations.drawFrame(g, tileImg, screenX, screenY, facingRight, flipped, frameId);
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * frameData holds two entries per frame, and the second entry of frame frameIndex is how many
     * calls that frame lasts; with 3, the frame changes on the third call. After the last frame it
     * wraps to 0 and sets animDone.
     */
    private void advanceFrame() {
        frameTick++;
        if (frameTick < animations.frameData[animId][(frameIndex << 1) + 1]) {
            return;
        }
        frameIndex++;
        if (frameIndex > animations.frameCounts[animId] - 1) {
            frameIndex = 0;
            animDone = true;
        }
        frameId = animations.getFrameId(animId, frameIndex);
        frameTick = 0;
    }

    /**
     * Overlap test between the player's box and the enemy's current frame box at its present
     * patrol position.
     */
    private boolean hitsPlayerFront() {
        int[] pb = player.getBounds();
        frameBounds = animations.getFrameBounds(frameId);
        return player.posX + pb[2] >= originX + frameBounds[0] + patrolOffset
                && player.posX + pb[0] <= originX + frameBounds[2] + patrolOffset
                && player.posY + pb[3] >= originY + frameBounds[1]
                && player.posY + pb[1] <= originY + frameBounds[3];
    }

    /**
     * Unlike hitsPlayerFront, the box ignores patrolOffset and stretches maxOffset to the right,
     * so it covers the whole patrol span. Each overlapping call bumps engageTimer, which update
     * counts toward an engagement.
     */
    private boolean hitsPlayerSide() {
        int[] pb = player.getBounds();
        frameBounds = animations.getFrameBounds(frameId);
        if (player.posX + pb[2] >= originX + frameBounds[0]
                && player.posX + pb[0] <= originX + frameBounds[2] + maxOffset
                && player.posY + pb[3] >= originY + frameBounds[1]
                && player.posY + pb[1] <= originY + frameBounds[3]) {
            engageTimer++;
            if (engageTimer >= engageThreshold) {
                engageTimer = engageThreshold;
            }
            return true;
        }
        return false;
    }

    public final void updatePosition() {
        screenX = originX + screen.getOffsetX() + patrolOffset;
        screenY = originY + screen.getOffsetY();
    }

    public final void update() {
        // Engagement needs engageTimer to have reached engageThreshold on earlier calls (20
        // consecutive side contacts with the default) and the player inside detectRange. The timer
        // is reset, so the next attack needs another full run of contacts.
        if (isPlayerNear() && engageTimer >= engageThreshold) {
            engageTimer = 0;
            facingRight = screenX <= player.screenX;
            setAnimation(1);
            state = 1;
            if (!spawned) {
                triggerSpawn();
            }
        }

        // hitsPlayerSide runs before the invincible check, so while the player is invincible its
        // increment is undone by the reset below.
        if (!hitsPlayerSide() || player.invincible) {
            // Patrol back and forth between 0 and maxOffset
            engageTimer = 0;
            if (facingRight) {
                patrolOffset++;
                // With maxOffset 10, an offset of 9 moving right becomes 10 and turns; from 1
                // moving left it reaches 0 and turns. An offset left outside the range by a chase
                // also turns on its first patrol step.
                if (patrolOffset >= maxOffset) {
                    facingRight = !facingRight;
                }
            } else {
                patrolOffset--;
                if (patrolOffset <= 0) {
                    facingRight = !facingRight;
                }
            }
        } else {
            // Touching the front box knocks the player back. The player's animId goes into the
            // static state, which updateHurt reads to choose airborne or ground knockback, and the
            // player is made invincible and takes a fixed 10.
            if (hitsPlayerFront()) {
                Player2.state = player.animId;
                player.invincible = true;
                // True when the enemy is at or left of the player. knockBack pushes opposite to
                // facingLeft, so the player is driven away from the enemy.
                player.facingLeft = screenX <= player.screenX;
                player.jumpVelocity = 8;
                player.setState(4);
                player.takeDamage(10);
            }
            // Steps patrolOffset one pixel per call toward the player's x. The second test uses
            // the updated offset, so the enemy stops once aligned.
            if (player.posX < originX + patrolOffset) {
                patrolOffset--;
                facingRight = false;
            }
            if (player.posX > originX + patrolOffset) {
                patrolOffset++;
                facingRight = true;
            }
        }

        screenX = originX + patrolOffset + screen.getOffsetX();
        screenY = originY + screen.getOffsetY();
    }

    /**
     * The effect is anchored at the player's world position at the moment of engagement.
     */
    private void triggerSpawn() {
        spawned = true;
        sprite.setAnimation(0);
        sprite.offsetX = player.posX;
        sprite.offsetY = player.posY;
    }

    /**
     * The enemy's current frame box, widened horizontally by detectRange on both sides.
     */
    private boolean isPlayerNear() {
        int[] pb = player.getBounds();
        frameBounds = animations.getFrameBounds(frameId);
        return player.posY + pb[3] >= originY + frameBounds[1]
                && player.posY + pb[1] <= originY + frameBounds[3]
                && player.posX + pb[2] >= originX + patrolOffset - detectRange + frameBounds[0]
                && player.posX + pb[0] <= originX + patrolOffset + detectRange + frameBounds[2];
    }

    /**
     * The attack box can hit the player only while not invincible and uses damage rather than the
     * fixed 10 of a contact. Once the attack animation has finished, the enemy returns to
     * animation 0 and state 0.
     */
    public final void checkAttack() {
        if (isInAttackRange() && !player.invincible) {
            Player2.state = player.animId;
            player.invincible = true;
            player.facingLeft = screenX <= player.screenX;
            player.jumpVelocity = 8;
            player.setState(4);
            player.takeDamage(damage);
        }
        if (animDone) {
            setAnimation(0);
            state = 0;
        }
    }

    private boolean isInAttackRange() {
        int[] pb = player.getBounds();
        if (!facingRight) {
            frameBounds = animations.getHitBox(frameId);
        } else {
            // Mirror the attack box horizontally when facing right
            frameBounds = animations.getHitBox(frameId);
            // Mirrors the box about the enemy's x: left becomes -right and right becomes -left, so
            // [5, 20] becomes [-20, -5]. The array returned by getHitBox is changed in place.
            int flipOffset = -2 * frameBounds[0] - (frameBounds[2] - frameBounds[0]);
            frameBounds[0] += flipOffset;
            frameBounds[2] += flipOffset;
        }
        return player.posY + pb[3] >= originY + frameBounds[1]
                && player.posY + pb[1] <= originY + frameBounds[3]
                && player.posX + pb[2] >= originX + patrolOffset + frameBounds[0]
                && player.posX + pb[0] <= originX + patrolOffset + frameBounds[2];
    }

    public final void renderAndAdvance(Graphics g, Image tileImg) {
        if (isOnScreen()) {
            drawFrame(g, tileImg);
        }
        advanceFrameLooping();
    }

    /**
     * Holds on the last frame instead of wrapping. animDone is set when the last frame is reached,
     * not after it has played: with 4 frames it is set as frameIndex becomes 3, and the index
     * stays there.
     */
    private void advanceFrameLooping() {
        frameTick++;
        if (frameTick < animations.frameData[animId][(frameIndex << 1) + 1]) {
            return;
        }
        frameIndex++;
        if (frameIndex >= animations.frameCounts[animId] - 1) {
            frameIndex = animations.frameCounts[animId] - 1;
            animDone = true;
        }
        frameId = animations.getFrameId(animId, frameIndex);
        frameTick = 0;
    }

    public final int[] getFrameBounds() {
        return animations.getFrameBounds(frameId);
    }

    public final int getCenterY() {
        // Adds half of the cached box's top offset to screenY.
        return screenY + frameBounds[1] / 2;
    }

    public final boolean tryCollect() {
        int[] pb = player.getBounds();
        // The pickup window reaches from 13 above the origin down to the origin, and 6 either side
        // of the patrol position.
        if (player.posY + pb[3] >= originY - 13
                && player.posY + pb[1] <= originY
                && player.posX + pb[2] >= originX + patrolOffset - 6
                && player.posX + pb[0] <= originX + patrolOffset + 6) {
            // The amount comes from ImageLoader.randomRange with bounds 100 and 500, and addMoney
            // caps the total at 999999.
            player.addMoney(ImageLoader.randomRange(100, 500));
            return true;
        }
        return false;
    }

    /**
     * Updates and draws the effect on each call. Clearing spawned when its animation ends lets the
     * next engagement place it again.
     */
    public final void renderSprite(Graphics g, Image img) {
        sprite.update();
        sprite.render(g, img);
        if (sprite.animDone) {
            spawned = false;
        }
    }
}
