import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleStage extends GameCanvas {

    public Image backImage;
    public int frameCount;
    public int cursor2;
    public int energy = 0;
    public BarrierActor[] blocks;
    public int loadStep2 = 0;
    public boolean paused;

    public TileMap camera;
    public Image[][] tileImages = null;

    public Image attackedIcon;
    public Image buttonImage;

    public Image bagIcon;

    public Actor effectActor;
    public Player2 hero;
    public AnimData attackData;
    public MoveEffect guiPanel;
    public Actor input;
    public Image flowerImage;
    public AppearEffect chuxianEffect;
    public Image appearImage;
    public ItemMenu itemMenu;
    public Image coinImage;
    public ActorSprite[] enemies;

    public Enemy[] bullets;
    public Image dropIcon;
    public AnimData auraAnim;
    public Image coinImage2;
    public AnimData coinSprite;
    public Image bombImage;
    public AnimData bombSprite;
    public BossActor[] bossActors;
    public Image dropImage;
    public AnimData dropAnim;
    public Trap[] walkers;
    public Image doorImage;
    public AnimData bonusPanel;
    public Coin[] coins;
    public Image coinImage3;
    public AnimData flyerSprite;
    public Image blastImage;
    public AnimData dustAnim;

    public Bomb[] bombs;
    public KnightActor[] blasts;
    public Bomb2[] iceSoldierActors;
    public Viewport viewport;
    public int animTick;
    public int attackRange;
    public int bossMaxHp;
    public int[][] pathPoints = new int[50][2];
    public int[] starDx = new int[50];
    public int[] costTable = new int[50];
    public int spellLimit = 16;

    public static int bonusCount2 = 0;
    public static int bonusTotal = 0;
    public static int bonusLevel = 0;

    // Compared with GuardTable.keys at the start of the methods below; on a mismatch they do nothing.
    public static int guardKey1 = 0x58DC;
    public static int guardKey2 = 0xFE4F;
    public static int guardKey3 = 0xC012;
    public static int guardKey4 = 0xD555;
    public static int guardKey5 = 0x34B0;
    public static int guardKey6 = 0xDAD5;
    public static int guardKey7 = 0x8E83;

    private void drawNumber(Graphics graphics, int value, int i2, int i3) {
        if (guardKey2 != GuardTable.keys[2]) return;
        if (value >= 100000) {
            int bc0 = value / 100000;
            int digit_1 = value % 100000;
            int bc1 = digit_1 / 10000;
            int digit_2 = digit_1 % 10000;
            int bc2 = digit_2 / 1000;
            int digit_3 = digit_2 % 1000;
            int bc3 = digit_3 / 100;
            int digit_4 = digit_3 % 100;
            int bc4 = digit_4 / 10;
            int digit_5 = digit_4 % 10;
            graphics.drawRegion(super.numberImage, 0, bc0 * 10, 8, 10, 0, i2, i3, 20);
            graphics.drawRegion(super.numberImage, 0, bc1 * 10, 8, 10, 0, i2 + 8, i3, 20);
            graphics.drawRegion(super.numberImage, 0, bc2 * 10, 8, 10, 0, i2 + 16, i3, 20);
            graphics.drawRegion(super.numberImage, 0, bc3 * 10, 8, 10, 0, i2 + 24, i3, 20);
            graphics.drawRegion(super.numberImage, 0, bc4 * 10, 8, 10, 0, i2 + 32, i3, 20);
            graphics.drawRegion(super.numberImage, 0, digit_5 * 10, 8, 10, 0, i2 + 40, i3, 20);
            return;
        }
        if (value >= 10000) {
            int bc5 = value / 10000;
            int digit_6 = value % 10000;
            int bc6 = digit_6 / 1000;
            int digit_7 = digit_6 % 1000;
            int bc7 = digit_7 / 100;
            int digit_8 = digit_7 % 100;
            int bc8 = digit_8 / 10;
            int digit_9 = digit_8 % 10;
            graphics.drawRegion(super.numberImage, 0, bc5 * 10, 8, 10, 0, i2, i3, 20);
            graphics.drawRegion(super.numberImage, 0, bc6 * 10, 8, 10, 0, i2 + 8, i3, 20);
            graphics.drawRegion(super.numberImage, 0, bc7 * 10, 8, 10, 0, i2 + 16, i3, 20);
            graphics.drawRegion(super.numberImage, 0, bc8 * 10, 8, 10, 0, i2 + 24, i3, 20);
            graphics.drawRegion(super.numberImage, 0, digit_9 * 10, 8, 10, 0, i2 + 32, i3, 20);
            return;
        }
        if (value >= 1000) {
            int bc9 = value / 1000;
            int digit_10 = value % 1000;
            int bc10 = digit_10 / 100;
            int digit_11 = digit_10 % 100;
            int bc11 = digit_11 / 10;
            int digit_12 = digit_11 % 10;
            graphics.drawRegion(super.numberImage, 0, bc9 * 10, 8, 10, 0, i2, i3, 20);
            graphics.drawRegion(super.numberImage, 0, bc10 * 10, 8, 10, 0, i2 + 8, i3, 20);
            graphics.drawRegion(super.numberImage, 0, bc11 * 10, 8, 10, 0, i2 + 16, i3, 20);
            graphics.drawRegion(super.numberImage, 0, digit_12 * 10, 8, 10, 0, i2 + 24, i3, 20);
            return;
        }
        if (value >= 100) {
            int bc12 = value / 100;
            int digit_13 = value % 100;
            int bc13 = digit_13 / 10;
            int digit_14 = digit_13 % 10;
            graphics.drawRegion(super.numberImage, 0, bc12 * 10, 8, 10, 0, i2, i3, 20);
            graphics.drawRegion(super.numberImage, 0, bc13 * 10, 8, 10, 0, i2 + 8, i3, 20);
            graphics.drawRegion(super.numberImage, 0, digit_14 * 10, 8, 10, 0, i2 + 16, i3, 20);
            return;
        }
        if (value >= 10) {
            int bc14 = value / 10;
            int digit_15 = value % 10;
            graphics.drawRegion(super.numberImage, 0, bc14 * 10, 8, 10, 0, i2 + 8, i3, 20);
            graphics.drawRegion(super.numberImage, 0, digit_15 * 10, 8, 10, 0, i2 + 16, i3, 20);
            return;
        }
        if (value < 10 && value > 0) {
            graphics.drawRegion(super.numberImage, 0, (value % 10) * 10, 8, 10, 0, i2, i3, 20);
        } else {
            graphics.drawRegion(super.numberImage, 0, 0, 8, 10, 0, i2, i3, 20);
        }
    }

    private void drawIcon(Graphics graphics, int kind, int index, int cx, int cy) {
        if (guardKey5 != GuardTable.keys[5]) return;
        switch (kind) {
            case 1: {
                graphics.drawRegion(super.swordImage, 0, (index - 1) * 17, 17, 17, 0, cx, cy, 20);
                return;
            }
            case 2: {
                graphics.drawRegion(super.bladeImage, 0, (index - 1) * 17, 17, 17, 0, cx, cy, 20);
                return;
            }
            case 3: {
                graphics.drawRegion(super.armorImage, 0, (index - 1) * 17, 17, 17, 0, cx, cy, 20);
                return;
            }
            case 4: {
                graphics.drawRegion(super.bootsImage, 0, (index - 1) * 17, 17, 17, 0, cx, cy, 20);
                return;
            }
            case 5: {
                graphics.drawRegion(super.ringImage, 0, (index - 1) * 17, 17, 17, 0, cx, cy, 20);
                return;
            }
            case 6: {
                graphics.drawRegion(super.necklaceImage, 0, (index - 1) * 17, 17, 17, 0, cx, cy, 20);
                return;
            }
            case 7: {
                graphics.drawRegion(super.helmetImage, 0, (index - 1) * 17, 17, 17, 0, cx, cy, 20);
                return;
            }
            case 8: {
                graphics.setColor(0xFF0000);
                graphics.drawImage(super.spareImageA, cx, cy + 10, 6);
                return;
            }
            case 9: {
                graphics.setColor(0xFF0000);
                graphics.drawImage(super.spareImageB, cx, cy + 10, 6);
                return;
            }
        }
    }

    private void drawStageEffects(Graphics graphics) {
        if (guardKey3 != GuardTable.keys[3]) return;
        drawHurtEffect(graphics);
        drawWeather(graphics);
        drawActorMarks(graphics);
    }

    private void drawActorMarks(Graphics graphics) {
        if (guardKey5 != GuardTable.keys[5]) return;
        input.color();
        if (hero.removedCheck) {
            for (int i = 0; i < enemies.length; i++) {
                if (!enemies[i].visible) {
                    input.enemy(enemies[i]);
                }
            }
            for (int i = 0; i < bullets.length; i++) {
                if (!bullets[i].visible) {
                    input.bullet(bullets[i]);
                }
            }
            for (int i = 0; i < bossActors.length; i++) {
                if (!bossActors[i].visible) {
                    input.shooter(bossActors[i]);
                }
            }
            for (int i = 0; i < walkers.length; i++) {
                if (!walkers[i].visible) {
                    input.walker(walkers[i]);
                }
            }
            for (int i = 0; i < coins.length; i++) {
                if (!coins[i].removed) {
                    input.Npc(coins[i]);
                }
            }
            for (int i = 0; i < blasts.length; i++) {
                if (!blasts[i].removed) {
                    input.wjbarrier(blasts[i]);
                }
            }
            for (int i = 0; i < bombs.length; i++) {
                if (!bombs[i].removed) {
                    input.logic(bombs[i]);
                }
            }
            for (int i = 0; i < iceSoldierActors.length; i++) {
                if (!iceSoldierActors[i].removed) {
                    input.coinlogic(iceSoldierActors[i]);
                }
            }
            input.chest(graphics, flowerImage);
        } else {
            input.cancel();
        }
    }

    private void drawWeather(Graphics graphics) {
        if (guardKey4 != GuardTable.keys[4]) return;
        if (hero.attacking) {
            updateWeather(graphics);
        }
        if (hero.paused) {
            updateWeather(graphics);
        }
    }

    private void addActorsToMoveEffect() {
        if (guardKey7 != GuardTable.keys[7]) return;
        for (int i = 0; i < enemies.length; i++) {
            if (!enemies[i].visible) {
                guiPanel.add(enemies[i]);
            }
        }
        for (int i = 0; i < bullets.length; i++) {
            if (!bullets[i].visible) {
                guiPanel.add(bullets[i]);
            }
        }
        for (int i = 0; i < bossActors.length; i++) {
            if (!bossActors[i].visible) {
                guiPanel.add(bossActors[i]);
            }
        }
        for (int i = 0; i < walkers.length; i++) {
            if (!walkers[i].visible) {
                guiPanel.add(walkers[i]);
            }
        }
        for (int i = 0; i < coins.length; i++) {
            if (!coins[i].removed) {
                guiPanel.add(coins[i]);
            }
        }
        for (int i = 0; i < blasts.length; i++) {
            if (!blasts[i].removed) {
                guiPanel.add(blasts[i]);
            }
        }
        for (int i = 0; i < bombs.length; i++) {
            if (!bombs[i].removed) {
                guiPanel.add(bombs[i]);
            }
        }
        for (int i = 0; i < iceSoldierActors.length; i++) {
            if (!iceSoldierActors[i].removed) {
                guiPanel.add(iceSoldierActors[i]);
            }
        }
    }

    private void updateWeather(Graphics graphics) {
        if (guardKey5 != GuardTable.keys[5]) return;
        switch (bossMaxHp) {
            case 0: {
                chuxianEffect.update();
                chuxianEffect.draw(graphics, appearImage);
                if (chuxianEffect.done) {
                    bossMaxHp = 1;
                    chuxianEffect.setAnimation(1);
                }
                return;
            }
            case 1: {
                itemMenu.update();
                itemMenu.draw(graphics, coinImage);
                if (guiPanel.phase++ > 5) {
                    guiPanel.phase = 0;
                    bossMaxHp = 2;
                }
                return;
            }
            case 2: {
                itemMenu.update();
                itemMenu.draw(graphics, coinImage);
                if (hero.attacking) {
                    drawRain(graphics);
                }
                if (hero.paused) {
                    drawSnow(graphics);
                }
                ++hero.wave;
                MoveEffect.flashing = false;
                if (hero.wave > attackRange) {
                    hero.wave = 0;
                    MoveEffect.flashing = true;
                }
                addActorsToMoveEffect();
                if (guiPanel.phase++ > 20) {
                    guiPanel.phase = 0;
                    bossMaxHp = 3;
                }
                return;
            }
            case 3: {
                chuxianEffect.update();
                chuxianEffect.draw(graphics, appearImage);
                if (chuxianEffect.done) {
                    bossMaxHp = 0;
                    hero.attacking = false;
                    hero.paused = false;
                }
                return;
            }
        }
    }

    private void initSnowPoints() {
        if (guardKey1 != GuardTable.keys[1]) return;
        for (int i = 0; i < 50; i++) {
            pathPoints[i][0] = ImageLoader.randomInt(0, 240);
            pathPoints[i][1] = ImageLoader.randomInt(0, 320);
        }
    }

    private void drawRain(Graphics graphics) {
        if (guardKey7 != GuardTable.keys[7]) return;
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < 50; i++) {
            graphics.drawLine(pathPoints[i][0], pathPoints[i][1], pathPoints[i][0] - starDx[i], pathPoints[i][1] + costTable[i]);
            pathPoints[i][0] -= spellLimit;
            pathPoints[i][1] += spellLimit;
            if (pathPoints[i][0] < 0) {
                pathPoints[i][0] += 240;
            }
            if (pathPoints[i][1] > 320) {
                pathPoints[i][1] -= 320;
            }
        }
    }

    private void initRainPoints() {
        if (guardKey6 != GuardTable.keys[6]) return;
        for (int i = 0; i < 50; i++) {
            pathPoints[i][0] = ImageLoader.randomInt(0, 480);
            pathPoints[i][1] = ImageLoader.randomInt(0, 320);
            starDx[i] = (10 + i) * 3 / 4;
            costTable[i] = (10 + i) * 4 / 4;
        }
    }

    private void drawSnow(Graphics graphics) {
        if (guardKey1 != GuardTable.keys[1]) return;
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < 50; i++) {
            graphics.fillRect(pathPoints[i][0], pathPoints[i][1], 2, 3);
            pathPoints[i][0] += ImageLoader.randomInt(-3, 3);
            pathPoints[i][1] += spellLimit;
            if (pathPoints[i][0] < 0) {
                pathPoints[i][0] += 240;
            }
            if (pathPoints[i][0] > 240) {
                pathPoints[i][0] -= 240;
            }
            if (pathPoints[i][1] > 320) {
                pathPoints[i][1] -= 320;
            }
        }
    }

    private void drawHurtEffect(Graphics graphics) {
        if (guardKey5 != GuardTable.keys[5]) return;
        effectActor.color();
        if (hero.hurt) {
            for (int i = 0; i < enemies.length; i++) {
                if (!enemies[i].visible) {
                    effectActor.enemy(enemies[i]);
                }
            }
            for (int i = 0; i < bullets.length; i++) {
                if (!bullets[i].visible) {
                    effectActor.bullet(bullets[i]);
                }
            }
            for (int i = 0; i < bossActors.length; i++) {
                if (!bossActors[i].visible) {
                    effectActor.shooter(bossActors[i]);
                }
            }
            for (int i = 0; i < walkers.length; i++) {
                if (!walkers[i].visible) {
                    effectActor.walker(walkers[i]);
                }
            }
            for (int i = 0; i < coins.length; i++) {
                if (!coins[i].removed) {
                    effectActor.Npc(coins[i]);
                }
            }
            for (int i = 0; i < blasts.length; i++) {
                if (!blasts[i].removed) {
                    effectActor.wjbarrier(blasts[i]);
                }
            }
            for (int i = 0; i < bombs.length; i++) {
                if (!bombs[i].removed) {
                    effectActor.logic(bombs[i]);
                }
            }
            for (int i = 0; i < iceSoldierActors.length; i++) {
                if (!iceSoldierActors[i].removed) {
                    effectActor.coinlogic(iceSoldierActors[i]);
                }
            }
            effectActor.finish();
        } else {
            effectActor.cancel();
        }
    }

    private void checkExits() {
        if (guardKey5 != GuardTable.keys[5]) return;
        for (int i = 0; i < blocks.length; ++i) {
            // 左侧出口检测
            if (Viewport.isLeftTap() &&
                (super.isKeyHeld((byte) 10) ||
                 super.isKeyHeld((byte) 4)) &&
                this.blocks[i].isTouchingLeft(this.hero)) {
                super.stageNo     = this.blocks[i].destStage;
                super.difficulty  = this.blocks[i].destDifficulty;
                super.playerLevel = this.blocks[i].destLevel;
                if (super.stageNo == 6 && super.difficulty == 2 &&
                    this.hero.level < 9 &&
                    (super.slotLayout[3][0] != 5 || super.slotLayout[3][1] != 6 ||
                     super.slotLayout[4][0] != 6 || super.slotLayout[4][1] != 6)) {
                    this.setState((byte) 20);
                } else if (GameCanvas.shopId != super.stageNo) {
                    this.setState((byte) 10);
                } else {
                    this.setState((byte) 7);
                }
            }
            // 右侧出口检测
            if (Viewport.isRightTap() &&
                (super.isKeyHeld((byte) 12) ||
                 super.isKeyHeld((byte) 6)) &&
                this.blocks[i].isTouchingRight(this.hero)) {
                super.stageNo     = this.blocks[i].destStage;
                super.difficulty  = this.blocks[i].destDifficulty;
                super.playerLevel = this.blocks[i].destLevel;
                if (super.stageNo == 6 && super.difficulty == 2 &&
                    this.hero.level < 9 &&
                    (super.slotLayout[3][0] != 5 || super.slotLayout[3][1] != 6 ||
                     super.slotLayout[4][0] != 6 || super.slotLayout[4][1] != 6)) {
                    this.setState((byte) 20);
                } else if (GameCanvas.shopId != super.stageNo) {
                    this.setState((byte) 10);
                } else {
                    this.setState((byte) 7);
                }
            }
        }
    }

    private void loadStage(Graphics g, int shopId, int saveSlot, int playerLevel) {
        if (guardKey5 != GuardTable.keys[5]) return;
        switch (loadStep2) {
            case 0: {
                // 初始化各游戏实体
                this.initPlayer();
                this.initItems();
                this.initCoins();
                this.initBosses();
                this.initEnemies();
                this.initBullets();
                this.initBlocks();
                this.initWalkers();
                this.initEffects();
                break;
            }
            case 1: {
                // 保存参数并加载资源
                GameCanvas.shopId  = shopId;
                GameCanvas.saveSlot = saveSlot;
                this.loadStageImages();
                this.loadStageSprites();
                break;
            }
            case 2: {
                // 准备阶段
                this.prepareStage();
                break;
            }
            case 3: {
                // 加载关卡数据
                this.loadStageData(false);
                break;
            }
            case 4: {
                // 重建特效对象，并把玩家放到目标出口块上
                this.effectActor = new Actor(this.attackData, this.viewport, this.hero);
                this.initStageBattle();
                for (int k = 0; k < this.blocks.length; ++k) {
                    if (this.blocks[k].destLevel == playerLevel) {
                        this.hero.posX = this.blocks[k].x + this.blocks[k].w / 2;
                        this.hero.posY = this.blocks[k].y + this.blocks[k].h;
                        this.hero.collisionMap = this.camera;
                    }
                }
                break;
            }
            case 5: {
                // 重置视口与计数，对齐玩家坐标
                Viewport.offsetX = 0;
                Viewport.offsetY = 0;
                BattleStage.bonusCount2   = 0;
                BattleStage.bonusTotal     = 0;
                BattleStage.bonusLevel     = 0;
                this.viewport.centerOn(this.hero.posX, this.hero.posY, 80, 80);
                this.hero.setScreenPosition(Viewport.viewportX(), Viewport.viewportY());
                break;
            }
            case 6: {
                System.gc();
                break;
            }
            case 12: {
                // 装载结束
                this.paused = true;
                break;
            }
        }
        if (this.paused) {
            // 重置装载步骤并切换状态
            this.loadStep2 = 0;
            this.paused     = false;
            this.setState((byte) 3);
            return;
        }
        ++this.loadStep2;
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawString("装载中……", 120, 60, 17);
        g.fillRect(70, 150, (this.loadStep2 > 10 ? 10 : this.loadStep2) * 10, 5);
    }

    private void drawActors(Graphics graphics) {
        if (guardKey4 != GuardTable.keys[4]) return;
        if (animTick >= 6) {
            animTick = 0;
        }
        drawSprites2(graphics);
        drawEnemies(graphics);
        drawItems(graphics);
        drawWalkers(graphics);
        drawShooters(graphics);
        drawBombs(graphics);
        drawBlasts(graphics);
        drawMines(graphics);
        ++animTick;
    }

    private void drawBlasts(Graphics graphics) {
        if (guardKey4 != GuardTable.keys[4]) return;
        for (int i = 0; i < blasts.length; i++) {
            if (!blasts[i].removed) {
                switch (blasts[i].mode) {
                    case 0: {
                        blasts[i].update();
                        blasts[i].render(graphics, coinImage3);
                        int c0 = ImageLoader.randomInt(0, blasts[i].offsets.length - 1);
                        if (blasts[i].frame < 6) {
                            drawFrame(graphics, blasts[i].frame, attackedIcon,
                                      blasts[i].posX + blasts[i].offsets[c0][0],
                                      blasts[i].posY + blasts[i].offsets[c0][1], 33);
                            ++blasts[i].frame;
                        }
                        for (int k = 0; k < blasts[i].hitTimers.length; ++k) {
                            if (blasts[i].hitTimers[k] < 15) {
                                if (hero.paused || hero.attacking) {
                                    drawScore(graphics, blasts[i].posX,
                                              blasts[i].getEndX() - (blasts[i].hitTimers[k] += 2), 10);
                                } else {
                                    drawScore(graphics, blasts[i].posX,
                                              blasts[i].getEndX() - (blasts[i].hitTimers[k] += 2),
                                              hero.walkSpeed);
                                }
                            }
                        }
                        break;
                    }
                    case 1: {
                        blasts[i].updateReverse();
                        blasts[i].render(graphics, coinImage3);
                        int j2 = ImageLoader.randomInt(0, blasts[i].offsets.length - 1);
                        if (blasts[i].frame < 6) {
                            drawFrame(graphics, blasts[i].frame, attackedIcon,
                                      blasts[i].posX + blasts[i].offsets[j2][0],
                                      blasts[i].posY + blasts[i].offsets[j2][1], 33);
                            ++blasts[i].frame;
                        }
                        for (int k2 = 0; k2 < blasts[i].hitTimers.length; ++k2) {
                            if (blasts[i].hitTimers[k2] < 15) {
                                if (hero.paused || hero.attacking) {
                                    drawScore(graphics, blasts[i].posX,
                                              blasts[i].getEndX() - (blasts[i].hitTimers[k2] += 2), 10);
                                } else {
                                    drawScore(graphics, blasts[i].posX,
                                              blasts[i].getEndX() - (blasts[i].hitTimers[k2] += 2),
                                              hero.walkSpeed);
                                }
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (blasts[i].stepCount < 4) {
                            drawStripFrame(graphics, buttonImage, blasts[i].stepCount,
                                           blasts[i].posX, blasts[i].posY, 33);
                            if (blasts[i].stepCount == 3) {
                                blasts[i].mode = 3;
                            }
                            ++blasts[i].stepCount;
                            break;
                        }
                        break;
                    }
                    case 3: {
                        drawAnimDot(graphics, blasts[i].posX, blasts[i].posY);
                        blasts[i].advance();
                        if (blasts[i].isFinished()) {
                            blasts[i].removed = true;
                        }
                        break;
                    }
                }
            }
        }
    }

}
