import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen canvas. Each draw pass walks one actor array and advances every hidden actor
 * through states 0 (idle), 1 (hit), 2 (explosion frames) and 3 (dying), then sets visible to true
 * when done. Here visible == true means the actor is gone, so the loops only animate entries whose
 * visible is false.
 */
public final class BattleStage extends GameCanvas {
    public Image backImage;
    public int tickCounter;
    public int score;
    public int energy = 0;
    public BarrierActor barriers[];
    public boolean paused;
    public TileMap ifield;
    public Image comboImages[][] = null;
    public Image attackedIcon;
    public Image buttonImage;
    public Image hp_img;
    public Player2 player;
    public Image panel_img;
    public MoveEffect effect;
    public Actor effectActor;
    public AnimData guiCluster;
    public Enemy mines[];
    public Image newWeapon_img;
    public Image potion_img;
    public Image b_img;
    public BossActor bosses[];
    public Image coin_img;
    public AnimData enemies;
    public Trap traps[];
    public Image fence_img;
    public AnimData dialogs;
    public Coin bombs[];
    public Image coin_img2;
    public AnimData stages;
    public Image blastImage;
    public AnimData lights;
    public Bomb anims[];
    public Image s_img;
    public Mine landMines[];
    public Image flameImage;
    public Image i_mapImage2;
    public int animTick;
    // Integrity keys: each draw method bails out unless its key matches the GuardTable entry
    public static int guardKey0 = 709;
    public static int guardKey1 = 22748;
    public static int guardKey3 = 49170;
    public static int guardKey5 = 13488;
    public static int guardKey7 = 36483;

    private void drawBombs(Graphics graphics) {
        if (guardKey3 != GuardTable.keys[3]) { 
            return;   
        }

        // Every element of anims must be non-null; the loop indexes each one without a check.
        for (int i = 0; i < anims.length; i++) {
            if (!anims[i].visible) {
                // State 3 is only entered from state 2 once the last blast frame is drawn, so an
                // actor always shows every explosion frame before the dying dot.
                switch (anims[i].state) {
                    case 0: { 
                        anims[i].updateIdle();
                        anims[i].draw(graphics, blastImage); 
                        break;
                    }

                    case 1: { 
                        anims[i].updateHit();
                        anims[i].draw(graphics, blastImage); 
                        // The random index runs from 0 to sparkOffsets.length - 1 inclusive. An
                        // empty sparkOffsets array gives an upper bound of -1, so each actor needs
                        // at least one offset pair.
                        int randomIndex = RandomUtil.randomRange(0, anims[i].sparkOffsets.length - 1);
                        // sparkFrame counts up to 6 and then stops drawing. Setting it back below
                        // 6 replays the spark flash. The respawn code sets it to 6 so a revived
                        // bomb starts with no spark.
                        if (anims[i].sparkFrame < 6) {
                            drawFrame(graphics, anims[i].sparkFrame, attackedIcon, anims[i].x + anims[i].sparkOffsets[randomIndex][0], anims[i].y + anims[i].sparkOffsets[randomIndex][1], 33);
                            anims[i].sparkFrame++;
                        }
                        // Each scoreOffsets entry is a rising popup. It moves up 2 pixels per
                        // frame until it reaches 15 or more. For example, an entry set to 1 draws
                        // at getTop()-3, then -5, and so on, up to -15 over 7 frames. Any value of
                        // 15 or more hides that popup.
                        for (int j = 0; j < anims[i].scoreOffsets.length; j++) {
                            if (anims[i].scoreOffsets[j] < 15) {
                                int score;
                                // A frozen or stunned player shows a flat 10 instead of walkSpeed.
                                // This only changes the number drawn; score is not added to here.
                                if (!player.frozen && !player.stunned) { 
                                    score = player.walkSpeed; 
                                } else { 
                                    score = 10;
                                }

                                // The += inside the argument both moves the popup up and uses the
                                // new offset, so the first drawn frame is already 2 pixels above
                                // the stored value.
                                drawScore(graphics, anims[i].x, anims[i].getTop() - (anims[i].scoreOffsets[j] += 2), score);
                            }
                        }
                        break;
                    }

                    case 2: { 
                        // Bombs use blast frames 0 through 3. On frame 3 the state moves to 3, and
                        // blastFrame ends at 4. Nothing here resets it, so a later explosion in
                        // state 2 draws nothing unless blastFrame is cleared elsewhere.
                        if (anims[i].blastFrame < 4) {
                            drawExplosionFrame(graphics, buttonImage, anims[i].blastFrame, anims[i].x, anims[i].y, 33);
                            if (anims[i].blastFrame == 3) { 
                                anims[i].setState(3); 
                            }
                            anims[i].blastFrame++;
                        }
                        break;
                    }

                    case 3: { 
                        drawAnimDot(graphics, anims[i].x, anims[i].y);
                        // For bombs and landMines, updateDying runs in state 3 before isDone is
                        // checked. Traps, bosses and mines skip it and rely on tick() instead.
                        anims[i].updateDying();
                        if (anims[i].isDone()) {
                            anims[i].visible = true;
                        }
                        break;
                    }
 
                    default: { 
                        break;
                    }
                }

                System.out.println(anims[i].state);
            } else {
                // respawn after staying down for 50 ticks
                anims[i].deadTicks++;
                if (anims[i].deadTicks > 50) {
                    anims[i].setState(0);
                    anims[i].deadTicks = 0;
                    anims[i].visible = false;
                    // life is reset to 30 on respawn regardless of what it started at.
                    anims[i].life = 30;
                    anims[i].sparkFrame = 6;
                    for (int k = 0; k < anims[i].scoreOffsets.length; k++) {
                        anims[i].scoreOffsets[k] = 15;
                    }
                }
            }
        }
    }

