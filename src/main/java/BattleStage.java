import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleStage extends GameCanvas {
    public Image mapImage;
    public int startX;
    public int startY;
    public int mapIndex = 0;
    public Enemy[] bullets;
    public int loadStep2 = 0;
    public boolean isJumping;
    public TileMap camera;
    public Image[][] tileImages = null;
    public Image hudImage;
    public Image panelImage;
    public Image logoImage;
    public Actor effectActor;
    public Player2 hero;
    public AnimData actorData;
    public AnimData attackData;
    public AnimData headData;
    public Image actorSheet;
    public Image attackImage;
    public ItemMenu itemMenu;
    public static int hitCount;
    public static boolean bossDefeated;
    public Actor input;
    public AnimData dialogPanel;
    public Image flowerImage;
    public GameLevel levelManager;
    public Image appearImage;
    public AnimData appearData;
    public SelectMenu selectMenu;
    public Image blastImage;
    public AnimData blastAnim;
    public KnightActor[] blasts;
    public Image entityImage;
    public AnimData entityAnim;
    public GameEntity[] entities;
    public Image portraitImage;
    public AnimData portraitAnim;
    public Image hitImage;
    public AnimData hitAnim;
    public Image enemyImage;
    public AnimData enemyAnim;
    public ActorSprite[] enemies;
    public Image bombImage;
    public AnimData bombSprite;
    public Bomb[] bombs;
    public Image bossImage;
    public AnimData bossAnim;
    public BossActor[] bossActors;
    public Image doorImage;
    public AnimData doorAnim;
    public Image iceSoldierImage;
    public AnimData snowSprite;
    public BarrierActor[] blocks;
    public Bomb2[] iceSoldierActors;
    public Image npcImage;
    public BagSlot[] npcs;
    public AnimData npcAnim;
    public Image backImage;
    public Viewport viewport;
    public Image bagIcon;
    public int viewStartX;
    public int viewStartY;
    public boolean isDamaged;
    public int attackState;
    public int damageTimer;
    public int frameCount;
    public Coin[] coins;
    public Image coinImage;
    public int menuRow = 0;
    public int equipRow;
    public int selectedSkill;
    public int lastTick;
    public boolean leftFocused = true;
    public int menuState = 0;
    public int menuCount = 1;
    public int buyState = 0;
    public int stepCount;
    public int sellState = 0;
    public ItemActor[] itemActors;
    public byte[] buffer2;
    public int dataLength;
    public String messageText;
    public int cursor;
    public int[] itemStats;
    public boolean needRedraw = true;
    public int[][] itemGrid;
    public String labelText = "身上装备";
    public int attackRange;
    public int bossMaxHp;
    public int[][] pathPoints = new int[50][2];
    public int[] starDx = new int[50];
    public int[] costTable = new int[50];
    public int spellLimit = 16;
    public int dataLength2;
    public Image cursorImage;
    public Image dropIcon;
    public Image buttonImage;
    public static int bonusCount;
    public static int bonusCount2;
    public static int bonusLevel;
    public static int bonusTotal;
    public static int maxSkillSlots = 5;
    public static int maxBagSlots = 5;
    public static int maxRuns = 5;
    public int mouseX;
    public int mouseY;
    public int dragX;
    public int dragY;
    public boolean touchDown;
    public boolean touchMoved;
    public int touchState;
    public int retryCount;
    // Integrity values compared against GuardTable.entries before each screen is drawn
    public static int guardKey0 = 709;
    public static int guardKey1 = 22748;
    public static int guardKey2 = 65103;
    public static int guardKey3 = 49170;
    public static int guardKey4 = 54613;
    public static int guardKey5 = 13488;
    public static int guardKey6 = 56021;
    public static int guardKey7 = 36483;

    /**
     * A new game starts at stage 1, sub-stage 1, on the logo splash (state 0).
     */
    public BattleStage(ActionMIDlet midlet) {
        super.midlet = midlet;
        GameCanvas.shopId = 1;
        GameCanvas.saveSlot = 1;
        setState((byte) 0);
    }

    /**
     * Dispatches painting by state number. Each state number names one screen. State 11 only loads
     * HUD assets and draws nothing, and unknown states draw nothing.
     */
    public final void paint(Graphics graphics) {
        if (BattleStage.guardKey7 != GuardTable.entries[7]) return;
        graphics.setFont(super.font);
        switch (super.state) {
            case 0:
                paintLogoSplash(graphics);
                break;
            case 1:
                paintTransition(graphics);
                break;
            case 2:
                paintMainMenu(graphics);
                break;
            case 3:
                drawGame(graphics);
                break;
            case 4:
                drawLoading2(graphics);
                break;
            case 5:
                paintBagPage(graphics);
                break;
            case 6:
                paintActivePanel(graphics);
                break;
            case 7:
                drawLoading(graphics, super.stageNo, super.difficulty, super.playerLevel);
                break;
            case 8:
                paintEquipMenu(graphics);
                break;
            case 9:
                paintShopScreen(graphics);
                break;
            case 10:
                paintConfirmDialog(graphics);
                break;
            case 11:
                loadHudAssets();
                break;
            case 12:
                drawContinue(graphics);
                break;
            case 13:
                drawSoundMenu(graphics);
                break;
            case 14:
                drawHelp(graphics);
                break;
            case 15:
                drawAbout(graphics);
                break;
            case 16:
                drawLoadingStage(graphics);
                break;
            case 17:
                drawReturnConfirm(graphics);
                break;
            case 18:
                drawOverwriteConfirm(graphics);
                break;
            case 19:
                drawWaitAndGc(graphics);
                break;
            case 20:
                drawIntro(graphics);
                break;
            case 21:
                drawHelpPanel(graphics);
                break;
            case 22:
                drawLoading(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Loading screen for state 22. Tick 0 loads the about text and tick 1 reads the "stage" record
     * into buffer2. Ticks 2 to 11 only animate. At 12 it resets tick and enters play (state 3) in
     * the same call.
     */
    private void drawLoading(Graphics graphics) {
        if (BattleStage.guardKey1 != GuardTable.entries[1]) return;
        switch (super.tick) {
            case 0: this.loadAboutText(); break;
            case 1: ImageLoader.loadBytes(false, buffer2, "stage"); break;
            case 12: super.stageDone = true; break;
        }
        if (super.stageDone) {
            super.tick = 0; super.stageDone = false; setState((byte) 3); return;
        }
        super.tick++;
        graphics.setColor(0x000000); graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff); graphics.drawString("请等待……", 120, 60, 17);
        // The bar grows 10 px per tick and is capped at 100 px once tick passes 10.
        graphics.fillRect(70, 150, 10 * (super.tick > 10 ? 10 : super.tick), 5);
    }

    /**
     * Dialogue box with the portrait at (0, 260). menuState 0 reads the next line. menuState 1
     * types it out until drawTypewriter reports it is finished.
     */
    private void drawHelpPanel(Graphics graphics) {
        if (BattleStage.guardKey7 != GuardTable.entries[7]) return;
        drawSceneBackground(graphics);
        paintStateLayer(graphics);
        graphics.setColor(0x083a60); graphics.fillRect(0, 250, 240, 70);
        graphics.setColor(0x000000); graphics.drawRect(0, 250, 240, 70);
        graphics.setColor(0xffffff); graphics.drawRect(1, 251, 238, 68);
        super.selectedSlot = 0; super.selectedItem = 260;
        graphics.drawImage(super.femaleImage, super.selectedSlot, super.selectedItem, 36);
        switch (menuState) {
            case 0: readNextLine(); menuState = 1; break;
            case 1:
                if (drawTypewriter(graphics, 8, 260, 2)) {
                    // When the line ends, command 2 keeps menuState at 1. Command 3 opens the shop
                    // screen (state 9). Any other command goes back to reading the next line.
                    switch (super.commandType) {
                        case 2: return;
                        case 3: setState((byte) 9); menuState = 0; super.needInit = false; return;
                        default: menuState = 0; return;
                    }
                }
                break;
        }
    }

    /**
     * Intro text over the game scene with an animated orb icon. Any confirm key releases the
     * portrait image and starts play.
     */
    private void drawIntro(Graphics graphics) {
        if (BattleStage.guardKey4 != GuardTable.entries[4]) return;
        paintStateLayer(graphics);
        paintStatusBars(graphics); paintBottomPanel(graphics);
        super.selectedSlot = 0; super.selectedItem = 260;
        graphics.drawImage(super.femaleImage, super.selectedSlot, super.selectedItem, 36);
        graphics.drawString("请集齐9块魔匙,", 10, 260, 20);
        graphics.drawString("诅咒之链,新月指环!", 10, 290, 20);
        if (super.itemCount >= 4) super.itemCount = 0;
        graphics.drawRegion(super.backgroundImage, 0, 14 * (super.itemCount % 4), 14, 14, 0, 150, 260, 20);
        super.itemCount++;
        if (consumeAnyKey(super.confirmKeys)) { releaseFemaleImage(); setState((byte) 3); clearKeys(); }
    }

    /**
     * Key 17 (left, "是") goes to state 16 and key 18 (right, "否") goes to state 19. Keys are
     * cleared only when one of them was consumed.
     */
    private void drawOverwriteConfirm(Graphics graphics) {
        if (BattleStage.guardKey3 != GuardTable.entries[3]) return;
        graphics.setColor(0x000000); graphics.fillRect(0, 0, 240, 320);
        ImageLoader.drawText(graphics, "是否覆盖以前记录?", 120, 160, 17, 0xff, 0xffffff);
        ImageLoader.drawText(graphics, "是", 2, 318, 36, 0xff, 0xffffff);
        ImageLoader.drawText(graphics, "否", 238, 318, 40, 0xff, 0xffffff);
        if (consumeKey((byte) 17)) setState((byte) 16);
        else if (consumeKey((byte) 18)) setState((byte) 19);
        else return;
        clearKeys();
    }

    /**
     * Unlike drawLoading, this sets pending at tick 12 and leaves tick as it is. Whatever handles
     * pending decides the next state.
     */
    private void drawWaitAndGc(Graphics graphics) {
        if (BattleStage.guardKey4 != GuardTable.entries[4]) return;
        // Actor assets load first. The System.gc request two ticks later runs after those
        // allocations.
        switch (super.tick) { case 3: loadActorAssets(); break; case 5: System.gc(); break; case 12: super.stageDone = true; break; }
        if (super.stageDone) { super.pending = true; return; }
        super.tick++;
        graphics.setColor(0x000000); graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff); graphics.drawString("请等待……", 120, 60, 17);
        graphics.fillRect(70, 150, 10 * (super.tick > 10 ? 10 : super.tick), 5);
    }

    /**
     * Yes leads on to the overwrite prompt (state 18). No returns to play (state 3).
     */
    private void drawReturnConfirm(Graphics graphics) {
        if (BattleStage.guardKey0 != GuardTable.entries[0]) return;
        ImageLoader.drawText(graphics, "是否返回主菜单?", 120, 160, 17, 0xff, 0xffffff);
        ImageLoader.drawText(graphics, "是", 2, 318, 36, 0xff, 0xffffff);
        ImageLoader.drawText(graphics, "否", 238, 318, 40, 0xff, 0xffffff);
        if (consumeKey((byte) 17)) setState((byte) 18);
        else if (consumeKey((byte) 18)) setState((byte) 3);
        else return;
        clearKeys();
    }

    /**
     * Same sequence as drawLoading, plus the actor-asset load and gc request. It ends with pending
     * rather than a direct state change.
     */
    private void drawLoadingStage(Graphics graphics) {
        if (BattleStage.guardKey4 != GuardTable.entries[4]) return;
        switch (super.tick) {
            case 0: this.loadAboutText(); break;
            case 1: ImageLoader.loadBytes(false, buffer2, "stage"); break;
            case 3: loadActorAssets(); break;
            case 5: System.gc(); break;
            case 12: super.stageDone = true; break;
        }
        if (super.stageDone) { super.pending = true; return; }
        super.tick++;
        graphics.setColor(0x000000); graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff); graphics.drawString("请等待……", 120, 60, 17);
        graphics.fillRect(70, 150, 10 * (super.tick > 10 ? 10 : super.tick), 5);
    }

    /**
     * No "continue" record means there is nothing to load, so it goes back to the main menu (state
     * 2).
     */
    private void drawContinue(Graphics graphics) {
        if (BattleStage.guardKey3 != GuardTable.entries[3]) return;
        super.buffer = ImageLoader.loadBytes(true, null, "continue");
        if (super.buffer == null) { setState((byte) 2); return; }
        drawLoadGame(graphics);
    }

    /**
     * Loads a saved game across several frames, one step per stageTick. Each paint does one chunk
     * of work and advances the progress bar. Ticks 8 to 11 do nothing but let the bar fill. At 12
     * it sets pending and stops counting.
     */
    private void drawLoadGame(Graphics graphics) {
        if (BattleStage.guardKey0 != GuardTable.entries[0]) return;
        switch (super.stageTick) {
            case 0:
                loadActorAssets(); actorData = ImageLoader.loadAnimData("/ani_actor.dat"); actorSheet = ImageLoader.loadImage("/aa.png"); break;
            case 1:
                ByteArrayInputStream byteStream = new ByteArrayInputStream(super.buffer);
                DataInputStream dataStream = new DataInputStream(byteStream);
                try {
                    // The reads must follow the exact order the save was written: two ints for
                    // shopId and saveSlot, then thirteen hero ints, then one pair per slotLayout
                    // row, then one pair per hitBoxes row. Reordering any read shifts every value
                    // after it.
                    GameCanvas.shopId = dataStream.readInt(); GameCanvas.saveSlot = dataStream.readInt();
                    loadHeroAssets(); attackImage = ImageLoader.loadImage("/zhujue_dead.png");
                    hero = new Player2(actorData, viewport, camera);
                    hero.posX = dataStream.readInt(); hero.posY = dataStream.readInt(); hero.money = dataStream.readInt();
                    hero.health = dataStream.readInt(); hero.maxHealth = dataStream.readInt(); hero.jumpPower = dataStream.readInt();
                    hero.maxJumpPower = dataStream.readInt(); hero.stage = dataStream.readInt(); hero.spawnX = dataStream.readInt();
                    hero.spawnY = dataStream.readInt(); hero.experience = dataStream.readInt(); hero.nextLevelExp = dataStream.readInt();
                    hero.level = dataStream.readInt(); dialogPanel = ImageLoader.loadAnimData("/ani_special.dat");
                    input = new Actor(dialogPanel, viewport, hero); flowerImage = ImageLoader.loadImage("/daohua.png");
                    // A restored stage of 10 or more turns levelUpFlag on again, since that flag
                    // is not stored in the save.
                    if (hero.stage >= 10) hero.levelUpFlag = true;
                    for (int index = 0; index < super.slotLayout.length; index++) { super.slotLayout[index][0] = dataStream.readInt(); super.slotLayout[index][1] = dataStream.readInt(); }
                    for (int index = 0; index < hero.hitBoxes.length; index++) { hero.hitBoxes[index][0] = dataStream.readInt(); hero.hitBoxes[index][1] = dataStream.readInt(); }
                } catch (IOException ex) { ex.printStackTrace(); }
                break;
            case 2: loadStageImages(); break;
            case 3: loadEnemyAssets(); break;
            case 4: loadStageData(false); break;
            case 5: effectActor = new Actor(attackData, viewport, hero); initStageBattle(); break;
            // The camera has to follow the hero before the hero's screen position is taken from
            // the viewport centre.
            case 6: viewport.follow(hero.posX, hero.posY, 80, 80); hero.setScreenPosition(Viewport.centerX(), Viewport.centerY()); break;
            // If there is no stored record, a 10-byte array is used. That covers indices 0 to 9,
            // which updateOrbs reads.
            case 7: buffer2 = ImageLoader.loadBytes(true, null, "stage"); if (buffer2 == null) { buffer2 = new byte[10]; } break;
            case 12: super.needInit = false; super.stageFlag = true; break;
        }
        if (super.stageFlag) { super.pending = true; return; }
        super.stageTick++;
        graphics.setColor(0x000000); graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff); graphics.drawString("装载中……", 120, 60, 17);
        graphics.fillRect(70, 150, 10 * (super.stageTick > 10 ? 10 : super.stageTick), 5);
    }

    /**
     * Pressing confirm resets scrollY and restores the full 240x320 clip before leaving, so the
     * next screen is not drawn inside the scroll area.
     */
    private void drawAbout(Graphics graphics) {
        if (BattleStage.guardKey6 != GuardTable.entries[6]) return;
        if (consumeKey((byte) 17)) { releaseAboutText(); setState((byte) 2); clearKeys(); super.scrollY = 0; graphics.setClip(0, 0, 240, 320); return; }
        graphics.drawImage(super.menuBack, 0, 0, 20); graphics.drawImage(super.menuZ2, super.titleX, 64, 20);
        graphics.drawImage(super.coverJian, 0, 155, 20);
        // The lightning sprite shows on 9 of every 30 frames (count%30 from 21 to 29). Within that
        // window it switches between its two 113-pixel frames every 2 counts.
        if (FrameCounter.count % 30 > 20) graphics.drawRegion(super.menuShandian, 0, 113 * ((FrameCounter.count % 4 < 2) ? 0 : 1), 56, 113, 0, 0, 194, 20);
        ImageLoader.drawText(graphics, "关  于", 142, 90, 17, 0xcccccc, 0xff);
        graphics.drawString("确定", 2, 318, 36);
        drawScrollText(graphics, super.aboutText, 100, 110);
    }

    private void drawHelp(Graphics graphics) {
        if (BattleStage.guardKey2 != GuardTable.entries[2]) return;
        if (consumeKey((byte) 17)) { releaseHelpText(); setState((byte) 2); clearKeys(); super.scrollY = 0; graphics.setClip(0, 0, 240, 320); return; }
        graphics.drawImage(super.menuBack, 0, 0, 20); graphics.drawImage(super.menuZ2, super.titleX, 64, 20);
        graphics.drawImage(super.coverJian, 0, 155, 20);
        if (FrameCounter.count % 30 > 20) graphics.drawRegion(super.menuShandian, 0, 113 * ((FrameCounter.count % 4 < 2) ? 0 : 1), 56, 113, 0, 0, 194, 20);
        ImageLoader.drawText(graphics, "游戏帮助", 142, 90, 17, 0xcccccc, 0xff);
        graphics.drawString("确定", 2, 318, 36);
        drawScrollText(graphics, super.helpText, 100, 110);
    }

    private void drawSoundMenu(Graphics graphics) {
        if (BattleStage.guardKey6 != GuardTable.entries[6]) return;
        if (consumeKey((byte) 17)) { setState((byte) 2); clearKeys(); return; }
        // Keys 10 and 12 pick sound on or off while held. Confirm (17) returns to the main menu.
        if (isKeyHeld((byte) 10)) FrameCounter.soundOn = true;
        else if (isKeyHeld((byte) 12)) FrameCounter.soundOn = false;
        graphics.drawImage(super.menuBack, 0, 0, 20); graphics.drawImage(super.menuZ2, super.titleX, 64, 20);
        graphics.drawImage(super.coverJian, 0, 155, 20);
        if (FrameCounter.count % 30 > 20) graphics.drawRegion(super.menuShandian, 0, 113 * ((FrameCounter.count % 4 < 2) ? 0 : 1), 56, 113, 0, 0, 194, 20);
        graphics.setColor(0xffff00); graphics.drawString("声音", 162, 130, 17);
        graphics.setColor(FrameCounter.soundOn ? 0xffffff : 0x888888); graphics.drawString("开", 142, 190, 17);
        graphics.setColor(!FrameCounter.soundOn ? 0xffffff : 0x888888); graphics.drawString("关", 182, 190, 17);
        graphics.setColor(0xff0000); graphics.drawString("确定", 2, 318, 36);
    }

    /**
     * Runs once per frame while playing. The "升级" box shows while hitTimer is still positive after
     * its decrement, so a timer of N gives N-1 frames. Neither box is drawn while animId is 10.
     */
    private void drawGame(Graphics graphics) {
        if (BattleStage.guardKey5 != GuardTable.entries[5]) return;
        // The sound setting is applied every frame, so changing it in the menu takes effect when
        // play resumes.
        if (FrameCounter.soundOn) super.midiPlayer.setEnabled(true);
        else super.midiPlayer.stop();
        // itemCount cycles through 0 to 3 to pick the orb animation frame. It is incremented once
        // per frame at the end.
        if (super.itemCount >= 4) super.itemCount = 0;
        drawSceneBackground(graphics); drawAnimations(graphics); paintBagItems(graphics);
        updateOrbs(graphics); paintOverlay(graphics);
        if (hero.lastAction != 10) hero.render(graphics, actorSheet);
        if (--hero.hitTimer > 0 && hero.animId != 10) {
            graphics.setColor(0x083a60); graphics.fillRect(70, 106, 100, 30);
            graphics.setColor(0x000000); graphics.drawRect(70, 106, 100, 30);
            graphics.setColor(0xffffff); graphics.drawRect(71, 107, 98, 28);
            graphics.setColor(0xffffff); graphics.drawString("升级", 120, 111, 17);
        }
        // Each frame this box stays up, levelUpFlag is set again. Once the bonus has been shown,
        // the flag stays true.
        if (--hero.bonusTimer > 0 && hero.animId != 10) {
            graphics.setColor(0x083a60); graphics.fillRect(70, 156, 100, 30);
            graphics.setColor(0x000000); graphics.drawRect(70, 156, 100, 30);
            graphics.setColor(0xffffff); graphics.drawRect(71, 157, 98, 28);
            graphics.setColor(0xffffff); graphics.drawString("学会二段蹦", 120, 161, 17);
            hero.levelUpFlag = true;
        }
        drawSprites(graphics); paintStateLayer(graphics); loadStageText(); paintStatusBars(graphics);
        loadCharacterAssets(); runPlayerState(graphics); super.itemCount++;
        // Either soft key opens the return-to-menu confirmation (state 17). Keys are cleared so
        // the same press is not read again on that screen.
        if (consumeKey((byte) 17) || consumeKey((byte) 18)) { setState((byte) 17); clearKeys(); }
    }

    /**
     * Draws and collects the orbs for the current stage. A single collected flag in buffer2 covers
     * every orb in the stage.
     */
    private void updateOrbs(Graphics graphics) {
        if (BattleStage.guardKey4 != GuardTable.entries[4]) return;
        // Pick the collected flag for the current stage and sub-stage
        byte flag = 0;
        // Stages 1 and 5 use one byte each. Stages 2, 3, 4 and 6 use one byte per sub-stage 1 or
        // 2. This gives indices 0 to 9 in order. Any other combination leaves flag at 0, so the
        // orbs are shown.
        lookup: switch (GameCanvas.shopId) {
            case 1: flag = buffer2[0]; break;
            case 2: switch (GameCanvas.saveSlot) { case 1: flag = buffer2[1]; break lookup; case 2: flag = buffer2[2]; break lookup; } break;
            case 3: switch (GameCanvas.saveSlot) { case 1: flag = buffer2[3]; break lookup; case 2: flag = buffer2[4]; break lookup; } break;
            case 4: switch (GameCanvas.saveSlot) { case 1: flag = buffer2[5]; break lookup; case 2: flag = buffer2[6]; break lookup; } break;
            case 5: flag = buffer2[7]; break;
            case 6: switch (GameCanvas.saveSlot) { case 1: flag = buffer2[8]; break lookup; case 2: flag = buffer2[9]; break lookup; } break;
        }
        for (int index = 0; index < itemActors.length; index++) {
            if (flag == 0) {
                itemActors[index].update();
                // Orb frames are 14-pixel rows stacked in backgroundImage. For example, itemCount
                // 3 selects the strip at y = 42.
                graphics.drawRegion(super.backgroundImage, 0, 14 * (super.itemCount % 4), 14, 14, 0, itemActors[index].posX, itemActors[index].posY, 20);
                // Touching an orb raises hero.level by one and marks the record. Setting flag to 1
                // makes later orbs in the loop skip this frame, so only one can be taken per
                // frame.
                if (itemActors[index].collidesWith(hero)) { BattleStage.markFlag(buffer2); hero.level++; flag = 1; }
            }
        }
    }

}
