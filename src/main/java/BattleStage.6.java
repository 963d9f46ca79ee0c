import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleStage extends GameCanvas {
    public Image backgroundImage;
    public int viewX;
    public int viewY;
    public int tick = 0;
    public Gate[] gates;
    public boolean loaded;
    public TileMap tileMap;
    public Image[][] tileImages = null;
    public Image hitImage;
    public Image explosionImage;
    public Image frameImage;
    public Player player;
    public AnimData playerAnim;
    public AnimData weaponAnim;
    public Image warpImage;
    public static int attackPresses;
    public static boolean comboQueued;
    public MessageBox messageBox;
    public AnimData effectAnim;
    public Image effectImage;
    public SpellFlash spellFlash;
    public Image spellFlashImage;
    public AnimData spellFlashAnim;
    public Spell spell;
    public Image spellImage;
    public AnimData spellAnim;
    public Enemy[] enemies;
    public Image enemyImage;
    public AnimData enemyAnim;
    public Npc[] npcs;
    public Image npcImage;
    public AnimData npcAnim;
    public Image itemImage;
    public Item[] items;
    public Trap[] traps;
    public Image trapImage;
    public int warpFrame;
    public static int guardKey0 = 709;
    public static int guardKey2 = 65103;
    public static int guardKey3 = 49170;
    public static int guardKey4 = 54613;
    public static int guardKey5 = 13488;
    public static int guardKey6 = 56021;
    public static int guardKey7 = 36483;

    // Draws a number of up to four digits from the 8x10 digit strip.
    private void drawNumber(Graphics graphics, int x, int y, int value) {
        // Each method returns without doing anything unless its guard key matches the GuardTable
        // entry at the same index.
        if (guardKey2 != GuardTable.entries[2]) {
            return;
        }
        int onesX;
        if (value >= 1000) {
            // Each digit is a 10-pixel-tall row in the strip, so the source y is digit * 10; for
            // 1234 the rows used are 10, 20, 30 and 40.
            graphics.drawRegion(digitsImage, 0, value / 1000 * 10, 8, 10, 0, x, y, 20);
            graphics.drawRegion(digitsImage, 0, value % 1000 / 100 * 10, 8, 10, 0, x + 8, y, 20);
            graphics.drawRegion(digitsImage, 0, value % 100 / 10 * 10, 8, 10, 0, x + 16, y, 20);
            onesX = x + 24;
        } else if (value >= 100) {
            graphics.drawRegion(digitsImage, 0, value / 100 * 10, 8, 10, 0, x, y, 20);
            graphics.drawRegion(digitsImage, 0, value % 100 / 10 * 10, 8, 10, 0, x + 8, y, 20);
            onesX = x + 16;
        } else if (value >= 10) {
            graphics.drawRegion(digitsImage, 0, value / 10 * 10, 8, 10, 0, x, y, 20);
            onesX = x + 8;
        } else {
            onesX = x;
        }
        // The ones digit is always drawn, so 0 shows as a single "0"; values above 9999 lose their
        // leading digits because only four slots exist.
        graphics.drawRegion(digitsImage, 0, value % 10 * 10, 8, 10, 0, onesX, y, 20);
    }

    private void drawEnemies(Graphics graphics) {
        if (guardKey2 != GuardTable.entries[2]) {
            return;
        }
        for (int i = 0; i < enemies.length; i++) {
            if (!enemies[i].removed) {
                switch (enemies[i].state) {
                    case 0:
                        enemies[i].update();
                        enemies[i].draw(graphics, enemyImage);
                        // The hit overlay is drawn only for the first two frames after hitFrame is
                        // reset to 0.
                        if (enemies[i].hitFrame < 2) {
                            drawHitFrame(graphics, enemies[i].hitFrame, hitImage, enemies[i].x, enemies[i].y - 20, 33);
                            enemies[i].hitFrame++;
                        }
                        // Damage numbers float upwards until they have risen 15 pixels.
                        for (int k = 0; k < enemies[i].damageRise.length; k++) {
                            if (enemies[i].damageRise[k] < 15) {
                                // The rise grows by 2 each frame before it is compared again, so a
                                // number is drawn at rises 2, 4, ..., 16 and then stops, eight
                                // frames in all.
                                int top = enemies[i].getTop() - (enemies[i].damageRise[k] += 2);
                                int damage;
                                // The number shown is not the damage stored for that hit; it is
                                // the player's current attack, or a flat 10 while either spell is
                                // active.
                                if (!player.firstSpellActive && !player.secondSpellActive) {
                                    damage = player.attack;
                                } else {
                                    damage = 10;
                                }
                                drawNumber(graphics, enemies[i].x, top, damage);
                            }
                        }
                        break;
                    case 1:
                        // Death plays frames 0 to 3; the enemy is flagged removed on frame 3 and
                        // the counter still advances to 4, so nothing is drawn for it afterwards.
                        if (enemies[i].deathFrame < 4) {
                            drawExplosionFrame(graphics, explosionImage, enemies[i].deathFrame, enemies[i].x, enemies[i].y, 33);
                            if (enemies[i].deathFrame == 3) {
                                enemies[i].removed = true;
                            }
                            enemies[i].deathFrame++;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static void drawExplosionFrame(Graphics graphics, Image image, int frame, int x, int y, int anchor) {
        if (guardKey5 != GuardTable.entries[5]) {
            return;
        }
        // Frames wrap modulo 3, so frame 3 reuses the first 55-pixel row of the explosion strip.
        graphics.drawRegion(image, 0, frame % 3 * 55, 64, 55, 0, x, y, anchor);
    }

    private void updatePlayer(Graphics graphics) {
        if (guardKey4 != GuardTable.entries[4]) {
            return;
        }
        player.update();
        // The player state picks the handler; the key checks after it run in every state, so
        // jumping and the herb and potion keys stay live except while a warp is pending.
        switch (player.state) {
            case 0:
                updateStand();
                break;
            case 1:
                updateAttack();
                break;
            case 2:
                updateTurn();
                break;
            case 3:
                updateAirAttack();
                break;
            case 4:
                updateWalk();
                break;
            case 5:
                updateJumpStart();
                break;
            case 6:
                updateJumpRise();
                break;
            case 7:
                updateJumpPeak();
                break;
            case 8:
                updateFall();
                break;
            case 9:
                updateLand();
                break;
            case 10:
                updateWarp(graphics);
                break;
            case 11:
                updateLowAttack();
                break;
            case 12:
                updateCrouch();
                break;
            default:
                break;
        }
        if (isKeyPressed((byte) 0) && player.nextState != 10) {
            setState((byte) 5);
        }
        // Herbs restore 50 health, potions 70 magic, both capped at the maximum.
        if (isKeyPressed((byte) 7) && player.nextState != 10 && player.herbs > 0) {
            player.herbs--;
            player.hp += 50;
            if (player.hp > player.maxHp) {
                player.hp = player.maxHp;
            }
        }
        if (isKeyPressed((byte) 15) && player.nextState != 10 && player.potions > 0) {
            player.potions--;
            player.mp += 70;
            if (player.mp > player.maxMp) {
                player.mp = player.maxMp;
            }
        }
    }

    private void updateCrouch() {
        if (guardKey6 != GuardTable.entries[6]) {
            return;
        }
        player.animateCrouch();
        // Spell casting costs 8 magic; slot value 1 starts spell 0 and value 2 starts spell 1, and
        // each spell cannot be recast while its own active flag is set. This block is repeated in
        // most state handlers below and must be kept the same in all of them.
        if (isKeyPressed((byte) 9)) {
            if (slotLayout[0][0] == 1 && !player.firstSpellActive && player.mp >= 8) {
                player.firstSpellActive = true;
                player.mp -= 8;
                // The flash and the spell start 40 pixels right of the scrolled view origin, at y
                // 192.
                spellFlash.x = -Camera.getScrollX() + 40;
                spellFlash.y = 192;
                spellFlash.start(0);
                spell.x = -Camera.getScrollX() + 40;
                spell.y = 192;
                spell.start(0);
            } else if (slotLayout[0][0] == 2 && !player.secondSpellActive && player.mp >= 8) {
                player.mp -= 8;
                player.secondSpellActive = true;
                spellFlash.x = -Camera.getScrollX() + 40;
                spellFlash.y = 192;
                spellFlash.start(0);
                spell.x = -Camera.getScrollX() + 40;
                spell.y = 192;
                spell.start(1);
            }
        }
    }

    private void updateLowAttack() {
        if (guardKey3 != GuardTable.entries[3]) {
            return;
        }
        player.animateLowAttack();
        if (isKeyPressed((byte) 9)) {
            if (slotLayout[0][0] == 1 && !player.firstSpellActive && player.mp >= 8) {
                player.firstSpellActive = true;
                player.mp -= 8;
                spellFlash.x = -Camera.getScrollX() + 40;
                spellFlash.y = 192;
                spellFlash.start(0);
                spell.x = -Camera.getScrollX() + 40;
                spell.y = 192;
                spell.start(0);
            } else if (slotLayout[0][0] == 2 && !player.secondSpellActive && player.mp >= 8) {
                player.mp -= 8;
                player.secondSpellActive = true;
                spellFlash.x = -Camera.getScrollX() + 40;
                spellFlash.y = 192;
                spellFlash.start(0);
                spell.x = -Camera.getScrollX() + 40;
                spell.y = 192;
                spell.start(1);
            }
        }
        if (isKeyPressed((byte) 5) || isKeyPressed((byte) 14)) {
            // Any attack press during the attack queues the next combo step, since the counter is
            // at least 1 right after the increment.
            attackPresses++;
            if (attackPresses >= 1) {
                comboQueued = true;
            }
        }
    }

    private void updateWarp(Graphics graphics) {
        if (guardKey2 != GuardTable.entries[2]) {
            return;
        }
        player.warping = true;
        graphics.drawRegion(warpImage, 0, warpFrame % 4 * 71, 74, 71, 0, player.drawX, player.drawY, 33);
        // warpFrame only advances on one frame in four (frameCount % 4 == 3), and the state change
        // happens after the fourth of those advances, when the post-increment test first sees 3.
        if (GameLoop.frameCount % 4 > 2 && warpFrame++ >= 3) {
            warpFrame = 0;
            setState((byte) 19);
            resetKeys();
        }
    }

    private void updateWalk() {
        if (guardKey5 != GuardTable.entries[5]) {
            return;
        }
        player.animateWalk();
        // A gate is taken only at the scroll edge the player is facing and moving toward; checking
        // both edges inside the loop lets any gate match either side.
        for (int i = 0; i < gates.length; i++) {
            if (Camera.atRightEdge() && !player.facingLeft && gates[i].touchedFacingRight(player)) {
                targetStage = gates[i].targetStage;
                targetArea = gates[i].targetArea;
                targetEntry = gates[i].targetEntry;
                // Stage 6 area 2 is refused (state 20) below level 9 unless slots [3][0], [3][1],
                // [4][0], [4][1] hold 5, 6, 6, 6 exactly.
                if (targetStage == 6 && targetArea == 2 && player.level < 9
                        && (slotLayout[3][0] != 5 || slotLayout[3][1] != 6 || slotLayout[4][0] != 6 || slotLayout[4][1] != 6)) {
                    setState((byte) 20);
                } else if (GameCanvas.currentStage != targetStage) {
                    setState((byte) 10);
                } else {
                    setState((byte) 7);
                }
            }
            if (Camera.atLeftEdge() && player.facingLeft && gates[i].touchedFacingLeft(player)) {
                targetStage = gates[i].targetStage;
                targetArea = gates[i].targetArea;
                targetEntry = gates[i].targetEntry;
                if (targetStage == 6 && targetArea == 2 && player.level < 9
                        && (slotLayout[3][0] != 5 || slotLayout[3][1] != 6 || slotLayout[4][0] != 6 || slotLayout[4][1] != 6)) {
                    setState((byte) 20);
                } else if (GameCanvas.currentStage != targetStage) {
                    setState((byte) 10);
                } else {
                    setState((byte) 7);
                }
            }
        }
    }

    private void updateAirAttack() {
        if (guardKey5 != GuardTable.entries[5]) {
            return;
        }
        // During a sideways jump the player keeps moving every frame in the facing direction, and
        // held keys only turn him; otherwise movement happens only while a direction key is held.
        if (player.jumpingSideways) {
            if (isKeyHeld((byte) 1) || isKeyHeld((byte) 10)) {
                player.facingLeft = true;
            } else if (isKeyHeld((byte) 3) || isKeyHeld((byte) 12)) {
                player.facingLeft = false;
            }
            if (player.facingLeft) {
                player.moveLeft(player.speed);
            } else {
                player.moveRight(player.speed);
            }
        } else if (isKeyHeld((byte) 10) || isKeyHeld((byte) 4)) {
            player.moveLeft(player.speed);
        } else if (isKeyHeld((byte) 12) || isKeyHeld((byte) 6)) {
            player.moveRight(player.speed);
        }
        if (isKeyPressed((byte) 9)) {
            if (slotLayout[0][0] == 1 && !player.firstSpellActive && player.mp >= 8) {
                player.firstSpellActive = true;
                player.mp -= 8;
                spellFlash.x = -Camera.getScrollX() + 40;
                spellFlash.y = 192;
                spellFlash.start(0);
                spell.x = -Camera.getScrollX() + 40;
                spell.y = 192;
                spell.start(0);
            } else if (slotLayout[0][0] == 2 && !player.secondSpellActive && player.mp >= 8) {
                player.mp -= 8;
                player.secondSpellActive = true;
                spellFlash.x = -Camera.getScrollX() + 40;
                spellFlash.y = 192;
                spellFlash.start(0);
                spell.x = -Camera.getScrollX() + 40;
                spell.y = 192;
                spell.start(1);
            }
        }
        player.animateAirAttack();
    }

    private void updateAttack() {
        if (guardKey0 != GuardTable.entries[0]) {
            return;
        }
        player.animateAttack();
        if (isKeyPressed((byte) 9)) {
            if (slotLayout[0][0] == 1 && !player.firstSpellActive && player.mp >= 8) {
                player.firstSpellActive = true;
                player.mp -= 8;
                spellFlash.x = -Camera.getScrollX() + 40;
                spellFlash.y = 192;
                spellFlash.start(0);
                spell.x = -Camera.getScrollX() + 40;
                spell.y = 192;
                spell.start(0);
            } else if (slotLayout[0][0] == 2 && !player.secondSpellActive && player.mp >= 8) {
                player.mp -= 8;
                player.secondSpellActive = true;
                spellFlash.x = -Camera.getScrollX() + 40;
                spellFlash.y = 192;
                spellFlash.start(0);
                spell.x = -Camera.getScrollX() + 40;
                spell.y = 192;
                spell.start(1);
            }
        }
        if (isKeyPressed((byte) 5) || isKeyPressed((byte) 14)) {
            attackPresses++;
            if (attackPresses >= 1) {
                comboQueued = true;
            }
        }
    }

    private void updateLand() {
        if (guardKey7 != GuardTable.entries[7]) {
            return;
        }
        if (isKeyPressed((byte) 14) || isKeyPressed((byte) 5)) {
            player.setState(1);
        }
        if (isKeyPressed((byte) 9)) {
            if (slotLayout[0][0] == 1 && !player.firstSpellActive && player.mp >= 8) {
                player.firstSpellActive = true;
                player.mp -= 8;
                spellFlash.x = -Camera.getScrollX() + 40;
                spellFlash.y = 192;
                spellFlash.start(0);
                spell.x = -Camera.getScrollX() + 40;
                spell.y = 192;
                spell.start(0);
            } else if (slotLayout[0][0] == 2 && !player.secondSpellActive && player.mp >= 8) {
                player.mp -= 8;
                player.secondSpellActive = true;
                spellFlash.x = -Camera.getScrollX() + 40;
                spellFlash.y = 192;
                spellFlash.start(0);
                spell.x = -Camera.getScrollX() + 40;
                spell.y = 192;
                spell.start(1);
            }
        }
        player.jumpingSideways = false;
        player.animateLand();
    }

    private void updateFall() {
        if (guardKey7 != GuardTable.entries[7]) {
            return;
        }
        if (isKeyPressed((byte) 14) || isKeyPressed((byte) 5)) {
            // returnState records the airborne state to go back to once the air attack ends; here
            // it is 8, the fall.
            player.setState(3);
            Player.returnState = 8;
        }
        if (isKeyPressed((byte) 9)) {
            if (slotLayout[0][0] == 1 && !player.firstSpellActive && player.mp >= 8) {
                player.firstSpellActive = true;
                player.mp -= 8;
                spellFlash.x = -Camera.getScrollX() + 40;
                spellFlash.y = 192;
                spellFlash.start(0);
                spell.x = -Camera.getScrollX() + 40;
                spell.y = 192;
                spell.start(0);
            } else if (slotLayout[0][0] == 2 && !player.secondSpellActive && player.mp >= 8) {
                player.mp -= 8;
                player.secondSpellActive = true;
                spellFlash.x = -Camera.getScrollX() + 40;
                spellFlash.y = 192;
                spellFlash.start(0);
                spell.x = -Camera.getScrollX() + 40;
                spell.y = 192;
                spell.start(1);
            }
        }
        // Extra jumps in the air, straight up or towards a side.
        if (player.airJumpEnabled && (isKeyPressed((byte) 11) || isKeyPressed((byte) 2)) && Player.airJumps > 0) {
            Player.airJumps--;
            player.velocityY = 15;
            player.setState(6);
        } else if (player.airJumpEnabled && isKeyPressed((byte) 1) && Player.airJumps > 0) {
            Player.airJumps--;
            player.jumpingSideways = true;
            player.facingLeft = true;
            player.velocityY = 15;
            player.setState(6);
        } else if (player.airJumpEnabled && isKeyPressed((byte) 3) && Player.airJumps > 0) {
            Player.airJumps--;
            player.jumpingSideways = true;
            player.facingLeft = false;
            player.velocityY = 15;
            player.setState(6);
        }
        if (player.jumpingSideways) {
            if (isKeyHeld((byte) 1) || isKeyHeld((byte) 10)) {
                player.facingLeft = true;
            } else if (isKeyHeld((byte) 3) || isKeyHeld((byte) 12)) {
                player.facingLeft = false;
            }
            if (player.facingLeft) {
                player.moveLeft(player.speed);
            } else {
                player.moveRight(player.speed);
            }
        } else if (isKeyHeld((byte) 10) || isKeyHeld((byte) 4)) {
            player.moveLeft(player.speed);
        } else if (isKeyHeld((byte) 12) || isKeyHeld((byte) 6)) {
            player.moveRight(player.speed);
        }
        // Gravity is added before the ground test so the probe covers the distance the player is
        // about to fall this frame.
        player.velocityY += player.gravity;
        // Land once the fall would reach solid ground.
        if (tileMap.hitsTiles(TileMap.groundMask, player.mapX, player.mapY, player.mapX, player.mapY + player.velocityY)) {
            player.setState(9);
            player.drawY += tileMap.groundOffset(player.mapX, player.mapY);
            return;
        }
        player.animateFall();
    }

    private void updateJumpPeak() {
        if (guardKey3 != GuardTable.entries[3]) {
            return;
        }
        if (isKeyPressed((byte) 14) || isKeyPressed((byte) 5)) {
            player.setState(3);
            Player.returnState = 7;
        }
        if (isKeyPressed((byte) 9)) {
            if (slotLayout[0][0] == 1 && !player.firstSpellActive && player.mp >= 8) {
                player.firstSpellActive = true;
                player.mp -= 8;
                spellFlash.x = -Camera.getScrollX() + 40;
                spellFlash.y = 192;
                spellFlash.start(0);
                spell.x = -Camera.getScrollX() + 40;
                spell.y = 192;
                spell.start(0);
            } else if (slotLayout[0][0] == 2 && !player.secondSpellActive && player.mp >= 8) {
                player.mp -= 8;
                player.secondSpellActive = true;
                spellFlash.x = -Camera.getScrollX() + 40;
                spellFlash.y = 192;
                spellFlash.start(0);
                spell.x = -Camera.getScrollX() + 40;
                spell.y = 192;
                spell.start(1);
            }
        }
        if (player.airJumpEnabled && (isKeyPressed((byte) 11) || isKeyPressed((byte) 2)) && Player.airJumps > 0) {
            Player.airJumps--;
            player.velocityY = 15;
            player.setState(6);
        } else if (player.airJumpEnabled && isKeyPressed((byte) 1) && Player.airJumps > 0) {
            Player.airJumps--;
            player.jumpingSideways = true;
            player.facingLeft = true;
            player.velocityY = 15;
            player.setState(6);
        } else if (player.airJumpEnabled && isKeyPressed((byte) 3) && Player.airJumps > 0) {
            Player.airJumps--;
            player.jumpingSideways = true;
            player.facingLeft = false;
            player.velocityY = 15;
            player.setState(6);
        }
        if (player.jumpingSideways) {
            if (isKeyHeld((byte) 1) || isKeyHeld((byte) 10)) {
                player.facingLeft = true;
            } else if (isKeyHeld((byte) 3) || isKeyHeld((byte) 12)) {
                player.facingLeft = false;
            }
            if (player.facingLeft) {
                player.moveLeft(player.speed);
            } else {
                player.moveRight(player.speed);
            }
        } else if (isKeyHeld((byte) 10) || isKeyHeld((byte) 4)) {
            player.moveLeft(player.speed);
        } else if (isKeyHeld((byte) 12) || isKeyHeld((byte) 6)) {
            player.moveRight(player.speed);
        } else if (isKeyHeld((byte) 10) || isKeyHeld((byte) 4)) {
            player.moveLeft(player.speed);
        } else if (isKeyHeld((byte) 12) || isKeyHeld((byte) 6)) {
            player.moveRight(player.speed);
        }
        // The peak lasts until the player reports reachedApex, then the fall begins.
        if (player.reachedApex) {
            player.setState(8);
        }
    }

    private void updateJumpRise() {
        if (guardKey7 != GuardTable.entries[7]) {
            return;
        }
        if (isKeyPressed((byte) 14) || isKeyPressed((byte) 5)) {
            player.setState(3);
            Player.returnState = 6;
        }
        if (isKeyPressed((byte) 9)) {
            if (slotLayout[0][0] == 1 && !player.firstSpellActive && player.mp >= 8) {
                player.firstSpellActive = true;
                player.mp -= 8;
                spellFlash.x = -Camera.getScrollX() + 40;
                spellFlash.y = 192;
                spellFlash.start(0);
                spell.x = -Camera.getScrollX() + 40;
                spell.y = 192;
                spell.start(0);
            } else if (slotLayout[0][0] == 2 && !player.secondSpellActive && player.mp >= 8) {
                player.mp -= 8;
                player.secondSpellActive = true;
                spellFlash.x = -Camera.getScrollX() + 40;
                spellFlash.y = 192;
                spellFlash.start(0);
                spell.x = -Camera.getScrollX() + 40;
                spell.y = 192;
                spell.start(1);
            }
        }
        if (player.airJumpEnabled && (isKeyPressed((byte) 11) || isKeyPressed((byte) 2)) && Player.airJumps > 0) {
            Player.airJumps--;
            player.velocityY = 15;
            player.setState(6);
        } else if (player.airJumpEnabled && isKeyPressed((byte) 1) && Player.airJumps > 0) {
            Player.airJumps--;
            player.jumpingSideways = true;
            player.facingLeft = true;
            player.velocityY = 15;
            player.setState(6);
        } else if (player.airJumpEnabled && isKeyPressed((byte) 3) && Player.airJumps > 0) {
            Player.airJumps--;
            player.jumpingSideways = true;
            player.facingLeft = false;
            player.velocityY = 15;
            player.setState(6);
        }
        if (player.jumpingSideways) {
            if (isKeyHeld((byte) 1) || isKeyHeld((byte) 10)) {
                player.facingLeft = true;
            } else if (isKeyHeld((byte) 3) || isKeyHeld((byte) 12)) {
                player.facingLeft = false;
            }
            if (player.facingLeft) {
                player.moveLeft(player.speed);
            } else {
                player.moveRight(player.speed);
            }
        } else if (isKeyHeld((byte) 10) || isKeyHeld((byte) 4)) {
            player.moveLeft(player.speed);
        } else if (isKeyHeld((byte) 12) || isKeyHeld((byte) 6)) {
            player.moveRight(player.speed);
        }
        player.animateRise();
        // A vertical speed between -1 and 1 counts as the top of the jump and switches to the peak
        // state.
        if (player.velocityY < 2 && player.velocityY > -2) {
            player.setState(7);
        }
        // The frame rect is refetched each frame and moved into map space by adding mapY, so the
        // ceiling probe 16 pixels above its top follows the current animation frame.
        player.frameRect = playerAnim.getFrameRect(player.frame);
        player.frameRect[1] += player.mapY;
        // Hitting a ceiling stops the rise and starts the fall.
        if (tileMap.hitsTiles(TileMap.ceilingMask, player.mapX, player.frameRect[1] - 16, player.mapX, player.frameRect[1] - 16)) {
            // Zeroing the speed keeps the fall from starting with leftover upward speed.
            player.velocityY = 0;
            player.setState(8);
        }
    }
}