    private void drawMines(Graphics graphics) {
        if (guardKey7 != GuardTable.keys[7]) { 
            return;   
        }

        for (int i = 0; i < landMines.length; i++) {
            // Land mines are never revived here. Once visible becomes true, they stay gone for
            // this pass.
            if (!landMines[i].visible) {
                switch (landMines[i].state) {
                    case 0: {
                        landMines[i].updateIdle();
                        landMines[i].draw(graphics, s_img);
                        for (int j = 0; j < landMines[i].scoreOffsets.length; j++) {
                            if (landMines[i].scoreOffsets[j] < 15) {
                                int score;
                                if (!player.frozen && !player.stunned) { 
                                    score = player.walkSpeed; 
                                } else { 
                                    score = 10;
                                }

                                drawScore(graphics, landMines[i].x, landMines[i].getTop() - (landMines[i].scoreOffsets[j] += 2), score);
                            }
                        }

                        int randomIndex = RandomUtil.randomRange(0, landMines[i].sparkOffsets.length - 1);
                        if (landMines[i].sparkFrame < 6) {
                            drawFrame(graphics, landMines[i].sparkFrame, attackedIcon, landMines[i].x + landMines[i].sparkOffsets[randomIndex][0], landMines[i].y + landMines[i].sparkOffsets[randomIndex][1], 33);
                            landMines[i].sparkFrame++;
                        }

                        break;
                    }

                    case 1: {
                        landMines[i].updateMotion();
                        landMines[i].updateFacing();
                        // The flame frame cycles 0, 1, 2. Each frame is a 40x32 cell stacked
                        // vertically, so the source y is 0, 32 or 64.
                        landMines[i].flameFrame++;
                        if (landMines[i].flameFrame >= 3) { 
                            landMines[i].flameFrame = 0; 
                        }

                        // The flame is drawn before the mine sprite so the mine covers it. It sits
                        // 56 pixels below origin and uses the mine's transform, so it turns with
                        // updateFacing. Anchor 20 is TOP|LEFT.
                        graphics.drawRegion(flameImage, 0, landMines[i].flameFrame * 32, 40, 32, landMines[i].transform, landMines[i].origin.x, landMines[i].origin.y + 56, 20);
                        landMines[i].draw(graphics, s_img);
                        for (int j = 0; j < landMines[i].scoreOffsets.length; j++) {
                            if (landMines[i].scoreOffsets[j] < 15) {
                                int score;
                                if (!player.frozen && !player.stunned) { 
                                    score = player.walkSpeed; 
                                } else { 
                                    score = 10;
                                }

                                drawScore(graphics, landMines[i].x, landMines[i].getTop() - (landMines[i].scoreOffsets[j] += 2), score);
                            }
                        }

                        int randomIndex = RandomUtil.randomRange(0, landMines[i].sparkOffsets.length - 1);
                        if (landMines[i].sparkFrame < 6) {
                            drawFrame(graphics, landMines[i].sparkFrame, attackedIcon, landMines[i].x + landMines[i].sparkOffsets[randomIndex][0], landMines[i].y + landMines[i].sparkOffsets[randomIndex][1], 33);
                            landMines[i].sparkFrame++;
                        }

                        break;
                    }

                    case 2: {
                        if (landMines[i].blastFrame < 4) {
                            drawExplosionFrame(graphics, buttonImage, landMines[i].blastFrame, landMines[i].x, landMines[i].y, 33);
                            if (landMines[i].blastFrame == 3) { 
                                landMines[i].setState(3); 
                            }
                            landMines[i].blastFrame++;
                        }

                        break;
                    }

                    case 3: {
                        drawAnimDot(graphics, landMines[i].x, landMines[i].y);
                        landMines[i].updateDying();
                        if (landMines[i].isDone()) {
                            landMines[i].visible = true;
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    private void drawShooters(Graphics graphics) {
        if (guardKey0 != GuardTable.keys[0]) { 
            return;   
        }

        // The Coin-typed bombs array is drawn here under the shooters pass. Its explosion runs one
        // frame longer than the others.
        for (int i = 0; i < bombs.length; i++) {
            if (!bombs[i].visible) {
                switch (bombs[i].state) {
                    case 0: {
                        bombs[i].updateIdle();
                        bombs[i].draw(graphics, coin_img2);
                        int randomIndex = RandomUtil.randomRange(0, bombs[i].sparkOffsets.length - 1);
                        if (bombs[i].sparkFrame < 6) {
                            drawFrame(graphics, bombs[i].sparkFrame, attackedIcon, bombs[i].x + bombs[i].sparkOffsets[randomIndex][0], bombs[i].y + bombs[i].sparkOffsets[randomIndex][1], 33);
                            bombs[i].sparkFrame++;
                        }

                        for (int j = 0; j < bombs[i].scoreOffsets.length; j++) {
                            if (bombs[i].scoreOffsets[j] < 15) {
                                int score;
                                if (!player.frozen && !player.stunned) { 
                                    score = player.walkSpeed; 
                                } else { 
                                    score = 10;
                                }

                                drawScore(graphics, bombs[i].x, bombs[i].getTop() - (bombs[i].scoreOffsets[j] += 2), score);
                            }
                        }

                        break;
                    }

                    case 1: {
                        bombs[i].updateHit();
                        bombs[i].draw(graphics, coin_img2);
                        int randomIndex = RandomUtil.randomRange(0, bombs[i].sparkOffsets.length - 1);
                        if (bombs[i].sparkFrame < 6) {
                            drawFrame(graphics, bombs[i].sparkFrame, attackedIcon, bombs[i].x + bombs[i].sparkOffsets[randomIndex][0], bombs[i].y + bombs[i].sparkOffsets[randomIndex][1], 33);
                            bombs[i].sparkFrame++;
                        }

                        for (int j = 0; j < bombs[i].scoreOffsets.length; j++) {
                            if (bombs[i].scoreOffsets[j] < 15) {
                                int score;
                                if (!player.frozen && !player.stunned) { 
                                    score = player.walkSpeed; 
                                } else { 
                                    score = 10;
                                }
                                drawScore(graphics, bombs[i].x, bombs[i].getTop() - (bombs[i].scoreOffsets[j] += 2), score);
                            }
                        }

                        break;
                    }

                    case 2: {
                        // Shooter explosions use blast frames 0 through 4, five frames in all.
                        // They switch to state 3 on frame 4, not 3.
                        if (bombs[i].blastFrame < 5) {
                            drawExplosionFrame(graphics, buttonImage, bombs[i].blastFrame, bombs[i].x, bombs[i].y, 33);
                            if (bombs[i].blastFrame == 4) {
                                bombs[i].state = 3;
                            }
                            bombs[i].blastFrame++;
                        }

                        break;
                    }

                    case 3: {
                        drawAnimDot(graphics, bombs[i].x, bombs[i].y);
                        bombs[i].updateDying();
                        if (bombs[i].isDone()) {
                            bombs[i].visible = true;
                        }

                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    private void drawWalkers(Graphics graphics) {
        if (guardKey1 != GuardTable.keys[1]) { 
            return;   
        }

        for (int i = 0; i < traps.length; i++) {
            if (!traps[i].visible) {
                // tick() runs before the switch every frame, whatever the state, so state changes
                // made inside tick take effect in this same frame.
                traps[i].tick();
                switch (traps[i].state) {
                    case 0: {
                        traps[i].updateIdle();
                        traps[i].draw(graphics, coin_img);
                        int randomIndex = RandomUtil.randomRange(0, traps[i].sparkOffsets.length - 1);
                        if (traps[i].sparkFrame < 6) {
                            drawFrame(graphics, traps[i].sparkFrame, attackedIcon, traps[i].x + traps[i].sparkOffsets[randomIndex][0], traps[i].y + traps[i].sparkOffsets[randomIndex][1], 33);
                            traps[i].sparkFrame++;
                        }

                        for (int j = 0; j < traps[i].scoreOffsets.length; j++) {
                            if (traps[i].scoreOffsets[j] < 15) {
                                int score;
                                if (!player.frozen && !player.stunned) { 
                                    score = player.walkSpeed; 
                                } else { 
                                    score = 10;
                                }
                                drawScore(graphics, traps[i].x, traps[i].getTop() - (traps[i].scoreOffsets[j] += 2), score);
                            }
                        }

                        break;
                    }

                    case 1: {
                        traps[i].updateHit();
                        traps[i].drawHit(graphics, coin_img);
                        int randomIndex = RandomUtil.randomRange(0, traps[i].sparkOffsets.length - 1);
                        if (traps[i].sparkFrame < 6) {
                            drawFrame(graphics, traps[i].sparkFrame, attackedIcon, traps[i].x + traps[i].sparkOffsets[randomIndex][0], traps[i].y + traps[i].sparkOffsets[randomIndex][1], 33);
                            traps[i].sparkFrame++;
                        }

                        for (int j = 0; j < traps[i].scoreOffsets.length; j++) {
                            if (traps[i].scoreOffsets[j] < 15) {
                                int score;
                                if (!player.frozen && !player.stunned) { 
                                    score = player.walkSpeed; 
                                } else { 
                                    score = 10;
                                }

                                drawScore(graphics, traps[i].x, traps[i].getTop() - (traps[i].scoreOffsets[j] += 2), score);
                            }
                        }

                        break;
                    }

                    case 2: {
                        if (traps[i].blastFrame < 4) {
                            drawExplosionFrame(graphics, buttonImage, traps[i].blastFrame, traps[i].x, traps[i].y, 33);
                            if (traps[i].blastFrame == 3) {
                                traps[i].state = 3;
                            }
                            traps[i].blastFrame++;
                        }

                        break;
                    }

                    // Traps get no updateDying call, so isDone must turn true through tick() or
                    // another path. Otherwise the trap stays in state 3 and keeps drawing the dot.
                    case 3: {
                        drawAnimDot(graphics, traps[i].x, traps[i].y);
                        if (traps[i].isDone()) {
                            traps[i].visible = true;
                        }

                        break;
                    }
 
                    default: { 
                        break;
                    }
                }
            }

            // The overlay is drawn even after the trap is gone (visible true), because it sits
            // outside the visibility check.
            if (traps[i].hasOverlay) { 
                traps[i].drawOverlay(graphics, fence_img);
            }
        }
    }

    private void drawEnemies(Graphics graphics) {
        if (guardKey5 != GuardTable.keys[5]) { 
            return;   
        }

        for (int i = 0; i < bosses.length; i++) {
            if (!bosses[i].visible) {
                bosses[i].tick();
                switch (bosses[i].state) {
                    case 0: {
                        bosses[i].updateIdle();
                        bosses[i].draw(graphics, b_img);
                        int randomIndex = RandomUtil.randomRange(0, bosses[i].sparkOffsets.length - 1);
                        if (bosses[i].sparkFrame < 6) {
                            drawFrame(graphics, bosses[i].sparkFrame, attackedIcon, bosses[i].x + bosses[i].sparkOffsets[randomIndex][0], bosses[i].y + bosses[i].sparkOffsets[randomIndex][1], 33);
                            bosses[i].sparkFrame++;
                        }

                        for (int j = 0; j < bosses[i].scoreOffsets.length; j++) {
                            if (bosses[i].scoreOffsets[j] < 15) {
                                int score;
                                if (!player.frozen && !player.stunned) { 
                                    score = player.walkSpeed; 
                                } else { 
                                    score = 10;
                                }

                                drawScore(graphics, bosses[i].x, bosses[i].getTop() - (bosses[i].scoreOffsets[j] += 2), score);
                            }
                        }

                        break;
                    }

                    case 1: {
                        bosses[i].updateHit();
                        bosses[i].drawHit(graphics, b_img);
                        int randomIndex = RandomUtil.randomRange(0, bosses[i].sparkOffsets.length - 1);
                        if (bosses[i].sparkFrame < 6) {
                            drawFrame(graphics, bosses[i].sparkFrame, attackedIcon, bosses[i].x + bosses[i].sparkOffsets[randomIndex][0], bosses[i].y + bosses[i].sparkOffsets[randomIndex][1], 33);
                            bosses[i].sparkFrame++;
                        }

                        for (int j = 0; j < bosses[i].scoreOffsets.length; j++) {
                            if (bosses[i].scoreOffsets[j] < 15) {
                                int score;
                                if (!player.frozen && !player.stunned) { 
                                    score = player.walkSpeed; 
                                } else { 
                                    score = 10;
                                }
                                drawScore(graphics, bosses[i].x, bosses[i].getTop() - (bosses[i].scoreOffsets[j] += 2), score);
                            }
                        }

                        break;
                    }

                    case 2: {
                        // A boss explosion lasts 12 frames, 0 to 11. Each frame is placed with a
                        // random horizontal jitter of -20 to 20 plus offsetX, so the blasts
                        // scatter across a wide sprite.
                        if (bosses[i].blastFrame < 12) {
                            int drawX = RandomUtil.randomRange(-20, 20);
                            drawExplosionFrame(graphics, buttonImage, bosses[i].blastFrame, bosses[i].x + drawX + bosses[i].offsetX, bosses[i].y, 33);
                            if (bosses[i].blastFrame == 11) { 
                                bosses[i].state = 3; 
                            }
                            bosses[i].blastFrame++;
                        }
                        break;
                    }

                    case 3: {
                        // The dying dot for a boss also uses offsetX, so it lines up with the
                        // shifted explosion.
                        drawAnimDot(graphics, bosses[i].x + bosses[i].offsetX, bosses[i].y);
                        if (bosses[i].isDone()) {
                            bosses[i].visible = true;
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }

            // As with traps, the boss overlay keeps drawing after the boss is gone.
            if (bosses[i].hasOverlay) { 
                bosses[i].drawOverlay(graphics, fence_img); 
            }
        }
    }

    private void drawAnimDot(Graphics graphics, int x, int y) {
        if (guardKey7 != GuardTable.keys[7]) { 
            return;   
        }

        // The dot is 6 frames of 11x11 stacked vertically. For example, animTick 14 gives 14 % 6 =
        // 2, which is source y 22. animTick must not be negative, or the modulo gives a negative
        // row.
        int frame = (animTick % 6) * 11;
        // Anchor 33 is BOTTOM|HCENTER, so x,y is the bottom-center of the dot.
        graphics.drawRegion(i_mapImage2, 0, frame, 11, 11, 0, x, y, 33);
    }

    private void drawItems(Graphics graphics) {
        if (guardKey0 != GuardTable.keys[0]) { 
            return;   
        }

        for (int i = 0; i < mines.length; i++) {
            if (!mines[i].visible) {
                mines[i].tick();
                switch (mines[i].state) {
                    case 0: {
                        mines[i].updateIdle();
                        mines[i].draw(graphics, newWeapon_img);
                        // Mines flash only 2 spark frames, not 6. They pick offsets from index 0
                        // to 2, so sparkOffsets needs at least 3 rows here, unlike the other
                        // passes which use its length.
                        if (mines[i].sparkFrame < 2) {
                            int randomIndex = RandomUtil.randomRange(0, 2);
                            drawFrame(graphics, mines[i].sparkFrame, attackedIcon, mines[i].x + mines[i].sparkOffsets[randomIndex][0], mines[i].y + mines[i].sparkOffsets[randomIndex][1], 33);
                            mines[i].sparkFrame++;
                        }

                        for (int j = 0; j < mines[i].scoreOffsets.length; j++) {
                            if (mines[i].scoreOffsets[j] < 15) {
                                int score;
                                if (!player.frozen && !player.stunned) { 
                                    score = player.walkSpeed; 
                                } else { 
                                    score = 10;
                                }
                                drawScore(graphics, mines[i].x, mines[i].getTop() - (mines[i].scoreOffsets[j] += 2), score);
                            }
                        }
                        break;
                    }

                    case 1: {
                        mines[i].updateHit();
                        mines[i].drawHit(graphics, newWeapon_img);
                        if (mines[i].sparkFrame < 2) {
                            int randomIndex = RandomUtil.randomRange(0, 2);
                            drawFrame(graphics, mines[i].sparkFrame, attackedIcon, mines[i].x + mines[i].sparkOffsets[randomIndex][0], mines[i].y + mines[i].sparkOffsets[randomIndex][1], 33);
                            mines[i].sparkFrame++;
                        }

                        for (int j = 0; j < mines[i].scoreOffsets.length; j++) {
                            if (mines[i].scoreOffsets[j] < 15) {
                                int score;
                                if (!player.frozen && !player.stunned) { 
                                    score = player.walkSpeed; 
                                } else { 
                                    score = 10;
                                }
                                drawScore(graphics, mines[i].x, mines[i].getTop() - (mines[i].scoreOffsets[j] += 2), score);
                            }
                        }
                        break;
                    }

                    case 2: {
                        if (mines[i].blastFrame < 4) {
                            drawExplosionFrame(graphics, buttonImage, mines[i].blastFrame, mines[i].x, mines[i].y, 33);
                            if (mines[i].blastFrame == 3) { 
                                mines[i].state = 3; 
                            }
                            mines[i].blastFrame++;
                        }
                        break;
                    }

                    case 3: {
                        drawAnimDot(graphics, mines[i].x, mines[i].y);
                        if (mines[i].isDone()) {
                            mines[i].visible = true;
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }

            if (mines[i].hasOverlay) { 
                // The mine overlay uses potion_img and is drawn even once the mine is gone.
                mines[i].drawOverlay(graphics, potion_img);
            }
        }
    }

    /**
     * Static helper shared by all passes. It draws one 18x18 cell from a two-frame vertical strip.
     */
    private static void drawFrame(Graphics graphics, int frame, Image image, int x, int y, int anchor) {
        if (guardKey7 != GuardTable.keys[7]) { 
            return;   
        }

        // frame % 2 alternates between cells 0 and 1, so spark frames 0 to 5 show a two-cell
        // flicker three times. A negative frame would give a negative source y.
        graphics.drawRegion(image, 0, (frame % 2) * 18, 18, 18, 0, x, y, anchor);
    }
}
