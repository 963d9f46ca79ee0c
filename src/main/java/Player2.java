/*
 * Runs the player: stats and levelling, counters, movement with viewport scrolling, the jump and
 * hurt state machines, and the current animation. Movement works on the screen position, either
 * moving the sprite or scrolling the Viewport so the player stays near the middle; updateCamera
 * then derives the world position posX/posY from it. setState maps an action number to an
 * animation through setAnimState, and the finish methods move to the next action once
 * advanceAnimation sets frameEnded. The static state is shared with Enemy, which writes it before
 * a knockback, and the combo flags live in BattleStage. On a guard-key mismatch a method returns
 * early; the probes return false and getBounds returns null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player2 {

    private AnimData animations;
    private Viewport screen;
    public int hpPotions;
    public int mpPotions;
    public int health = 15;
    public int magic = 16;
    public int orbs = 0;
    public int level = 1;
    public int maxHealth = 15;
    public int maxMagic = 16;
    public int attack = 5;
    public int defence = 5;
    public int baseAttack = 5;
    public int baseDefence = 5;
    public int experience = 0;
    /**
     * Experience needed for the next level is (level+1) cubed. At level 1 that is 8.
     */
    public int nextLevelExp = (level + 1) * (level + 1) * (level + 1);
    public int money = 100000;
    public int[][] bag = {new int[2], new int[2], new int[2], new int[2], new int[2], new int[2]};
    /**
     * Last action number passed to setState, including values that map to a different animation or
     * to none.
     */
    public int lastAction = 0;
    public int posX;
    public int posY;
    public int screenX;
    public int screenY;
    public int animId;
    public int frameIndex;
    public byte frameTick;
    public int frameId;
    /**
     * Set by advanceAnimation when the animation wraps past its last frame. The finish methods and
     * updateAirAttack read it to end an action, and setAnimState clears it.
     */
    public boolean frameEnded;
    public boolean invincible = false;
    /**
     * Counts updateCamera calls while invincible.
     */
    public int invincibleTimer;
    public boolean jumpingSideways = false;
    /**
     * state and airJumps are static, so they are shared by every Player2 instance.
     */
    public static int state;
    public int runSpeed = 5;
    public int jumpVelocity = 14;
    public static int knockbackSpeed = 8;
    /**
     * Phase of the airborne knockback in updateJumpState: 2 rising, 1 falling, 0 waiting for the
     * hurt animation to end, after which it goes back to 2.
     */
    private int subState = 2;
    public int gravity = 3;
    public int levelUpTimer = 0;
    public int airJumpTimer = 0;
    public boolean facingLeft;
    public boolean flipped;
    public TileMap collisionMap;
    /**
     * Scratch box written by the wall and ceiling probes; its values are shifted into world
     * coordinates in place.
     */
    public int[] bounds;
    public boolean attackActive = false;
    public boolean airJumpEnabled = false;
    public static byte airJumps = 1;
    public boolean dead;
    public int spellTick;
    public boolean secondSpellActive;
    public boolean firstSpellActive;
    public boolean specialAttackActive;
    public byte tick;
    // Each method runs only while its key matches the entry in GuardTable.keys
    public static int guardKey14 = 8101;
    public static int guardKey15 = 59885;
    public static int guardKey16 = 45511;
    public static int guardKey17 = 22039;

    public final void setScreenPosition(int pX, int pY) {
        if (guardKey15 != GuardTable.keys[15]) {
            return;
        }
        // Places the sprite at world position plus the given offsets, the inverse of the
        // subtraction in updateCamera.
        screenX = posX + pX;
        screenY = posY + pY;
    }

    public Player2(AnimData animData, Viewport screen, TileMap map) {
        animations = animData;
        this.screen = screen;
        collisionMap = map;
        posY = 0;
        posX = 0;
        animId = 0;
    }

    public final void runRight(int speed) {
        if (guardKey17 != GuardTable.keys[17]) {
            return;
        }
        facingLeft = false;
        flipped = false;
        if (hasWallRight()) {
            return;
        }
        // Three cases. At the level's right edge only the sprite moves, held to 235. Left of the
        // middle the sprite moves until it reaches the middle, and the rest scrolls the view.
        // Otherwise the view scrolls by the full speed. With a width of 240, screenX 118 and speed
        // 5: 123 passes 120, the view scrolls 5 - 3 = 2, and screenX is set to 120.
        if (screen.atRightEdge()) {
            screenX += speed;
            if (screenX >= 240) {
                screenX = 235;
            }
        } else if (screenX < screen.getWidth() / 2) {
            screenX += speed;
            if (screenX > screen.getWidth() / 2) {
                screen.scrollRight(speed - (screenX - screen.getWidth() / 2));
                screenX = screen.getWidth() / 2;
            }
        } else {
            screen.scrollRight(speed);
            if (speed != 0) {
                int parallaxSpeed;
                // Background layers follow the scroll at the same speed. At or above
                // BattleStage.backdropStep, each layer uses its own fixed step instead.
                if (speed < BattleStage.backdropStep) {
                    parallaxSpeed = speed;
                    BattleStage.scrollBackdrop(-speed);
                    BattleStage.scrollForeground(-speed);
                } else {
                    BattleStage.scrollBackdrop(-BattleStage.backdropStep);
                    parallaxSpeed = BattleStage.cloudStep;
                    BattleStage.scrollForeground(-BattleStage.foregroundStep);
                }
                BattleStage.scrollClouds(-parallaxSpeed);
            }
        }
    }

    /**
     * Probes a vertical line on the frame's right edge, from its top to 5 pixels above its bottom.
     * Only the right, top and bottom of bounds are shifted to world coordinates.
     */
    private boolean hasWallRight() {
        if (guardKey15 != GuardTable.keys[15]) {
            return false;
        }
        bounds = animations.getFrameBounds(frameId);
        bounds[2] += posX;
        bounds[1] += posY;
        bounds[3] += posY;
        if (collisionMap.hitsTile(TileMap.rightWall,
                bounds[2], bounds[1],
                bounds[2], bounds[3] - 5)) {
            return true;
        }
        return false;
    }

    /**
     * The probe line sits at left + posX + 10 - 16, 6 pixels left of the frame's left edge: with
     * left -8 and posX 100 it is at x 86.
     */
    private boolean hasWallLeft() {
        if (guardKey16 != GuardTable.keys[16]) {
            return false;
        }
        bounds = animations.getFrameBounds(frameId);
        bounds[0] += posX + 10;
        bounds[1] += posY;
        bounds[3] += posY;
        if (collisionMap.hitsTile(TileMap.leftWall,
                bounds[0] - 16, bounds[1],
                bounds[0] - 16, bounds[3] - 5)) {
            return true;
        }
        return false;
    }

    /**
     * Mirror of runRight: held to 5 at the left edge, and the background layers scroll by positive
     * amounts.
     */
    public final void runLeft(int speed) {
        if (guardKey14 != GuardTable.keys[14]) {
            return;
        }
        facingLeft = true;
        flipped = false;
        if (hasWallLeft()) {
            return;
        }
        if (screen.atLeftEdge()) {
            screenX -= speed;
            if (screenX <= 0) {
                screenX = 5;
            }
        } else if (screenX > screen.getWidth() / 2) {
            screenX -= speed;
            if (screenX < screen.getWidth() / 2) {
                screen.scrollLeft(speed - (screen.getWidth() / 2 - screenX));
                screenX = screen.getWidth() / 2;
            }
        } else {
            screen.scrollLeft(speed);
            if (speed != 0) {
                int parallaxSpeed;
                if (speed < BattleStage.backdropStep) {
                    parallaxSpeed = speed;
                    BattleStage.scrollBackdrop(speed);
                    BattleStage.scrollForeground(speed);
                } else {
                    BattleStage.scrollBackdrop(BattleStage.backdropStep);
                    parallaxSpeed = BattleStage.cloudStep;
                    BattleStage.scrollForeground(BattleStage.foregroundStep);
                }
                BattleStage.scrollClouds(parallaxSpeed);
            }
        }
    }

    /**
     * Checks for floor from the feet down to 5 pixels below. Without floor the player switches to
     * action 8, the falling phase that updateAirAttack drives.
     */
    public final void fallIfUnsupported() {
        if (guardKey15 != GuardTable.keys[15]) {
            return;
        }
        if (collisionMap.hitsTile(TileMap.floor, posX, posY, posX, posY + 5)) {
            return;
        }
        setState(8);
    }

    /**
     * Otherwise the new animation starts at frame 0 with frameEnded cleared.
     */
    private void setAnimState(int newState) {
        if (guardKey15 != GuardTable.keys[15]) {
            return;
        }
        if (newState == animId) {
            return;
        }
        switch (newState) {
            case 1:
            case 3:
                // Entering animation 1 or 3 raises attackActive unless dead is set.
                if (!dead) {
                    attackActive = true;
                }
                break;
        }
        frameEnded = false;
        animId = newState;
        frameIndex = 0;
        frameTick = 0;
        frameId = animations.getFrameId(animId, frameIndex);
    }

    /**
     * Draws before advancing, so the frame shown is the one chosen on the previous call.
     */
    public final void render(Graphics g, Image tileImg) {
        if (guardKey15 != GuardTable.keys[15]) {
            return;
        }
        drawSprite(g, tileImg);
        advanceAnimation();
    }

    private void drawSprite(Graphics g, Image tileImg) {
        if (guardKey17 != GuardTable.keys[17]) {
            return;
        }
        try {
            animations.drawFrame(g, tileImg, screenX, screenY, facingLeft, flipped, frameId);
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Uses the same timing rule as Enemy: the second entry of each frame's pair in frameData is
     * its length in calls.
     */
    private void advanceAnimation() {
        if (guardKey14 != GuardTable.keys[14]) {
            return;
        }
        frameTick++;
        if (frameTick < animations.frameData[animId][(frameIndex << 1) + 1]) {
            return;
        }
        frameIndex++;
        if (frameIndex > animations.frameCounts[animId] - 1) {
            frameIndex = 0;
            frameEnded = true;
        }
        frameId = animations.getFrameId(animId, frameIndex);
        frameTick = 0;
    }

    public final void updateCamera() {
        if (guardKey14 != GuardTable.keys[14]) {
            return;
        }
        // This is posX = screenX - offsetX, so screenX 120 with an offset of -300 gives posX 420;
        // screenX is then rebuilt unchanged. The timer check post-increments, so invincible clears
        // on the 22nd call and the counter restarts at 0.
        posX += screenX - screen.getOffsetX() - posX;
        posY += screenY - screen.getOffsetY() - posY;
        screenX = posX + screen.getOffsetX();
        screenY = posY + screen.getOffsetY();
        if (invincible) {
            if (invincibleTimer++ > 20) {
                invincible = false;
                invincibleTimer = 0;
            }
        }
    }

    public final void finishJumpStart() {
        if (guardKey16 != GuardTable.keys[16]) {
            return;
        }
        // Once the jump-start animation ends, the player moves to action 6, the rising phase of
        // updateAirAttack.
        if (frameEnded) {
            setState(6);
        }
    }

    public final void rise() {
        if (guardKey17 != GuardTable.keys[17]) {
            return;
        }
        getBounds();
        // Gravity is subtracted before moving, so from 14 with gravity 3 the steps are 11, 8, 5,
        // 2, -1, and a negative value moves the player down. Vertical scrolling follows runRight's
        // three cases, using the top edge and half the view height.
        jumpVelocity -= gravity;
        if (screen.atTopEdge()) {
            screenY -= jumpVelocity;
        } else if (screenY > screen.getHeight() / 2) {
            screenY -= jumpVelocity;
            if (screenY < screen.getHeight() / 2) {
                screen.scrollUp(jumpVelocity - (screen.getHeight() / 2 - screenY));
                screenY = screen.getHeight() / 2;
            }
        } else {
            screen.scrollUp(jumpVelocity);
        }
    }

    public final void fall() {
        if (guardKey15 != GuardTable.keys[15]) {
            return;
        }
        // Fall speed is capped at 21 per call; the scrolling mirrors rise and uses the bottom
        // edge.
        if (jumpVelocity >= 21) {
            jumpVelocity = 21;
        }
        if (screen.atBottomEdge()) {
            screenY += jumpVelocity;
        } else if (screenY < screen.getHeight() / 2) {
            screenY += jumpVelocity;
            if (screenY > screen.getHeight() / 2) {
                screen.scrollDown(jumpVelocity - (screenY - screen.getHeight() / 2));
                screenY = screen.getHeight() / 2;
            }
        } else {
            screen.scrollDown(jumpVelocity);
        }
    }

    public final void finishLanding() {
        if (guardKey16 != GuardTable.keys[16]) {
            return;
        }
        if (frameEnded) {
            // Landing refills the static airJumps to 1.
            airJumps = 1;
            setState(0);
        }
    }

    public final void finishFirstAttack() {
        if (guardKey14 != GuardTable.keys[14]) {
            return;
        }
        if (frameEnded) {
            // The first attack goes on to the second (state 11) when comboQueued is set, else to
            // idle.
            setState(BattleStage.comboQueued ? 11 : 0);
            BattleStage.comboQueued = false;
            BattleStage.attackPresses = 0;
        }
    }

    public final void updateAirAttack() {
        if (guardKey14 != GuardTable.keys[14]) {
            return;
        }
        // Jump phases on the static state. 6 rises until speed is within -2..2, or until a ceiling
        // 16 pixels above the frame top is hit. 7 hangs for three calls. 8 falls until floor lies
        // within the next step. The animation switches to the new phase when the current one ends
        // or on landing.
        switch (state) {
            case 6:
                rise();
                if (jumpVelocity < 2 && jumpVelocity > -2) {
                    state = 7;
                }
                bounds = animations.getFrameBounds(frameId);
                bounds[1] += posY;
                if (collisionMap.hitsTile(TileMap.ceiling,
                        posX, bounds[1] - 16,
                        posX, bounds[1] - 16)) {
                    jumpVelocity = 0;
                    state = 8;
                }
                break;
            case 7:
                if (tick++ > 1) {
                    tick = 0;
                    state = 8;
                }
                break;
            case 8:
                jumpVelocity += gravity;
                if (collisionMap.hitsTile(TileMap.floor,
                        posX, posY,
                        posX, posY + jumpVelocity)) {
                    state = 0;
                    // Landing snaps the sprite by the map's ground offset instead of moving the
                    // full jumpVelocity.
                    screenY += collisionMap.groundOffset(posX, posY);
                } else {
                    fall();
                }
                break;
        }
        if (frameEnded || state == 0) {
            jumpingSideways = false;
            setState(state);
        }
    }

    public final int[] getBounds() {
        if (guardKey14 != GuardTable.keys[14]) {
            return null;
        }
        return animations.getFrameBounds(frameId);
    }

    public final void updateHurt() {
        if (guardKey15 != GuardTable.keys[15]) {
            return;
        }
        // state holds the animation the player had when hit, because Enemy stores it before
        // setState(4). So 6, 7 and 8 mean an airborne hit, handled by updateJumpState. Any other
        // value drifts on the ground and switches to falling if no floor is found within 5 pixels.
        switch (state) {
            case 6:
            case 7:
            case 8:
                knockBack();
                updateJumpState();
                break;
            default:
                knockBack();
                if (!collisionMap.hitsTile(TileMap.floor, posX, posY, posX, posY + 5)) {
                    state = 8;
                }
                System.out.println(1);
                // When the hurt animation ends, the drift speed is refilled to 8 and the player
                // goes idle, or to action 10 at zero health.
                if (frameEnded) {
                    knockbackSpeed = 8;
                    setState(0);
                    if (health <= 0) {
                        setState(10);
                    }
                    System.out.println(2);
                }
                break;
        }
    }

    private void knockBack() {
        if (guardKey17 != GuardTable.keys[17]) {
            return;
        }
        // knockbackSpeed counts down to 0 and is refilled to 8 when an action ends. It drives a
        // decaying horizontal drift.
        if (knockbackSpeed-- <= 0) {
            knockbackSpeed = 0;
        }
        // The post-decrement makes a drift from 8 run 7, 6, ... 0, and it then stays at 0. The
        // push goes opposite to facingLeft, so a player facing left is moved right.
        if (facingLeft) {
            runRight(knockbackSpeed);
            // runRight and runLeft overwrite facingLeft, so it is restored afterwards.
            facingLeft = true;
        } else {
            runLeft(knockbackSpeed);
            facingLeft = false;
        }
    }

    private void updateJumpState() {
        if (guardKey14 != GuardTable.keys[14]) {
            return;
        }
        // Phase 2 rises like rise. Phase 1 falls like the falling phase of updateAirAttack, but
        // without the cap of 21. Phase 0 waits for the hurt animation. When the view is scrolling,
        // landing scrolls by the ground offset rather than moving the sprite.
        switch (subState) {
            case 0:
                if (frameEnded) {
                    knockbackSpeed = 8;
                    setState(0);
                    if (health <= 0) {
                        setState(10);
                    }
                    subState = 2;
                    return;
                }
                return;
            case 1:
                jumpVelocity += gravity;
                if (screen.atBottomEdge()) {
                    if (collisionMap.hitsTile(TileMap.floor,
                            posX, posY,
                            posX, posY + jumpVelocity)) {
                        subState = 0;
                        screenY += collisionMap.groundOffset(posX, posY);
                        return;
                    }
                    screenY += jumpVelocity;
                    return;
                }
                if (screenY < screen.getHeight() / 2) {
                    if (collisionMap.hitsTile(TileMap.floor,
                            posX, posY,
                            posX, posY + jumpVelocity)) {
                        subState = 0;
                        screenY += collisionMap.groundOffset(posX, posY);
                        return;
                    }
                    screenY += jumpVelocity;
                    if (screenY > screen.getHeight() / 2) {
                        screen.scrollDown(jumpVelocity - (screenY - screen.getHeight() / 2));
                        screenY = screen.getHeight() / 2;
                        return;
                    }
                    return;
                }
                if (collisionMap.hitsTile(TileMap.floor,
                        posX, posY,
                        posX, posY + jumpVelocity)) {
                    subState = 0;
                    screen.scrollDown(collisionMap.groundOffset(posX, posY));
                    return;
                } else {
                    screen.scrollDown(jumpVelocity);
                    return;
                }
            case 2:
                jumpVelocity -= gravity;
                if (screen.atTopEdge()) {
                    screenY -= jumpVelocity;
                } else if (screenY > screen.getHeight() / 2) {
                    screenY -= jumpVelocity;
                    if (screenY < screen.getHeight() / 2) {
                        screen.scrollUp(jumpVelocity - (screen.getHeight() / 2 - screenY));
                        screenY = screen.getHeight() / 2;
                    }
                } else {
                    screen.scrollUp(jumpVelocity);
                }
                if (jumpVelocity < 2 && jumpVelocity > -2) {
                    subState = 1;
                }
                bounds = animations.getFrameBounds(frameId);
                bounds[1] += posY;
                if (collisionMap.hitsTile(TileMap.ceiling,
                        posX, bounds[1] - 16,
                        posX, bounds[1] - 16)) {
                    jumpVelocity = 0;
                    subState = 1;
                    return;
                }
                return;
        }
    }

    public final void raiseLevel() {
        if (guardKey17 != GuardTable.keys[17]) {
            return;
        }
        // A loop lets one large experience gain raise several levels. Past level 20 the threshold
        // is parked at 99999 and growth stops.
        while (experience > nextLevelExp) {
            level++;
            if (level > 20) {
                nextLevelExp = 99999;
                return;
            }
            maxHealth += 18;
            maxMagic += 8;
            magic = maxMagic;
            health = maxHealth;
            levelUpTimer = 20;
            nextLevelExp = (level + 1) * (level + 1) * (level + 1);
            // Reaching level 10 shows the air-jump notice for 40 frames and enables air jumps.
            if (level == 10) {
                airJumpTimer = 40;
                airJumpEnabled = true;
            }
        }
    }

    public final void takeDamage(int dmg) {
        if (guardKey14 != GuardTable.keys[14]) {
            return;
        }
        // Damage is reduced by defence, but at least one point is always lost
        int netDamage = defence - dmg;
        if (netDamage >= 0) {
            netDamage = -1;
        }
        health += netDamage;
        if (health <= 0) {
            health = 0;
        }
    }

    public final void addMoney(int amount) {
        if (guardKey16 != GuardTable.keys[16]) {
            return;
        }
        money += amount;
        // The total is capped at 999999.
        if (money >= 999999) {
            money = 999999;
        }
    }

    public final void setState(int newState) {
        if (guardKey16 != GuardTable.keys[16]) {
            return;
        }
        // Actions 0 to 9 and 11 use the animation of the same number, 12 and 14 use animation 10,
        // and 13 uses 11. Any other value only updates lastAction.
        lastAction = newState;
        switch (lastAction) {
            case 0:
                setAnimState(lastAction);
                break;
            case 1:
                setAnimState(lastAction);
                break;
            case 2:
                setAnimState(lastAction);
                break;
            case 3:
                setAnimState(lastAction);
                break;
            case 4:
                setAnimState(lastAction);
                break;
            case 5:
                setAnimState(lastAction);
                break;
            case 6:
                setAnimState(lastAction);
                break;
            case 7:
                setAnimState(lastAction);
                break;
            case 8:
                setAnimState(lastAction);
                break;
            case 9:
                setAnimState(lastAction);
                break;
            case 12:
                setAnimState(10);
                break;
            case 13:
                setAnimState(11);
                break;
            case 14:
                setAnimState(10);
                break;
            case 11:
                setAnimState(11);
                break;
        }
    }

    public final void finishSecondAttack() {
        if (guardKey16 != GuardTable.keys[16]) {
            return;
        }
        if (frameEnded) {
            // The combo flag and press count are cleared either way. A queued combo sends the
            // player to the third attack (state 12) and marks specialAttackActive.
            if (BattleStage.comboQueued) {
                setState(12);
                specialAttackActive = true;
            } else {
                setState(0);
            }
            BattleStage.comboQueued = false;
            BattleStage.attackPresses = 0;
        }
    }

    public final void finishThirdAttack() {
        if (guardKey15 != GuardTable.keys[15]) {
            return;
        }
        // The third attack always returns to idle and clears the combo inputs.
        if (frameEnded) {
            setState(0);
            BattleStage.comboQueued = false;
            BattleStage.attackPresses = 0;
        }
    }
}
