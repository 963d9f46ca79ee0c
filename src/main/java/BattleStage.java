/*
 * BattleStage is the game's canvas. paint reads the inherited state byte and sends each frame to
 * one screen method: the logos, cover and main menu, the play frame, the shop, the equipment
 * pages, dialogs, confirm prompts and several multi-frame loaders. Screens hand off through
 * setState or the inherited pending flag. Most advance one step per call on a counter (tick,
 * loadStep, loadStep2 or loadGameStep) that also sizes a progress bar. During play, drawGame draws
 * map layers, actors and effects, then updatePlayer routes input by hero.lastAction. Stage content
 * comes from a per-area record that loadStageData reads into typed actor arrays, and the release
 * helpers null those fields before the next load.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BattleStage extends GameCanvas {
    public Image mapImage;
    /**
     * Map-space start position chosen by initMap for the current stage and area. The TileMap
     * receives (startX, startY), while Viewport.create receives them in the opposite order, startY
     * first. A stage/area pair that initMap does not list keeps whatever values were here before.
     */
    public int startX;
    public int startY;
    public int mapIndex = 0;
    /**
     * Fire-elemental actors built by loadStageData from the third section of the stage record,
     * each carrying a FireEffect sprite. drawItems draws them, and the attack, special and spell
     * passes only touch entries whose visible flag is still false.
     */
    public Enemy[] bullets;
    /**
     * Step counter for loadStage. One case runs per paint call, steps 7 to 11 have no case and
     * only fill the bar, and step 12 ends the load, after which the counter goes back to 0.
     */
    public int loadStep2 = 0;
    public boolean isJumping;
    /**
     * Collision and tile map for the current area. initMap creates it, Player2 is built on it, and
     * the landing, ceiling and walk-off checks in the hero state handlers query it.
     */
    public TileMap tileMap;
    /**
     * Cells of 16 by 16 pixels cut from the stage tile sheet by loadTileImages, indexed as [sheet
     * row][sheet column]. drawMap turns a tile value into a cell with tilesPerRow.
     */
    public Image[][] tileImages = null;
    public Image hudImage;
    public Image foregroundImage;
    public Image backdropImage;
    /**
     * Hit actor for the hero's normal attack. Every stage load rebuilds it from attackData, and
     * initStageBattle then swaps in the attack animation of the weapon in worn row 0.
     */
    public Actor effectActor;
    /**
     * The player character. loadStageData creates it for a new game and drawLoadGame for a
     * restored one. loadStage keeps the same instance across area changes and only moves it onto
     * the entry block.
     */
    public Player2 hero;
    /**
     * Hero animation data. updateJumpRise also reads per-frame bounds from it for the ceiling
     * probe, so it must be the same data the hero was built with.
     */
    public AnimData actorData;
    /**
     * Animation handed to effectActor when it is rebuilt. initStageBattle sets it to attackAnim
     * for weapon kinds 1 and 2.
     */
    public AnimData attackData;
    public AnimData bigHeadAnim;
    public Image actorSheet;
    public Image deathImage;
    /**
     * Spell-caster sprite. initStageBattle rebuilds it for weapon kinds 1 and 2, the spell casts
     * place it, and updateSpell draws it during spell phases 1 and 2.
     */
    public ItemMenu mage;
    /**
     * Counts attack presses made during the first and second attack states. comboQueued is raised
     * as soon as this reaches 1. Nothing in this class resets either static, so whatever consumes
     * the combo has to clear them.
     */
    public static int attackPresses;
    public static boolean comboQueued;
    /**
     * Hit actor for the special attack, rebuilt whenever the hero is rebuilt. drawSpecialAttack
     * drives it while hero.specialAttackActive is set.
     */
    public Actor specialActor;
    public AnimData specialAnim;
    public Image specialImage;
    public Image appearImage;
    public AnimData appearData;
    public Image zombieImage;
    public AnimData blastAnim;
    /**
     * Headless-knight actors from the record's knight section, drawn by drawBlasts with
     * headlessKnightImage.
     */
    public KnightActor[] blasts;
    public Image entityImage;
    public AnimData entityAnim;
    /**
     * Flame strip with 40 by 32 frames stacked vertically. It is loaded only for stages 4 to 6 and
     * is drawn under ice soldiers while they are in state 1.
     */
    public Image flameStripImage;
    public AnimData portraitAnim;
    public Image hitImage;
    public AnimData mageAnim;
    public Image enemyImage;
    public AnimData enemyAnim;
    /**
     * Big-head actors from the record's second section, drawn by drawSprites2. They have only a
     * patrol state and an explosion state, with no collectible step.
     */
    public ActorSprite[] enemies;
    public Image boss1Image;
    public AnimData boss1Anim;
    /**
     * Zombie actors drawn by drawBombs. Unlike the other actor kinds, these return to state 0 some
     * frames after being collected.
     */
    public Bomb[] bombs;
    public Image bossImage;
    public AnimData bossAnim;
    /**
     * Boss actors, each with an ice FireEffect, drawn by drawEnemies with a twelve-frame
     * explosion.
     */
    public BossActor[] bossActors;
    public Image iceImage;
    public AnimData doorAnim;
    public Image iceSoldierImage;
    public AnimData snowSprite;
    /**
     * Exit blocks from the record's barrier section. Each one holds a destination stage, area and
     * entry id plus a map rectangle. checkExits and updateHurt copy the destination into the
     * target fields, and loadStage places the hero on the block whose destEntry matches.
     */
    public BarrierActor[] blocks;
    /**
     * Ice-soldier actors drawn by drawMines, with the flame strip under them in state 1.
     */
    public Bomb2[] iceSoldierActors;
    public Image npcImage;
    /**
     * Vendors from the record's last section. The shop screens read npcs[0].goods as the stock, so
     * the first vendor's goods are shown whichever vendor was approached.
     */
    public BagSlot[] npcs;
    public AnimData npcAnim;
    /**
     * Holds the current splash logo between loading and drawing. paintLogoSplash drops the
     * reference right after drawing it.
     */
    public Image logoImage;
    /**
     * Camera for the current area, created by initMap. Actors, exits and tile drawing all take
     * their screen offsets from it.
     */
    public Viewport viewport;
    public Image bagIcon;
    public int viewStartX;
    public int viewStartY;
    public boolean isDamaged;
    public int attackState;
    public int damageTimer;
    /**
     * Frames spent on the current splash logo. paintLogoSplash moves on once it reaches 20 and
     * resets it for the next logo.
     */
    public int frameCount;
    /**
     * Actors built from the coin section with the knight art. They mark themselves finished with
     * spawned where the other kinds use visible, and drawShooters gives them a five-frame
     * explosion.
     */
    public Coin[] coins;
    public Image bigHeadImage;
    /**
     * Row of the status-page cursor, 0 to 2 with wrap-around, drawn at y = 122 + 32 * menuRow. For
     * example, row 2 sits at y = 186.
     */
    public int menuRow = 0;
    /**
     * Row of the equipment-grid cursor, derived from selectedSlot on each blinking frame: 0 for
     * cells 0 to 2 and 1 for cells 3 to 5.
     */
    public int equipRow;
    /**
     * Selected cell of the six-cell equipment grid. The wear and remove pop-ups use it as the row
     * of hero.bag or worn they act on, and both reset it to 0 after acting.
     */
    public int selectedSlot;
    public int statusPage;
    /**
     * Which of the two options in the wear or remove pop-up is highlighted. True means the left
     * one, the wear or take-off action.
     */
    public boolean leftFocused = true;
    /**
     * Step of the dialog screens: 0 reads the next script line and picks the speaker, 1 types it
     * out until drawTypewriter reports the line finished.
     */
    public int menuState = 0;
    public int shopList = 1;
    /**
     * 0 while browsing the buy list, 1 while its yes/no prompt or result message is up.
     */
    public int buyState = 0;
    public int stepCount;
    /**
     * Same as buyState, for the sell list.
     */
    public int sellState = 0;
    /**
     * Orbs of the current area, read from the record's orb section. updateOrbs draws and collects
     * them.
     */
    public ItemActor[] itemActors;
    /**
     * One collected flag per stage/area pair, ten entries in all, read and written as the "stage"
     * record. updateOrbs and markStageCleared map stage 1 to index 0 through stage 6 area 2 to
     * index 9, so the array needs at least ten entries.
     */
    public byte[] buffer2;
    public int coverTick;
    public String messageText;
    public int bounceTickY;
    /**
     * Stats of the item under the shop cursor, refreshed by the list painter on every frame. By
     * the labels drawn, index 0 is the price, 1 attack, 2 defence, 3 health and 4 magic.
     */
    public int[] itemStats;
    public boolean bouncingDown = true;
    public int[][] itemGrid;
    /**
     * Heading drawn on the equipment page. It follows which list activeList points at, and
     * paintStatusPage resets it to the worn label.
     */
    public String labelText = "身上装备";
    /**
     * Spell interval set from the weapon level in initStageBattle. Because the test is spellTick >
     * spellInterval, a flash comes every spellInterval + 1 frames.
     */
    public int spellInterval;
    /**
     * Stage of the shared spell sequence: 0 appear, 1 caster shown, 2 weather and damage, 3
     * vanish. updateSpell moves it on and sets it back to 0 when the spell ends.
     */
    public int spellPhase;
    /**
     * Positions of 50 weather particles shared by rain and snow. initStageBattle re-seeds them for
     * the weapon in use, with rain spread over twice the screen width.
     */
    public int[][] weatherPoints = new int[50][2];
    /**
     * Streak sizes per rain particle, filled by initRainPoints so that later particles draw longer
     * streaks.
     */
    public int[] rainDx = new int[50];
    public int[] rainDy = new int[50];
    /**
     * Pixels each particle moves per frame. initStageBattle sets it to 18 for both spell weapons,
     * replacing the initial 16.
     */
    public int weatherSpeed = 16;
    public int dataLength2;
    public Image cloudImage;
    public Image fireElementalImage;
    public Image explosionImage;
    /**
     * Horizontal scroll of the backdrop layer, changed through scrollBackdrop. It can grow without
     * bound, since drawBackdropScroll wraps it modulo 240 when drawing.
     */
    public static int backdropX;
    public static int bonusCount2;
    /**
     * Scroll of the cloud layer, moved by scrollClouds and wrapped modulo 240 by drawCloudScroll.
     */
    public static int cloudX;
    /**
     * Scroll of the foreground layer, moved by scrollForeground and wrapped modulo 240 by
     * drawForegroundScroll.
     */
    public static int foregroundX;
    /**
     * Per-layer step sizes assigned by loadStageImages for each stage. Stages that skip a field
     * leave the previous stage's value in place.
     */
    public static int backdropStep = 5;
    public static int foregroundStep = 5;
    public static int cloudStep = 5;
    /**
     * Offsets of the stage 6 backdrop, each kept between -10 and 0 by drawBackdropBounce.
     */
    public int bounceX;
    public int bounceY;
    public int bounceStepX;
    public int bounceStepY;
    /**
     * Direction flags for the bounce. bouncingRight starts false, so X first moves towards -10.
     * bouncingDown starts true, but because bounceY starts at 0, the first call flips it and Y
     * also heads towards -10.
     */
    public boolean bouncingRight;
    public boolean touchMoved;
    public int touchState;
    public int retryCount;
    /**
     * Index of the splash logo being shown. Logos 0 and 1 are shown, and reaching 2 leaves the
     * splash for the cover.
     */
    public int logoIndex;
    public int coverPhase = 0;
    /**
     * Shared flag. paintLogoSplash uses it to mean the current logo has been loaded, and
     * drawLoading2 uses it to mean the new-game load has finished. Leaving the splash sets it
     * false, so the new-game loader does not start from a stale true.
     */
    public boolean loadDone;
    /**
     * Cursor in the shop lists, shared by buy and sell. It goes back to 0 after every confirmed
     * purchase or sale and whenever key 13 switches lists.
     */
    public int shopCursor;
    /**
     * Result text shown in the buy or sell pop-up while messageTimer counts down.
     */
    public String shopMessage;
    public int messageTimer;
    /**
     * Completion flag for loadStage. Step 12 sets it, and the same call clears it again as the
     * load hands back to play.
     */
    public boolean paused;
    public AnimData fireElementalAnim;
    public AnimData iceSoldierAnim;
    public AnimData attackAnim;
    /**
     * List shown on the equipment page. paintStatusPage points it at worn before opening the page,
     * and the page's up and down keys switch it between worn and hero.bag.
     */
    public int[][] activeList;
    /**
     * Goes false after a take-off finds no empty bag slot. The remove pop-up then shows the
     * full-bag notice until key 18 closes it and sets this back to true.
     */
    public boolean hasRoom = true;
    public Image attackedIcon;
    public Image flameImage;
    public AnimData flameAnim;
    public Image waterElementalImage;
    public AnimData iceAnim;
    public AnimData headlessKnightAnim;
    public AnimData zombieAnim;
    /**
     * Damage area for spells. addActorsToSpellDamage feeds it live actors during spell phase 2,
     * and its phase field also counts the frames of spell phases 1 and 2.
     */
    public MoveEffect spellDamage;
    /**
     * Appear/vanish animation at the caster's spot. Spell phases 0 and 3 wait for its done flag
     * before moving on.
     */
    public AppearEffect appearEffect;
    /**
     * Water-elemental actors from the record's trap section, each with an ice FireEffect, drawn by
     * drawWalkers.
     */
    public Trap[] walkers;
    /**
     * Frame counter for the collectible-dot animation. drawActors keeps it in 0 to 5, which
     * matches the six frames of the money strip.
     */
    public int animTick;
    /**
     * Frame of the death animation, advanced by updateDeath and reset to 0 when the death screen
     * hands over to the release screen.
     */
    public int deathFrame;
    /**
     * Step counter for the new-game loader run by drawLoading2.
     */
    public int loadStep;
    public Image mageImage;
    public Image headlessKnightImage;
    public AnimData waterElementalAnim;
    public Image moneyImage;
    /**
     * Number of 16-pixel cells per row of the current tile sheet. loadTileImages sets it with the
     * sheet, and drawMap uses it to split a tile value into row and column.
     */
    public int tilesPerRow;
    /**
     * Extra vertical offset for the cloud layer, added to its base y of 56.
     */
    public static int cloudOffsetY;
    // Integrity values compared against GuardTable.keys before each screen is drawn
    public static int guardKey0 = 709;
    public static int guardKey1 = 22748;
    public static int guardKey2 = 65103;
    public static int guardKey3 = 49170;
    public static int guardKey4 = 54613;
    public static int guardKey5 = 13488;
    public static int guardKey6 = 56021;
    public static int guardKey7 = 36483;

    /**
     * Sets the game to stage 1, area 1 and starts in state 0, the splash logos. The midlet
     * reference goes into the inherited field before setState runs.
     */
    public BattleStage(ActionMIDlet midlet) {
        super.midlet = midlet;
        GameCanvas.stage = 1;
        GameCanvas.area = 1;
        setState((byte) 0);
    }

    /**
     * Draws one frame of the screen named by the inherited state byte. Many screens call setState
     * or set pending while drawing, so the next call may land in a different method. States
     * outside 0 to 22 draw nothing.
     */
    public final void paint(Graphics graphics) {
        if (BattleStage.guardKey7 != GuardTable.keys[7]) return;
        graphics.setFont(super.font);
        switch (super.state) {
            case 0:
                paintLogoSplash(graphics);
                break;
            case 1:
                paintCover(graphics);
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
                paintStatusPage(graphics);
                break;
            case 6:
                paintEquipScreen(graphics);
                break;
            case 7:
                loadStage(graphics, super.targetStage, super.targetArea, super.targetEntry);
                break;
            case 8:
                paintStoryDialog(graphics);
                break;
            case 9:
                paintShopScreen(graphics);
                break;
            case 10:
                paintStageText(graphics);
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
                drawGateNotice(graphics);
                break;
            case 21:
                drawShopTalk(graphics);
                break;
            case 22:
                drawLoading(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * State 22, reached from the status page: saves the game and the collected flags, then returns
     * to play. Tick 0 runs saveGame, tick 1 writes buffer2 as the "stage" record, and tick 12 ends
     * the screen, so the whole run takes 13 calls. This screen clears tick itself before play
     * resumes.
     */
    private void drawLoading(Graphics graphics) {
        if (BattleStage.guardKey1 != GuardTable.keys[1]) return;
        switch (super.tick) {
            case 0: saveGame(); break;
            case 1: ImageLoader.loadBytes(false, buffer2, "stage"); break;
            case 12: super.stageDone = true; break;
        }
        if (super.stageDone) {
            super.tick = 0; super.stageDone = false; setState((byte) 3); return;
        }
        super.tick++;
        // The bar grows 10 pixels per tick up to 100, so it is full from tick 10 while the last
        // two ticks pass.
        graphics.setColor(0x000000); graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff); graphics.drawString("请等待……", 120, 60, 17);
        graphics.fillRect(70, 150, 10 * (super.tick > 10 ? 10 : super.tick), 5);
    }

    /**
     * State 21: the vendor's greeting before the shop opens, with the map and foreground behind a
     * bottom panel and the female portrait. Script command 3 at the end of a line opens the shop
     * screen, state 9, command 2 keeps the finished line on screen, and any other command reads
     * the next line on the following call.
     */
    private void drawShopTalk(Graphics graphics) {
        if (BattleStage.guardKey7 != GuardTable.keys[7]) return;
        drawMap(graphics);
        drawForegroundLayer(graphics);
        graphics.setColor(0x083a60); graphics.fillRect(0, 250, 240, 70);
        graphics.setColor(0x000000); graphics.drawRect(0, 250, 240, 70);
        graphics.setColor(0xffffff); graphics.drawRect(1, 251, 238, 68);
        // Anchor 36 is BOTTOM|LEFT, so the portrait's bottom-left corner sits at (0, 260) on the
        // panel.
        super.speakerX = 0; super.speakerY = 260;
        graphics.drawImage(super.femaleImage, super.speakerX, super.speakerY, 36);
        switch (menuState) {
            case 0: readNextLine(); menuState = 1; break;
            case 1:
                if (drawTypewriter(graphics, 8, 260, 2)) {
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
     * State 20: shown when an exit to stage 6 area 2 is refused. It cycles the orb icon next to
     * the notice, waits for a confirm key, then frees the portrait, returns to play and clears
     * keys so the same press does not act again.
     */
    private void drawGateNotice(Graphics graphics) {
        if (BattleStage.guardKey4 != GuardTable.keys[4]) return;
        drawForegroundLayer(graphics);
        paintStatusBars(graphics); paintBottomPanel(graphics);
        super.speakerX = 0; super.speakerY = 260;
        graphics.drawImage(super.femaleImage, super.speakerX, super.speakerY, 36);
        graphics.drawString("请集齐9块魔匙,", 10, 260, 20);
        graphics.drawString("诅咒之链,新月指环!", 10, 290, 20);
        // orbFrame is wrapped here and advanced once per call, so the icon steps through its four
        // 14-pixel frames at one frame per paint.
        if (super.orbFrame >= 4) super.orbFrame = 0;
        graphics.drawRegion(super.orbImage, 0, 14 * (super.orbFrame % 4), 14, 14, 0, 150, 260, 20);
        super.orbFrame++;
        if (consumeAnyKey(super.confirmKeys)) { releaseFemaleImage(); setState((byte) 3); clearKeys(); }
    }

    /**
     * State 18: asks whether to overwrite the save. Key 17 goes to state 16, which saves and then
     * releases everything, and key 18 goes to state 19, which releases without saving. Keys are
     * cleared only when one of the two was taken; on other frames the method returns before
     * clearKeys.
     */
    private void drawOverwriteConfirm(Graphics graphics) {
        if (BattleStage.guardKey3 != GuardTable.keys[3]) return;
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
     * State 19: frees all stage resources at tick 3 and runs the collector at tick 5, then at tick
     * 12 sets pending and stops counting. tick keeps its final value of 12 here rather than being
     * cleared.
     */
    private void drawWaitAndGc(Graphics graphics) {
        if (BattleStage.guardKey4 != GuardTable.keys[4]) return;
        switch (super.tick) { case 3: releaseAll(); break; case 5: System.gc(); break; case 12: super.stageDone = true; break; }
        if (super.stageDone) { super.pending = true; return; }
        super.tick++;
        graphics.setColor(0x000000); graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff); graphics.drawString("请等待……", 120, 60, 17);
        graphics.fillRect(70, 150, 10 * (super.tick > 10 ? 10 : super.tick), 5);
    }

    /**
     * State 17, entered from play with key 17 or 18. The prompt is drawn over the last frame
     * without clearing the screen. Key 17 moves to the overwrite prompt and key 18 returns to
     * play.
     */
    private void drawReturnConfirm(Graphics graphics) {
        if (BattleStage.guardKey0 != GuardTable.keys[0]) return;
        ImageLoader.drawText(graphics, "是否返回主菜单?", 120, 160, 17, 0xff, 0xffffff);
        ImageLoader.drawText(graphics, "是", 2, 318, 36, 0xff, 0xffffff);
        ImageLoader.drawText(graphics, "否", 238, 318, 40, 0xff, 0xffffff);
        if (consumeKey((byte) 17)) setState((byte) 18);
        else if (consumeKey((byte) 18)) setState((byte) 3);
        else return;
        clearKeys();
    }

    /**
     * State 16: the save steps of drawLoading followed by the release and collector steps of
     * drawWaitAndGc, ending with pending set at tick 12 instead of a return to play.
     */
    private void drawLoadingStage(Graphics graphics) {
        if (BattleStage.guardKey4 != GuardTable.keys[4]) return;
        switch (super.tick) {
            case 0: saveGame(); break;
            case 1: ImageLoader.loadBytes(false, buffer2, "stage"); break;
            case 3: releaseAll(); break;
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
     * State 12: reads the "continue" record on every call before running one loader step, so step
     * 1 parses whatever the latest read returned. With no record the main menu, state 2, comes
     * back.
     */
    private void drawContinue(Graphics graphics) {
        if (BattleStage.guardKey3 != GuardTable.keys[3]) return;
        super.data = ImageLoader.loadBytes(true, null, "continue");
        if (super.data == null) { setState((byte) 2); return; }
        drawLoadGame(graphics);
    }

    /**
     * Loads a saved game across several frames, one step per loadGameStep. Each paint does one
     * chunk of work and advances the progress bar. Ticks 8 to 11 do nothing but let the bar fill.
     * At 12 it sets pending and stops counting.
     */
    private void drawLoadGame(Graphics graphics) {
        if (BattleStage.guardKey0 != GuardTable.keys[0]) return;
        switch (super.loadGameStep) {
            case 0:
                // Step 0 drops every stage resource, including any game in progress, before
                // loading the hero animation and sheet that the restored Player2 needs in step 1.
                releaseAll(); actorData = ImageLoader.loadAnim("/ani_actor.dat"); actorSheet = ImageLoader.loadImage("/aa.png"); break;
            case 1:
                ByteArrayInputStream byteStream = new ByteArrayInputStream(super.data);
                DataInputStream dataStream = new DataInputStream(byteStream);
                // If the record is short or a read fails, the catch prints the trace and the reads
                // stop at the failing field. The hero fields after it keep whatever values they
                // had, and the later steps still run on what was read.
                try {
                    // The reads must follow the exact order the save was written: two ints for
                    // stage and area, then thirteen hero ints, then one pair per worn
                    // row, then one pair per bag row. Reordering any read shifts every value
                    // after it.
                    GameCanvas.stage = dataStream.readInt(); GameCanvas.area = dataStream.readInt();
                    // initMap has to run between the stage/area reads and the Player2 constructor,
                    // because the hero is built on the tileMap and viewport that initMap creates
                    // for the restored area.
                    initMap(); deathImage = ImageLoader.loadImage("/zhujue_dead.png");
                    hero = new Player2(actorData, viewport, tileMap);
                    hero.posX = dataStream.readInt(); hero.posY = dataStream.readInt(); hero.money = dataStream.readInt();
                    hero.health = dataStream.readInt(); hero.maxHealth = dataStream.readInt(); hero.magic = dataStream.readInt();
                    hero.maxMagic = dataStream.readInt(); hero.level = dataStream.readInt(); hero.hpPotions = dataStream.readInt();
                    hero.mpPotions = dataStream.readInt(); hero.experience = dataStream.readInt(); hero.nextLevelExp = dataStream.readInt();
                    hero.orbs = dataStream.readInt(); specialAnim = ImageLoader.loadAnim("/ani_special.dat");
                    specialActor = new Actor(specialAnim, viewport, hero); specialImage = ImageLoader.loadImage("/daohua.png");
                    // A restored level of 10 or more turns airJumpEnabled on again, since that flag
                    // is not stored in the save.
                    if (hero.level >= 10) hero.airJumpEnabled = true;
                    for (int index = 0; index < super.worn.length; index++) { super.worn[index][0] = dataStream.readInt(); super.worn[index][1] = dataStream.readInt(); }
                    for (int index = 0; index < hero.bag.length; index++) { hero.bag[index][0] = dataStream.readInt(); hero.bag[index][1] = dataStream.readInt(); }
                } catch (IOException ex) { ex.printStackTrace(); }
                break;
            // Steps 2 to 4 follow loadStage: images for the restored stage, the tile sheet, then
            // the stage record with isLoad false. The false flag skips the record's own hero
            // entry, so the restored hero is kept.
            case 2: loadStageImages(); break;
            case 3: loadTileImages(); break;
            case 4: loadStageData(false); break;
            // effectActor is created only after loadStageData has rebuilt the actors, then
            // initStageBattle applies the restored worn items to attack, defence and the weapon
            // assets.
            case 5: effectActor = new Actor(attackData, viewport, hero); initStageBattle(); break;
            // Centers the camera on the restored position, then gives the hero screen coordinates
            // from the new offsets, so the first play frame draws it in place.
            case 6: viewport.centerOn(hero.posX, hero.posY, 80, 80); hero.setScreenPosition(Viewport.getOffsetX(), Viewport.getOffsetY()); break;
            // Without a stored "stage" record, a zeroed ten-entry array is used, which leaves
            // every area's orb uncollected.
            case 7: buffer2 = ImageLoader.loadBytes(true, null, "stage"); if (buffer2 == null) { buffer2 = new byte[10]; } break;
            // Clearing needInit here keeps checkStoryEvents from opening the stage 1 intro after a
            // restore. loadGameDone then ends the loader on this same call.
            case 12: super.needInit = false; super.loadGameDone = true; break;
        }
        if (super.loadGameDone) { super.pending = true; return; }
        super.loadGameStep++;
        graphics.setColor(0x000000); graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff); graphics.drawString("装载中……", 120, 60, 17);
        graphics.fillRect(70, 150, 10 * (super.loadGameStep > 10 ? 10 : super.loadGameStep), 5);
    }

    /**
     * State 15: the about text over the menu background. Key 17 frees the text, resets the scroll,
     * restores the full-screen clip that the scroll view narrows, and returns to the main menu.
     */
    private void drawAbout(Graphics graphics) {
        if (BattleStage.guardKey6 != GuardTable.keys[6]) return;
        if (consumeKey((byte) 17)) { releaseAboutText(); setState((byte) 2); clearKeys(); super.scrollY = 0; graphics.setClip(0, 0, 240, 320); return; }
        graphics.drawImage(super.menuBack, 0, 0, 20); graphics.drawImage(super.menuZ2, super.titleX, 64, 20);
        graphics.drawImage(super.menuJian, 0, 155, 20);
        // The lightning strip shows on 9 of every 30 frames, the remainders 21 to 29, alternating
        // between its two 113-pixel frames every two frames.
        if (FrameCounter.count % 30 > 20) graphics.drawRegion(super.menuShandian, 0, 113 * ((FrameCounter.count % 4 < 2) ? 0 : 1), 56, 113, 0, 0, 194, 20);
        ImageLoader.drawText(graphics, "关  于", 142, 90, 17, 0xcccccc, 0xff);
        graphics.drawString("确定", 2, 318, 36);
        drawScrollText(graphics, super.aboutText, 100, 110);
    }

    /**
     * State 14: the same layout and exit handling as the about screen, showing the help text
     * instead.
     */
    private void drawHelp(Graphics graphics) {
        if (BattleStage.guardKey2 != GuardTable.keys[2]) return;
        if (consumeKey((byte) 17)) { releaseHelpText(); setState((byte) 2); clearKeys(); super.scrollY = 0; graphics.setClip(0, 0, 240, 320); return; }
        graphics.drawImage(super.menuBack, 0, 0, 20); graphics.drawImage(super.menuZ2, super.titleX, 64, 20);
        graphics.drawImage(super.menuJian, 0, 155, 20);
        if (FrameCounter.count % 30 > 20) graphics.drawRegion(super.menuShandian, 0, 113 * ((FrameCounter.count % 4 < 2) ? 0 : 1), 56, 113, 0, 0, 194, 20);
        ImageLoader.drawText(graphics, "游戏帮助", 142, 90, 17, 0xcccccc, 0xff);
        graphics.drawString("确定", 2, 318, 36);
        drawScrollText(graphics, super.helpText, 100, 110);
    }

    /**
     * State 13: music toggle. Holding key 10 turns music on and key 12 turns it off, with the
     * chosen option drawn white and the other grey. Key 17 returns to the main menu.
     */
    private void drawSoundMenu(Graphics graphics) {
        if (BattleStage.guardKey6 != GuardTable.keys[6]) return;
        if (consumeKey((byte) 17)) { setState((byte) 2); clearKeys(); return; }
        if (isKeyHeld((byte) 10)) FrameCounter.musicOn = true;
        else if (isKeyHeld((byte) 12)) FrameCounter.musicOn = false;
        graphics.drawImage(super.menuBack, 0, 0, 20); graphics.drawImage(super.menuZ2, super.titleX, 64, 20);
        graphics.drawImage(super.menuJian, 0, 155, 20);
        if (FrameCounter.count % 30 > 20) graphics.drawRegion(super.menuShandian, 0, 113 * ((FrameCounter.count % 4 < 2) ? 0 : 1), 56, 113, 0, 0, 194, 20);
        graphics.setColor(0xffff00); graphics.drawString("声音", 162, 130, 17);
        graphics.setColor(FrameCounter.musicOn ? 0xffffff : 0x888888); graphics.drawString("开", 142, 190, 17);
        graphics.setColor(!FrameCounter.musicOn ? 0xffffff : 0x888888); graphics.drawString("关", 182, 190, 17);
        graphics.setColor(0xff0000); graphics.drawString("确定", 2, 318, 36);
    }

    /**
     * Runs once per frame while playing. The "升级" box shows while levelUpTimer is still positive
     * after its decrement, so a timer of N gives N-1 frames. Neither box is drawn while animId is 10.
     */
    private void drawGame(Graphics graphics) {
        if (BattleStage.guardKey5 != GuardTable.keys[5]) return;
        // Music follows the toggle on every frame, so a change made in the sound menu applies as
        // soon as play is drawn.
        if (FrameCounter.musicOn) super.midiPlayer.play(true);
        else super.midiPlayer.stop();
        // orbFrame cycles through 0 to 3 to pick the orb animation frame. It is incremented once
        // per frame at the end.
        if (super.orbFrame >= 4) super.orbFrame = 0;
        // The call order sets the layering: map and backdrops first, then actors, dropped items,
        // orbs and attack or spell effects, then the hero, and the HUD near the end.
        drawMap(graphics); drawActors(graphics); paintBagItems(graphics);
        updateOrbs(graphics); drawStageEffects(graphics);
        // During death, state 10, updateDeath draws the death animation instead of the hero
        // sprite.
        if (hero.lastAction != 10) hero.render(graphics, actorSheet);
        if (--hero.levelUpTimer > 0 && hero.animId != 10) {
            graphics.setColor(0x083a60); graphics.fillRect(70, 106, 100, 30);
            graphics.setColor(0x000000); graphics.drawRect(70, 106, 100, 30);
            graphics.setColor(0xffffff); graphics.drawRect(71, 107, 98, 28);
            graphics.setColor(0xffffff); graphics.drawString("升级", 120, 111, 17);
        }
        // Each frame this box stays up, airJumpEnabled is set again. Once the notice has been
        // shown, the flag stays true.
        if (--hero.airJumpTimer > 0 && hero.animId != 10) {
            graphics.setColor(0x083a60); graphics.fillRect(70, 156, 100, 30);
            graphics.setColor(0x000000); graphics.drawRect(70, 156, 100, 30);
            graphics.setColor(0xffffff); graphics.drawRect(71, 157, 98, 28);
            graphics.setColor(0xffffff); graphics.drawString("学会二段蹦", 120, 161, 17);
            hero.airJumpEnabled = true;
        }
        // checkExits may switch state here, and updatePlayer still runs for the rest of this frame
        // before the new screen takes over.
        paintNpcLayer(graphics); drawForegroundLayer(graphics); checkExits(); paintStatusBars(graphics);
        checkStoryEvents(); updatePlayer(graphics); super.orbFrame++;
        // Keys 17 and 18 both open the return-to-menu prompt, state 17.
        if (consumeKey((byte) 17) || consumeKey((byte) 18)) { setState((byte) 17); clearKeys(); }
    }

    /**
     * Draws and collects the orbs of the current area, unless the area's flag in buffer2 is
     * already set. Once an orb is taken the flag is set, so on later frames none of that area's
     * orbs are drawn or collected, and each area yields one orb per record.
     */
    private void updateOrbs(Graphics graphics) {
        if (BattleStage.guardKey4 != GuardTable.keys[4]) return;
        // Pick the collected flag for the current stage and sub-stage
        byte flag = 0;
        // Uses the same index mapping as markStageCleared: stage 1 is index 0, stage 2 areas 1 and
        // 2 are 1 and 2, and so on up to stage 6 area 2 at index 9. An unlisted stage or area
        // leaves flag at 0.
        lookup: switch (GameCanvas.stage) {
            case 1: flag = buffer2[0]; break;
            case 2: switch (GameCanvas.area) { case 1: flag = buffer2[1]; break lookup; case 2: flag = buffer2[2]; break lookup; } break;
            case 3: switch (GameCanvas.area) { case 1: flag = buffer2[3]; break lookup; case 2: flag = buffer2[4]; break lookup; } break;
            case 4: switch (GameCanvas.area) { case 1: flag = buffer2[5]; break lookup; case 2: flag = buffer2[6]; break lookup; } break;
            case 5: flag = buffer2[7]; break;
            case 6: switch (GameCanvas.area) { case 1: flag = buffer2[8]; break lookup; case 2: flag = buffer2[9]; break lookup; } break;
        }
        for (int index = 0; index < itemActors.length; index++) {
            if (flag == 0) {
                itemActors[index].update();
                // Orb frames are 14-pixel rows stacked in orbImage. For example, orbFrame
                // 3 selects the strip at y = 42.
                graphics.drawRegion(super.orbImage, 0, 14 * (super.orbFrame % 4), 14, 14, 0, itemActors[index].posX, itemActors[index].posY, 20);
                // Touching an orb raises hero.orbs by one and marks the record. Setting flag to 1
                // makes later orbs in the loop skip this frame, so only one can be taken per
                // frame.
                if (itemActors[index].collidesWith(hero)) { BattleStage.markStageCleared(buffer2); hero.orbs++; flag = 1; }
            }
        }
    }

    // Sets the flag that belongs to the current stage and sub-stage.
    private static void markStageCleared(byte[] flags) {
        if (guardKey0 != GuardTable.keys[0]) {
            return;
        }
        // Stages 1 and 5 own one flag each, stages 2, 3, 4 and 6 own two, chosen by area 1 or
        // 2. Any other id or sub-id leaves the array untouched, so flags needs at least 10
        // entries.
        switch (GameCanvas.stage) {
            case 1:
                flags[0] = 1;
                return;
            case 2:
                switch (GameCanvas.area) {
                    case 1:
                        flags[1] = 1;
                        return;
                    case 2:
                        flags[2] = 1;
                        return;
                    default:
                        return;
                }
            case 3:
                switch (GameCanvas.area) {
                    case 1:
                        flags[3] = 1;
                        return;
                    case 2:
                        flags[4] = 1;
                        return;
                    default:
                        return;
                }
            case 4:
                switch (GameCanvas.area) {
                    case 1:
                        flags[5] = 1;
                        return;
                    case 2:
                        flags[6] = 1;
                        return;
                    default:
                        return;
                }
            case 5:
                flags[7] = 1;
                return;
            case 6:
                switch (GameCanvas.area) {
                    case 1:
                        flags[8] = 1;
                        return;
                    case 2:
                        flags[9] = 1;
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    private void drawForegroundLayer(Graphics graphics) {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
        // Only stages 1, 4 and 5 have a foreground layer.
        switch (GameCanvas.stage) {
            case 1:
            case 4:
            case 5:
                drawForegroundScroll(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * State 2: main menu with a six-entry cursor. Music follows the toggle, the cursor blinks
     * between two frame pairs, keys 2 or 11 move it up and 8 or 13 down with wrap-around, and a
     * confirm key sets pending, leaving menuEntry for whatever handles the pending screen change.
     */
    private void paintMainMenu(Graphics graphics) {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
        System.out.println(2);
        if (FrameCounter.musicOn) {
            this.midiPlayer.play(true);
        } else {
            this.midiPlayer.stop();
        }
        graphics.drawImage(this.menuBack, 0, 0, 20);
        graphics.drawImage(this.menuZ2, this.titleX, 64, 20);
        graphics.drawImage(this.menuJian, 0, 155, 20);
        if (FrameCounter.count % 30 > 20) {
            graphics.drawRegion(this.menuShandian, 0, (FrameCounter.count % 4 < 2 ? 0 : 1) * 113, 56, 113, 0, 0, 194, 20);
        }
        graphics.drawImage(this.menuWords, 125, 90, 20);
        // Frames where count % 6 is 4 or 5 show the first pair of cursor frames, 0 or 1 the second
        // pair, and 2 or 3 neither, which gives the blink.
        if (FrameCounter.count % 6 > 3) {
            // The cursor row is 93 + menuEntry * 24, so entry 5 sits at y = 213.
            graphics.drawRegion(this.menuChoose, 0, 0, 13, 13, 0, 110, 93 + (this.menuEntry * 24), 20);
            graphics.drawRegion(this.menuChoose, 0, 26, 13, 13, 0, 191, 93 + (this.menuEntry * 24), 20);
        }
        if (FrameCounter.count % 6 < 2) {
            graphics.drawRegion(this.menuChoose, 0, 13, 13, 13, 0, 110, 93 + (this.menuEntry * 24), 20);
            graphics.drawRegion(this.menuChoose, 0, 39, 13, 13, 0, 191, 93 + (this.menuEntry * 24), 20);
        }
        if (consumeKey((byte) 2) || consumeKey((byte) 11)) {
            // Entry 0 wraps to 5 and entry 5 wraps to 0. For example, pressing down on entry 5
            // selects entry 0, drawn at y = 93.
            this.menuEntry--;
            if (this.menuEntry < 0) {
                this.menuEntry = 5;
            }
        }
        if (consumeKey((byte) 8) || consumeKey((byte) 13)) {
            this.menuEntry++;
            if (this.menuEntry > 5) {
                this.menuEntry = 0;
            }
        }
        // loadShopAssets acts here as the menu's confirm check, and keys are cleared a second time
        // when it reports a confirm.
        if (loadShopAssets()) {
            clearKeys();
        }
    }

    /**
     * Returns true and sets pending when a confirm key was taken this frame. With no key trigger
     * it returns false at once. Otherwise it clears all keys whether or not a confirm key was
     * among them, so an unrelated press is dropped.
     */
    private boolean loadShopAssets() {
        if (guardKey6 != GuardTable.keys[6]) {
            return false;
        }
        if (this.keyTrigger == 0) {
            return false;
        }
        boolean pressed = false;
        if (consumeAnyKey(this.confirmKeys)) {
            this.pending = true;
            pressed = true;
        }
        clearKeys();
        return pressed;
    }

    private void paintCover(Graphics graphics) {
        if (guardKey4 != GuardTable.keys[4]) {
            return;
        }
        // State 1: the cover animation. The background is drawn every frame, and coverPhase
        // chooses between the slides, the image swap and the final wait for a key.
        graphics.drawImage(this.coverBack, 0, 0, 20);
        // The cover slides in stages. State 0 moves left 35 per frame until titleX drops below
        // -15, state 1 moves right and clamps at 10, and state 2 moves back and clamps at 0. State
        // 4 swaps the image, and state 5 waits for a key. State 3 is never set here.
        switch (this.coverPhase) {
            case 0:
                // For example, from titleX 0 one step gives -35, which is below -15, so the next
                // call switches to phase 1 and starts moving back.
                if (this.titleX >= -15) {
                    this.titleX -= 35;
                } else {
                    this.coverPhase = 1;
                }
                graphics.drawImage(this.coverZ1, this.titleX, 64, 20);
                graphics.drawImage(this.coverJian, 0, 155, 20);
                if (FrameCounter.count % 30 > 20) {
                    graphics.drawRegion(this.coverShandian, 0, (FrameCounter.count % 4 < 2 ? 0 : 1) * 113, 56, 113, 0, 0, 194, 20);
                    return;
                }
                return;
            case 1:
                // From -35 the title moves to 0 and then to 35, which clamps to 10. The next call
                // starts phase 2 and clears keys so presses made during the slide do not end the
                // wait.
                if (this.titleX < 10) {
                    this.titleX += 35;
                    if (this.titleX >= 10) {
                        this.titleX = 10;
                    }
                } else {
                    this.coverPhase = 2;
                    clearKeys();
                }
                graphics.drawImage(this.coverZ1, this.titleX, 64, 20);
                graphics.drawImage(this.coverJian, 0, 155, 20);
                if (FrameCounter.count % 30 > 20) {
                    graphics.drawRegion(this.coverShandian, 0, (FrameCounter.count % 4 < 2 ? 0 : 1) * 113, 56, 113, 0, 0, 194, 20);
                    return;
                }
                return;
            case 2:
                // From 10 a step of 35 would give -25, so the value clamps to 0 and the next call
                // enters phase 4.
                if (this.titleX > 0) {
                    this.titleX -= 35;
                    if (this.titleX < 0) {
                        this.titleX = 0;
                    }
                } else {
                    this.coverPhase = 4;
                }
                graphics.drawImage(this.coverZ1, this.titleX, 64, 20);
                graphics.drawImage(this.coverJian, 0, 155, 20);
                if (FrameCounter.count % 30 > 20) {
                    graphics.drawRegion(this.coverShandian, 0, (FrameCounter.count % 4 < 2 ? 0 : 1) * 113, 56, 113, 0, 0, 194, 20);
                    return;
                }
                return;
            case 4:
                Image obj;
                // The post-increment makes the swap to coverZ2 start when coverTick reaches 7 on
                // entry. After 16 frames of state 4, coverTick exceeds 15 and the screen moves to
                // state 5. coverTick is never reset here.
                if (this.coverTick++ > 5) {
                    obj = this.coverZ2;
                } else {
                    obj = this.coverZ1;
                }
                graphics.drawImage(obj, this.titleX, 64, 20);
                graphics.drawImage(this.coverJian, 0, 155, 20);
                if (FrameCounter.count % 30 > 20) {
                    graphics.drawRegion(this.coverShandian, 0, (FrameCounter.count % 4 < 2 ? 0 : 1) * 113, 56, 113, 0, 0, 194, 20);
                }
                // The break falls through to clearKeys below, and this is the only route into
                // phase 5.
                if (this.coverTick > 15) {
                    this.coverPhase = 5;
                    break;
                }
                return;
            case 5:
                graphics.drawImage(this.coverZ2, this.titleX, 64, 20);
                graphics.drawImage(this.coverJian, 0, 155, 20);
                if (FrameCounter.count % 30 > 20) {
                    graphics.drawRegion(this.coverShandian, 0, (FrameCounter.count % 4 < 2 ? 0 : 1) * 113, 56, 113, 0, 0, 194, 20);
                }
                graphics.drawImage(this.coverZi, 120, 30, 20);
                if (FrameCounter.count % 5 < 3) {
                    ImageLoader.drawText(graphics, "按任意键继续", 120, 280, 17, 13421772, 255);
                }
                // Any key sets pending, and the break reaches clearKeys, so the same press is not
                // seen again by the next screen.
                if (this.keyTrigger != 0) {
                    this.pending = true;
                    break;
                }
                return;
            default:
                return;
        }
        clearKeys();
    }

    /**
     * State 0: shows logo_0 and then logo_1 on a white screen, each for 20 frames or until key 14
     * is pressed, then moves to the cover, state 1.
     */
    private void paintLogoSplash(Graphics graphics) {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
        // Each logo stays up for 20 frames unless key 14 skips it. Once logoIndex reaches 2, the
        // screen moves to state 1, so logo_2 is never reached through this path.
        if (consumeKey((byte) 14) || this.frameCount >= 20) {
            this.logoIndex++;
            if (this.logoIndex >= 2) {
                if (this.logoImage != null) {
                    this.logoImage = null;
                }
                this.frameCount = 0;
                setState((byte) 1);
                clearKeys();
                this.loadDone = false;
                return;
            }
            this.loadDone = false;
            this.frameCount = 0;
        }
        if (!this.loadDone) {
            switch (this.logoIndex) {
                case 0:
                    this.logoImage = ImageLoader.loadImage("/logo_0.png");
                    this.loadDone = true;
                    break;
                case 1:
                    this.logoImage = ImageLoader.loadImage("/logo_1.png");
                    this.loadDone = true;
                    break;
                case 2:
                    this.logoImage = ImageLoader.loadImage("/logo_2.png");
                    this.loadDone = true;
                    break;
                default:
                    break;
            }
        }
        // The image is drawn once right after loading and then dropped. loadDone stays true, so
        // later frames of the same logo neither reload nor redraw it.
        if (this.logoImage != null) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(this.logoImage, 120, 160, 3);
            this.logoImage = null;
        }
        this.frameCount++;
    }

    /**
     * Handler for state 11. It draws nothing and forwards to the release screen, state 19.
     */
    private void loadHudAssets() {
        if (guardKey5 != GuardTable.keys[5]) {
            return;
        }
        setState((byte) 19);
    }

    /**
     * State 10: the text shown before a stage change, offset by scrollY. A confirm key frees the
     * text and starts the loader, state 7, which uses the target stage, area and entry set by the
     * exit that was taken.
     */
    private void paintStageText(Graphics graphics) {
        if (guardKey6 != GuardTable.keys[6]) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16776960);
        for (int i = 0; i < this.stageTexts.length; i++) {
            graphics.drawString(this.stageTexts[i], 60, (80 + (i * FrameCounter.lineSpacing)) - this.scrollY, 20);
        }
        graphics.setColor(16711680);
        graphics.drawString("确定", 120, 290, 17);
        if (consumeAnyKey(this.confirmKeys)) {
            this.stageTexts = null;
            releaseStageText();
            setState((byte) 7);
            this.scrollY = 0;
            clearKeys();
        }
    }

    private void paintShopScreen(Graphics graphics) {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
        drawMap(graphics);
        drawForegroundLayer(graphics);
        graphics.setColor(539232);
        graphics.fillRect(0, 250, 240, 70);
        graphics.fillRect(120, 80, 100, 160);
        graphics.setColor(0);
        graphics.drawRect(0, 250, 240, 70);
        graphics.drawRect(120, 80, 100, 160);
        graphics.setColor(16777215);
        graphics.drawRect(1, 251, 238, 68);
        graphics.drawRect(121, 81, 98, 158);
        this.speakerX = 0;
        this.speakerY = 260;
        graphics.drawImage(this.femaleImage, this.speakerX, this.speakerY, 36);
        // A shopList of 0 shows the sell list. A shopList of 1, the initial value, shows the buy
        // list.
        switch (this.shopList) {
            case 0:
                paintSellMenu(graphics);
                return;
            case 1:
                paintBuyMenu(graphics);
                return;
            default:
                return;
        }
    }

    /**
     * Buy list. paintShopItems draws the stock and refreshes itemStats first, so the prompt that
     * follows prices the item under the cursor.
     */
    private void paintBuyMenu(Graphics graphics) {
        if (guardKey1 != GuardTable.keys[1]) {
            return;
        }
        paintShopItems(graphics);
        switch (this.buyState) {
            case 0:
                if (consumeKey((byte) 12)) {
                    this.shopCursor++;
                    // The cursor wraps within the shop's item count. shopCursor is shared with the
                    // sell list, so keys 13 and 11 switch lists, and switching either way resets
                    // it to 0.
                    if (this.shopCursor >= this.npcs[0].goods.length) {
                        this.shopCursor = 0;
                    }
                }
                if (consumeKey((byte) 10)) {
                    this.shopCursor--;
                    if (this.shopCursor < 0) {
                        this.shopCursor = this.npcs[0].goods.length - 1;
                    }
                }
                if (consumeAnyKey(this.confirmKeys)) {
                    this.buyState = 1;
                    clearKeys();
                }
                // Key 13 switches to the sell list with the cursor at 0. Key 11 selects the buy
                // list, which is the list already showing here.
                if (consumeKey((byte) 13)) {
                    this.shopList = 0;
                    this.shopCursor = 0;
                }
                if (consumeKey((byte) 11)) {
                    this.shopList = 1;
                }
                // Leaving the shop refreshes the equipment images before play resumes, then clears
                // keys so the cancel press does not carry over.
                if (consumeAnyKey(this.cancelKeys)) {
                    refreshEquipImages();
                    setState((byte) 3);
                    clearKeys();
                    return;
                }
                return;
            case 1:
                paintBuyConfirm(graphics);
                return;
            default:
                return;
        }
    }

    private void paintBuyConfirm(Graphics graphics) {
        if (guardKey4 != GuardTable.keys[4]) {
            return;
        }
        // Pop-up box at (130, 140), 85 by 50, with a black outline and a white inner border one
        // pixel in.
        graphics.setColor(5329233);
        graphics.fillRect(130, 140, 85, 50);
        graphics.setColor(0);
        graphics.drawRect(130, 140, 85, 50);
        graphics.setColor(16777215);
        graphics.drawRect(131, 141, 83, 48);
        graphics.setColor(16711680);
        // messageTimer doubles as a countdown. While it is 0 the yes/no prompt takes input, and
        // once set to 20 the result message shows for about 20 frames before returning to the
        // list.
        if (this.messageTimer <= 0) {
            if (FrameCounter.count % 5 < 3) {
                graphics.drawString("确定购买", 172, 143, 17);
            }
            graphics.drawString("是", 142, 166, 17);
            graphics.drawString("否", 202, 166, 17);
            if (consumeAnyKey(this.confirmKeys)) {
                // Slots 0 and 1 are stock items that add an hp or mp potion and lower the shop
                // count by one. Higher slots move the item into the first empty carried slot and
                // empty the shop slot.
                if ((this.shopCursor == 0 || this.shopCursor == 1) && this.hero.money < this.itemStats[0]) {
                    this.shopMessage = "钱不够";
                } else if ((this.shopCursor == 0 || this.shopCursor == 1) && this.hero.money >= this.itemStats[0]) {
                    // Example: with itemStats[0] = 30 and 100 money, confirming on slot 0 adds one
                    // hp potion, leaves 70 money and lowers goods[0][1], the stock count, by one.
                    this.shopMessage = "购买成功";
                    if (this.shopCursor == 0) {
                        this.hero.hpPotions++;
                    } else {
                        this.hero.mpPotions++;
                    }
                    this.hero.money -= this.itemStats[0];
                    this.npcs[0].goods[this.shopCursor][1] = this.npcs[0].goods[this.shopCursor][1] - 1;
                } else if (this.shopCursor > 1) {
                    // Each non-empty slot passed writes the bag-full message. An empty slot later
                    // in the loop overwrites it with the success or no-money text and breaks. With
                    // every slot filled, the bag-full message is what remains.
                    for (int i = 0; i < this.hero.bag.length; i++) {
                        if (this.hero.bag[i][0] == 0) {
                            if (this.hero.money < this.itemStats[0]) {
                                this.shopMessage = "钱不够";
                                break;
                            }
                            this.hero.bag[i][0] = this.npcs[0].goods[this.shopCursor][0];
                            this.hero.bag[i][1] = this.npcs[0].goods[this.shopCursor][1];
                            this.npcs[0].goods[this.shopCursor][0] = 0;
                            this.npcs[0].goods[this.shopCursor][1] = 0;
                            this.hero.money -= this.itemStats[0];
                            this.shopMessage = "购买成功";
                            break;
                        }
                        this.shopMessage = "携带箱满";
                    }
                }
                // Whatever the outcome, the cursor returns to the first item and the 20-frame
                // message phase starts.
                this.shopCursor = 0;
                this.messageTimer = 20;
                clearKeys();
            }
            if (consumeAnyKey(this.cancelKeys)) {
                this.buyState = 0;
                this.messageTimer = 0;
                clearKeys();
                return;
            }
            return;
        }
        // The message runs down from 20, and the call that sees 1 returns to the list, so the text
        // shows for 20 calls, counting that last one.
        if (this.messageTimer-- <= 1) {
            this.buyState = 0;
            this.messageTimer = 0;
            clearKeys();
        }
        graphics.drawString(this.shopMessage, 175, 145, 17);
    }

    /**
     * Draws the buy list, one icon every 30 pixels from x = 35 along the bottom panel, with the
     * stats of the item under the cursor in the side box. itemStats is replaced here on every
     * frame for the cursor slot.
     */
    private void paintShopItems(Graphics graphics) {
        if (guardKey1 != GuardTable.keys[1]) {
            return;
        }
        graphics.setColor(16777215);
        graphics.drawString("买", 10, 260, 20);
        graphics.setColor(6710886);
        graphics.drawString("卖", 10, 285, 20);
        for (int i = 0; i < this.npcs[0].goods.length; i++) {
            drawIcon(graphics, this.npcs[0].goods[i][0], this.npcs[0].goods[i][1], 35 + i * 30, 265);
            // Empty shop slots, such as a sold-out item, get a white outline.
            if (this.npcs[0].goods[i][0] == 0) {
                graphics.setColor(16777215);
                graphics.drawRect(35 + (i * 30), 265, 17, 17);
            }
            // For the cursor slot, EquipItem supplies both the stats and the name. Empty slots of
            // kind 0 go through the same lookup.
            if (this.shopCursor == i) {
                this.itemStats = EquipItem.getStats(this.npcs[0].goods[i][0], this.npcs[0].goods[i][1]);
                graphics.setColor(16777215);
                graphics.drawString(EquipItem.getName(this.npcs[0].goods[i][0], this.npcs[0].goods[i][1]), 50, 285, 20);
                graphics.setColor(16711680);
                graphics.drawString(new StringBuffer().append("攻+ ").append(this.itemStats[1]).toString(), 130, 85, 20);
                graphics.setColor(65280);
                graphics.drawString(new StringBuffer().append("防+ ").append(this.itemStats[2]).toString(), 130, 110, 20);
                graphics.setColor(16515327);
                graphics.drawString(new StringBuffer().append("价钱：").append(this.itemStats[0]).toString(), 130, 135, 20);
                graphics.setColor(4095);
                graphics.drawString(new StringBuffer().append("血+ ").append(this.itemStats[3]).toString(), 130, 160, 20);
                graphics.drawString(new StringBuffer().append("魔+：").append(this.itemStats[4]).toString(), 130, 185, 20);
                graphics.setColor(255);
                // Kinds 1, 2 and 4 with a non-zero level get one extra label naming the effect
                // that item brings.
                if (this.npcs[0].goods[i][0] == 1 && this.npcs[0].goods[i][1] != 0) {
                    graphics.drawString("混乱之雨", 130, 210, 20);
                } else if (this.npcs[0].goods[i][0] == 2 && this.npcs[0].goods[i][1] != 0) {
                    graphics.drawString("冰封之雪", 130, 210, 20);
                }
                if (this.npcs[0].goods[i][0] == 4 && this.npcs[0].goods[i][1] != 0) {
                    graphics.drawString("二段踢", 130, 210, 20);
                }
            }
        }
        // The selection frame blinks off on one frame in four and sits 4 pixels left of and above
        // the icon, for example at x = 91 for cursor slot 2.
        if (FrameCounter.count % 4 > 0) {
            graphics.drawImage(this.propChooseImage, 31 + (this.shopCursor * 30), 261, 20);
        }
        graphics.setColor(16776960);
        graphics.drawString("返回", 237, 317, 40);
    }

    /**
     * Sell list. It uses the same controls as the buy list, but over hero.bag, so cursor movement
     * wraps at the bag length instead of the shop length.
     */
    private void paintSellMenu(Graphics graphics) {
        if (guardKey3 != GuardTable.keys[3]) {
            return;
        }
        paintInventoryItems(graphics);
        switch (this.sellState) {
            case 0:
                if (consumeKey((byte) 12)) {
                    this.shopCursor++;
                    if (this.shopCursor >= this.hero.bag.length) {
                        this.shopCursor = 0;
                    }
                }
                if (consumeKey((byte) 10)) {
                    this.shopCursor--;
                    if (this.shopCursor < 0) {
                        this.shopCursor = this.hero.bag.length - 1;
                    }
                }
                if (consumeAnyKey(this.confirmKeys)) {
                    this.sellState = 1;
                    clearKeys();
                }
                if (consumeKey((byte) 13)) {
                    this.shopList = 0;
                    this.shopCursor = 0;
                }
                if (consumeKey((byte) 11)) {
                    this.shopList = 1;
                    this.shopCursor = 0;
                }
                if (consumeAnyKey(this.cancelKeys)) {
                    refreshEquipImages();
                    setState((byte) 3);
                    clearKeys();
                    return;
                }
                return;
            case 1:
                paintSellConfirm(graphics);
                return;
            default:
                return;
        }
    }

    /**
     * Sell prompt. A sale empties the selected bag slot and pays half the listed price with
     * integer division, so an item priced 45 returns 22. An empty slot only shows the no-item
     * text. The result message uses the same 20-call countdown as the buy prompt.
     */
    private void paintSellConfirm(Graphics graphics) {
        if (guardKey5 != GuardTable.keys[5]) {
            return;
        }
        graphics.setColor(5329233);
        graphics.fillRect(130, 140, 85, 50);
        graphics.setColor(0);
        graphics.drawRect(130, 140, 85, 50);
        graphics.setColor(16777215);
        graphics.drawRect(131, 141, 83, 48);
        graphics.setColor(16711680);
        if (this.messageTimer <= 0) {
            if (FrameCounter.count % 5 < 3) {
                graphics.drawString("确定卖出", 172, 143, 17);
            }
            graphics.drawString("是", 142, 166, 17);
            graphics.drawString("否", 202, 166, 17);
            if (consumeAnyKey(this.confirmKeys)) {
                if (this.hero.bag[this.shopCursor][0] == 0) {
                    this.shopMessage = "无道具";
                } else {
                    this.hero.bag[this.shopCursor][0] = 0;
                    this.hero.bag[this.shopCursor][1] = 0;
                    this.hero.addMoney(this.itemStats[0] / 2);
                    this.shopMessage = "卖出成功";
                }
                this.shopCursor = 0;
                this.messageTimer = 20;
                clearKeys();
            }
            if (consumeAnyKey(this.cancelKeys)) {
                this.sellState = 0;
                this.messageTimer = 0;
                clearKeys();
                return;
            }
            return;
        }
        if (this.messageTimer-- <= 1) {
            this.sellState = 0;
            this.messageTimer = 0;
            clearKeys();
        }
        graphics.drawString(this.shopMessage, 175, 145, 17);
    }

    /**
     * Same layout as paintShopItems over hero.bag, with the sell label highlighted instead of the
     * buy label.
     */
    private void paintInventoryItems(Graphics graphics) {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
        graphics.setColor(6710886);
        graphics.drawString("买", 10, 260, 20);
        graphics.setColor(16777215);
        graphics.drawString("卖", 10, 285, 20);
        for (int i = 0; i < this.hero.bag.length; i++) {
            drawIcon(graphics, this.hero.bag[i][0], this.hero.bag[i][1], 35 + i * 30, 265);
            if (this.hero.bag[i][0] == 0) {
                graphics.setColor(16777215);
                graphics.drawRect(35 + (i * 30), 265, 17, 17);
            }
            if (this.shopCursor == i) {
                this.itemStats = EquipItem.getStats(this.hero.bag[i][0], this.hero.bag[i][1]);
                graphics.setColor(16777215);
                graphics.drawString(EquipItem.getName(this.hero.bag[i][0], this.hero.bag[i][1]), 50, 285, 20);
                graphics.setColor(16711680);
                graphics.drawString(new StringBuffer().append("攻+ ").append(this.itemStats[1]).toString(), 130, 85, 20);
                graphics.setColor(65280);
                graphics.drawString(new StringBuffer().append("防+ ").append(this.itemStats[2]).toString(), 130, 110, 20);
                graphics.setColor(16515327);
                graphics.drawString(new StringBuffer().append("价钱：").append(this.itemStats[0]).toString(), 130, 135, 20);
                graphics.setColor(4095);
                graphics.drawString(new StringBuffer().append("血+ ").append(this.itemStats[3]).toString(), 130, 160, 20);
                graphics.drawString(new StringBuffer().append("魔+：").append(this.itemStats[4]).toString(), 130, 185, 20);
                graphics.setColor(255);
                if (this.hero.bag[i][0] == 1 && this.hero.bag[i][1] != 0) {
                    graphics.drawString("混乱之雨", 130, 210, 20);
                } else if (this.hero.bag[i][0] == 2 && this.hero.bag[i][1] != 0) {
                    graphics.drawString("冰封之雪", 130, 210, 20);
                }
                if (this.hero.bag[i][0] == 4 && this.hero.bag[i][1] != 0) {
                    graphics.drawString("二段踢", 130, 210, 20);
                }
            }
        }
        if (FrameCounter.count % 4 > 0) {
            graphics.drawImage(this.propChooseImage, 31 + (this.shopCursor * 30), 261, 20);
        }
        graphics.setColor(16776960);
        graphics.drawString("返回", 237, 317, 40);
    }

    /**
     * Draws the vendors on the play screen through paintSellButtons.
     */
    private void paintNpcLayer(Graphics graphics) {
        if (guardKey4 != GuardTable.keys[4]) {
            return;
        }
        paintSellButtons(graphics);
    }

    /**
     * For each vendor on screen, draws it bottom-centered on its point and, while the hero stands
     * inside its area, a 100 by 30 trade prompt 75 pixels above. The stock of every on-screen
     * vendor is re-rolled on each frame.
     */
    private void paintSellButtons(Graphics graphics) {
        if (guardKey4 != GuardTable.keys[4]) {
            return;
        }
        for (int i = 0; i < npcs.length; i++) {
            npcs[i].updatePosition();
            if (npcs[i].isOnScreen()) {
                graphics.drawImage(npcImage, npcs[i].screenX, npcs[i].screenY, 33);
                if (npcs[i].isPlayerInside(hero)) {
                    graphics.setColor(0x83a60);
                    graphics.fillRect(npcs[i].screenX - 50, npcs[i].screenY - 75, 100, 30);
                    graphics.setColor(0);
                    graphics.drawRect(npcs[i].screenX - 50, npcs[i].screenY - 75, 100, 30);
                    graphics.setColor(0xffffff);
                    graphics.drawRect(npcs[i].screenX - 49, npcs[i].screenY - 74, 98, 28);
                    graphics.setColor(0xffffff);
                    graphics.drawString("\u63095\u4ea4\u6613", npcs[i].screenX, npcs[i].screenY - 70, 17);
                    // Key 5 near a vendor opens the trade state with shopList reset to 1, the
                    // buy list, at its first item.
                    if (isKeyHeld((byte) 5)) {
                        shopList = 1;
                        shopCursor = 0;
                        setState((byte) 21);
                    }
                }
                randomizeStock(npcs[i]);
            }
        }
    }

    /**
     * Re-rolls shop slots 2 and up with random kinds from randomRange(1, 7), leaving slots 0 and
     * 1, the potion stock, alone. Kinds 1 and 2 get a level from randomRange(1, 3) and kinds 3 to
     * 7 from randomRange(1, 6). A kind with no case keeps the slot's previous level.
     */
    private static void randomizeStock(BagSlot npc) {
        if (guardKey6 != GuardTable.keys[6]) {
            return;
        }
        for (int i = 2; i < npc.goods.length; i++) {
            npc.goods[i][0] = ImageLoader.randomRange(1, 7);
            switch(npc.goods[i][0]) {
                case 1:
                case 2:
                    npc.goods[i][1] = ImageLoader.randomRange(1, 3);
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    npc.goods[i][1] = ImageLoader.randomRange(1, 6);
            }
        }
    }

    /**
     * State 8: scripted dialog over the map. Only stages 1 and 6 have script handling here, and
     * other stages draw the panels alone. Speaker 1 puts the male portrait at (159, 260), speaker
     * 2 the female portrait at (0, 260), and speaker 3 hides the portrait.
     */
    private void paintStoryDialog(Graphics graphics) {
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        }
        drawMap(graphics);
        drawForegroundLayer(graphics);
        paintStatusBars(graphics);
        paintBottomPanel(graphics);
        switch(stage) {
            case 1:
                switch(menuState) {
                    case 0:
                        // The portrait changes only when readNextLine reports a new line.
                        // Otherwise the previous speaker stays.
                        if (readNextLine()) {
                            switch(speaker) {
                                case 1:
                                    speakerImage = maleImage;
                                    speakerX = 0x9f;
                                    speakerY = 0x104;
                                    break;
                                case 2:
                                    speakerImage = femaleImage;
                                    speakerX = 0;
                                    speakerY = 0x104;
                                    break;
                                case 3:
                                    speakerImage = null;
                                    break;
                            }
                        }
                        menuState = 1;
                        if (speakerImage != null) {
                            graphics.drawImage(speakerImage, speakerX, speakerY, 36);
                        }
                        break;
                    case 1:
                        if (speakerImage != null) {
                            graphics.drawImage(speakerImage, speakerX, speakerY, 36);
                        }
                        if (drawTypewriter(graphics, 8, 265, 2)) {
                            switch(commandType) {
                                case 2:
                                    return;
                                case 3:
                                    // Command 3 ends the stage 1 intro: the script is closed and
                                    // play resumes with the dialog step back at 0.
                                    closeScript();
                                    setState((byte) 3);
                                    menuState = 0;
                                    // Clearing needInit stops checkStoryEvents from reopening the
                                    // opening dialog for stage 1.
                                    needInit = false;
                                    return;
                            }
                            menuState = 0;
                        }
                        break;
                }
                break;
            case 6:
                switch(menuState) {
                    case 0:
                        if (readNextLine()) {
                            switch(speaker) {
                                case 1:
                                    speakerImage = maleImage;
                                    speakerX = 0x9f;
                                    speakerY = 0x104;
                                    break;
                                case 2:
                                    speakerImage = femaleImage;
                                    speakerX = 0;
                                    speakerY = 0x104;
                                    break;
                                case 3:
                                    speakerImage = null;
                                    break;
                            }
                        }
                        menuState = 1;
                        if (speakerImage != null) {
                            graphics.drawImage(speakerImage, speakerX, speakerY, 36);
                            return;
                        }
                        break;
                    case 1:
                        if (speakerImage != null) {
                            graphics.drawImage(speakerImage, speakerX, speakerY, 36);
                        }
                        if (drawTypewriter(graphics, 8, 265, 2)) {
                            switch(commandType) {
                                case 2:
                                    return;
                                // In stage 6 the closing command leads to state 19, the release
                                // screen, instead of back to play.
                                case 3:
                                    closeScript();
                                    setState((byte) 19);
                                    break;
                            }
                            menuState = 0;
                            return;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Opens a story dialog when its condition holds and switches to the dialog screen. The stage 1
     * intro needs needInit, while the orb dialog only needs 10 orbs. If both apply in one call,
     * the orb dialog is opened second and replaces the first.
     */
    private void checkStoryEvents() {
        if (guardKey1 != GuardTable.keys[1]) {
            return;
        }
        if (stage == 1 && needInit) {
            showDialog(0x01);
            setState((byte) 8);
        }
        // From 10 orbs on this dialog is shown on every call, not just once.
        if (hero.orbs >= 0xa) {
            showDialog(0x06);
            setState((byte) 8);
        }
    }

    /**
     * Bottom dialog panel, 240 by 70 at y = 250, with a black outer border and a white inner one.
     */
    private static void paintBottomPanel(Graphics graphics) {
        if (guardKey6 != GuardTable.keys[6]) {
            return;
        }
        graphics.setColor(0x83a60);
        graphics.fillRect(0, 250, 240, 70);
        graphics.setColor(0);
        graphics.drawRect(0, 250, 240, 70);
        graphics.setColor(0xffffff);
        graphics.drawRect(1, 251, 240 - 2, 70 - 2);
    }

    /**
     * Play HUD: black bars over the top 56 rows and from y = 264 down, the health and magic bars,
     * the potion counts, money and the orb count.
     */
    private void paintStatusBars(Graphics graphics) {
        if (guardKey1 != GuardTable.keys[1]) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 56);
        graphics.fillRect(0, 240 + 24, 240, 56);
        graphics.drawImage(bagIcon, 10, 10, 20);
        graphics.setColor(0xff0000);
        // Bar width scales with the ratio. Health 30 of 120 gives 30 * 69 / 120 = 17 pixels of the
        // 69-pixel bar. Multiplying before dividing keeps small values from rounding to 0 too
        // early.
        graphics.fillRect(41, 5 + 12, hero.health * 69 / hero.maxHealth, 5);
        graphics.setColor(0xff);
        // The magic bar works the same way over 52 pixels. Magic 40 of 80 gives 26 pixels.
        graphics.fillRect(43, 17 + 12, hero.magic * 52 / hero.maxMagic, 3);
        graphics.drawImage(hpPotionImage, 240 - 75, 12, 20);
        graphics.drawImage(mpPotionImage, 240 - 75, 12 + 23, 20);
        drawNumber(graphics, hero.hpPotions, 240 - 55, 17);
        drawNumber(graphics, hero.mpPotions, 240 - 55, 38);
        drawNumber(graphics, hero.money, 31, 45);
        // orbFrame modulo 4 picks one of four 14-pixel frames stacked vertically in the sheet, so
        // the icon cycles as the frame changes.
        graphics.drawRegion(orbImage, 0, orbFrame % 4 * 14, 14, 14, 0, 5, 315, 36);
        drawNumber(graphics, hero.orbs, 31, 300);
    }

    private void paintEquipScreen(Graphics graphics) {
        if (guardKey6 != GuardTable.keys[6]) {
            return;
        }
        // statusPage picks the page: 0 the equipment overview, 1 the menu for a worn item, 2 the
        // menu for a carried item.
        switch(statusPage) {
            case 0:
                paintEquipPage(graphics);
                return;
            case 1:
                paintRemoveMenu(graphics);
                return;
            case 2:
                paintWearMenu(graphics);
                break;
        }
    }

    /**
     * Pop-up for a carried item: the left option wears it and the right option throws it away.
     * Keys 4 or 10 pick the left option and 6 or 12 the right. Key 18 closes the pop-up without
     * change.
     */
    private void paintWearMenu(Graphics graphics) {
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        }
        graphics.setColor(0x515151);
        graphics.fillRect(85, 80, 76, 50);
        graphics.setColor(0);
        graphics.drawRect(85, 80, 76, 50);
        graphics.setColor(0xffffff);
        graphics.drawRect(86, 81, 76 - 2, 50 - 2);
        if (leftFocused) {
            graphics.setColor(0xffffff);
            graphics.drawString("\u7a7f\u4e0a", 90, 90, 20);
            graphics.setColor(0x666666);
            graphics.drawString("\u4e22\u5f03", 135, 90, 20);
        } else {
            graphics.setColor(0x666666);
            graphics.drawString("\u7a7f\u4e0a", 90, 90, 20);
            graphics.setColor(0xffffff);
            graphics.drawString("\u4e22\u5f03", 135, 90, 20);
        }
        if (consumeKey((byte) 4) || consumeKey((byte) 10)) {
            leftFocused = true;
        }
        if (consumeKey((byte) 6) || consumeKey((byte) 12)) {
            leftFocused = false;
        }
        if (consumeAnyKey(confirmKeys)) {
            if (leftFocused) {
                // Kinds 1 and 2 both go into worn row 0, and kinds 3 to 7 into rows 1 to 5. An
                // empty slot, kind 0, matches no case and nothing moves.
                switch(hero.bag[selectedSlot][0]) {
                    case 1:
                    case 2:
                        swapEquipSlot(0, selectedSlot);
                        break;
                    case 3:
                        swapEquipSlot(1, selectedSlot);
                        break;
                    case 4:
                        swapEquipSlot(2, selectedSlot);
                        break;
                    case 5:
                        swapEquipSlot(3, selectedSlot);
                        break;
                    case 6:
                        swapEquipSlot(4, selectedSlot);
                        break;
                    case 7:
                        swapEquipSlot(5, selectedSlot);
                }
            } else {
                hero.bag[selectedSlot][0] = 0;
                hero.bag[selectedSlot][1] = 0;
            }
            // After either action the grid cursor returns to cell 0, the overview page comes back,
            // and initStageBattle recomputes attack and defence from the new worn set.
            selectedSlot = 0;
            equipRow = 0;
            statusPage = 0;
            initStageBattle();
        }
        if (consumeKey((byte) 18)) {
            statusPage = 0;
        }
    }

    /**
     * Exchanges the kind/level pair at worn[remove] with hero.bag[newAdd]. An empty worn row moves
     * into the bag as 0, 0.
     */
    private void swapEquipSlot(int remove, int newAdd) {
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        }
        int a = 0, b = 0;
        a = worn[remove][0];
        b = worn[remove][1];
        worn[remove][0] = hero.bag[newAdd][0];
        worn[remove][1] = hero.bag[newAdd][1];
        hero.bag[newAdd][0] = a;
        hero.bag[newAdd][1] = b;
    }

    /**
     * Pop-up for a worn item. The left option takes it off into the first empty bag slot, and the
     * right option discards it. Both act only on kinds 3 and up.
     */
    private void paintRemoveMenu(Graphics graphics) {
        if (guardKey5 != GuardTable.keys[5]) {
            return;
        }
        graphics.setColor(0x515151);
        graphics.fillRect(85, 80, 76, 50);
        graphics.setColor(0);
        graphics.drawRect(85, 80, 76, 50);
        graphics.setColor(0xffffff);
        graphics.drawRect(86, 81, 76 - 2, 50 - 2);
        if (leftFocused) {
            graphics.setColor(0xffffff);
            graphics.drawString("\u8131\u4e0b", 90, 90, 20);
            graphics.setColor(0x666666);
            graphics.drawString("\u4e22\u5f03", 135, 90, 20);
        } else {
            graphics.setColor(0x666666);
            graphics.drawString("\u8131\u4e0b", 90, 90, 20);
            graphics.setColor(0xffffff);
            graphics.drawString("\u4e22\u5f03", 135, 90, 20);
        }
        if (!hasRoom) {
            graphics.setColor(0x515151);
            graphics.fillRect(85, 80, 76, 50);
            graphics.setColor(0);
            graphics.drawRect(85, 80, 76, 50);
            graphics.setColor(0xffffff);
            graphics.drawRect(86, 81, 76 - 2, 50 - 2);
            graphics.drawString("\u643a\u5e26\u7bb1\u6ee1", 90, 85, 20);
            graphics.drawString("\u8bf7\u8fd4\u56de", 90, 105, 20);
        }
        if (consumeKey((byte) 4) || consumeKey((byte) 10)) {
            leftFocused = true;
        }
        if (consumeKey((byte) 6) || consumeKey((byte) 12)) {
            leftFocused = false;
        }
        if (consumeAnyKey(confirmKeys)) {
            if (leftFocused) {
                // weapons (kinds 1 and 2) cannot be taken off
                if (worn[selectedSlot][0] >= 3) {
                    // The full-bag flag goes up only when the last slot is reached without an
                    // empty one. The break after a successful move skips that test.
                    for (int i = 0; i < hero.bag.length; i++) {
                        if (hero.bag[i][0] == 0) {
                            hero.bag[i][0] = worn[selectedSlot][0];
                            hero.bag[i][1] = worn[selectedSlot][1];
                            worn[selectedSlot][0] = 0;
                            worn[selectedSlot][1] = 0;
                            selectedSlot = 0;
                            equipRow = 0;
                            statusPage = 0;
                            break;
                        }
                        if (i == hero.bag.length - 1) {
                            hasRoom = false;
                        }
                    }
                }
            } else {
                if (worn[selectedSlot][0] >= 3) {
                    worn[selectedSlot][0] = 0;
                    worn[selectedSlot][1] = 0;
                    selectedSlot = 0;
                    equipRow = 0;
                    statusPage = 0;
                }
            }
            // Stats are recomputed on every confirm, including when nothing changed.
            initStageBattle();
        }
        if (consumeKey((byte) 18)) {
            statusPage = 0;
            hasRoom = true;
        }
    }

    /**
     * Equipment overview: icons of activeList at the fixed slot positions, attack and defence, the
     * menu cursor, and a blinking frame over the selected cell with its details. Left and right
     * move through six cells with wrap-around, up and down choose worn or bag, confirm opens the
     * matching pop-up, and key 18 returns to the status page.
     */
    private void paintEquipPage(Graphics graphics) {
        if (guardKey1 != GuardTable.keys[1]) {
            return;
        }
        graphics.drawImage(statusImage, 120, 160, 3);
        for (int i = 0; i < activeList.length; i++) {
            drawIcon(graphics, activeList[i][0], activeList[i][1], statusSlotPositions[i][0], statusSlotPositions[i][1]);
        }
        drawNumber(graphics, hero.attack, 45, 18);
        drawNumber(graphics, hero.defence, 45, 39);
        graphics.drawImage(yesImage, 2, 318, 36);
        graphics.drawImage(noImage, 240 - 2, 318, 40);
        graphics.drawImage(statusCImage, 240 - 20, 122 + menuRow * 32, 20);
        if (FrameCounter.count % 4 >= 1) {
            equipRow = selectedSlot >= 3 ? 1 : 0;
            // Cells 0 to 2 sit on the first row and 3 to 5 on a second row 41 pixels lower, 25
            // pixels apart from x = 144. For example, cell 4 lands at (169, 256).
            graphics.drawImage(propChooseImage, 120 + 24 + (selectedSlot > 2 ? selectedSlot - 3 : selectedSlot) * 25, 215 + equipRow * 41, 20);
        }
        graphics.setColor(0xffffff);
        for (int i = 0; i < activeList.length; i++) {
            if (selectedSlot == i) {
                int stats[] = EquipItem.getStats(activeList[i][0], activeList[i][1]);
                graphics.setColor(0xff0000);
                graphics.drawString(labelText, 30, 75, 20);
                graphics.setColor(0xffffff);
                graphics.drawString(EquipItem.getName(activeList[i][0], activeList[i][1]),  30, 100, 20);
                graphics.drawString(new StringBuffer("\u653b+ ").append(stats[1]).toString(), 30, 125, 20);
                graphics.drawString(new StringBuffer("\u9632+ ").append(stats[2]).toString(), 30, 150, 20);
                graphics.drawString(new StringBuffer("\u4ef7\u94b1\uff1a").append(stats[0]).toString(), 30, 175, 20);
                if (activeList[i][0] == 1 && activeList[i][1] != 0) {
                    graphics.drawString("\u6df7\u4e71\u4e4b\u96e8", 30, 200, 20);
                } else if (activeList[i][0] == 2 && activeList[i][1] != 0) {
                    graphics.drawString("\u51b0\u5c01\u4e4b\u96ea", 30, 200, 20);
                }
                if (activeList[i][0] == 4 && activeList[i][1] != 0) {
                    graphics.drawString("\u4e8c\u6bb5\u8e66", 30, 200, 20);
                }
            }
        }
        if (consumeKey((byte) 10) || consumeKey((byte) 4)) {
            selectedSlot--;
            if (selectedSlot < 0) {
                selectedSlot = 5;
            }
        }
        if (consumeKey((byte) 12) || consumeKey((byte) 6)) {
            selectedSlot++;
            if (selectedSlot >= 6) {
                selectedSlot = 0;
            }
        }
        if (consumeKey((byte) 2) || consumeKey((byte) 11)) {
            // activeList is the same array as worn or hero.bag, not a copy, and the
            // confirm key checks which one by identity to choose the remove or wear menu.
            activeList = worn;
            labelText = "\u8eab\u4e0a\u88c5\u5907";
        }
        if (consumeKey((byte) 8) || consumeKey((byte) 13)) {
            activeList = hero.bag;
            labelText = "\u643a\u5e26\u7bb1";
        }
        if (consumeAnyKey(confirmKeys)) {
            statusPage = activeList == worn ? 1 : 2;
        }
        if (consumeKey((byte) 18)) {
            menuRow = 0;
            setState((byte) 5);
        }
    }

    /**
     * Draws equipment lying on the map when it is on screen, with 20 pixels of slack on each edge,
     * is not an empty kind and is not already owned. tryPickUp runs for each item drawn, and when
     * it returns false a bag-full notice is drawn above the item.
     */
    private void paintBagItems(Graphics graphics) {
        if (guardKey3 != GuardTable.keys[3]) {
            return;
        }
        for (int i = 0; i < equipment.length; i++) {
            equipment[i].update();
            if (equipment[i].screenX <= 240 && equipment[i].screenX + 20 >= 0 && equipment[i].screenY <= 320 && equipment[i].screenY + 20 >= 0 && equipment[i].type != 0 && isFreeSlot(equipment[i].type, equipment[i].level)) {
                drawIcon(graphics, equipment[i].type, equipment[i].level, equipment[i].screenX, equipment[i].screenY);
                if (!equipment[i].tryPickUp(hero)) {
                    graphics.setColor(0xff0000);
                    graphics.drawString("\u643a\u5e26\u7bb1\u6ee1", equipment[i].screenX + 10, equipment[i].screenY - 20, 17);
                }
            }
        }
    }

    /**
     * Returns false when an item of the same kind and level is already carried or worn. In that
     * case paintBagItems neither draws nor offers a second copy of an owned item.
     */
    private boolean isFreeSlot(int kind, int level) {
        if (guardKey0 != GuardTable.keys[0]) {
            return false;
        }
        for (int i = 0; i < hero.bag.length; i++) {
            if (kind == hero.bag[i][0] && level == hero.bag[i][1]) {
                return false;
            }
        }
        for (int i = 0; i < worn.length; i++) {
            if (kind == worn[i][0] && level == worn[i][1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * State 5: character status page with the worn icons, the hero's numbers and a three-row menu.
     * On confirm, row 1 opens the equipment screen with the worn list, row 2 clears keys and
     * starts the save screen, state 22, and row 0 does nothing. Keys 18 or 0 return to play.
     */
    private void paintStatusPage(Graphics graphics) {
        if (guardKey6 != GuardTable.keys[6]) {
            return;
        }
        labelText = "\u8eab\u4e0a\u88c5\u5907";
        graphics.drawImage(statusImage, 120, 160, 3);
        for (int i = 0; i < worn.length; i++) {
            drawIcon(graphics, worn[i][0], worn[i][1], statusSlotPositions[i][0], statusSlotPositions[i][1]);
        }
        graphics.drawImage(statusWordsImage, 28, 240 - 154, 20);
        drawNumber(graphics, hero.health, 60, 88);
        drawNumber(graphics, hero.magic, 60, 132);
        drawNumber(graphics, hero.level, 60, 110);
        drawNumber(graphics, hero.money, 60, 198);
        drawNumber(graphics, hero.attack, 45, 18);
        drawNumber(graphics, hero.defence, 45, 39);
        drawNumber(graphics, hero.experience, 60, 154);
        drawNumber(graphics, hero.nextLevelExp, 60, 176);
        graphics.setColor(0xff0000);
        graphics.drawImage(yesImage, 2, 318, 36);
        graphics.drawImage(noImage, 240 - 2, 318, 40);
        if (FrameCounter.count % 4 >= 1) {
            graphics.drawImage(statusCImage, 240 - 20, 122 + menuRow * 32, 20);
        }
        graphics.drawImage(propChooseImage, 120 + 24, 215, 20);
        if (consumeKey((byte) 11) || consumeKey((byte) 2)) {
            menuRow--;
            if (menuRow < 0) {
                menuRow = 2;
            }
        }
        if (consumeKey((byte) 13) || consumeKey((byte) 8)) {
            menuRow++;
            if (menuRow > 2) {
                menuRow = 0;
            }
        }
        if (consumeAnyKey(confirmKeys)) {
            switch(menuRow) {
                case 1:
                    activeList = worn;
                    setState((byte) 6);
                case 0:
                    break;
                case 2:
                    clearKeys();
                    setState((byte) 22);
            }
        }
        if (consumeKey((byte) 18) || consumeKey((byte) 0)) {
            clearKeys();
            setState((byte) 3);
        }
    }

    /**
     * Serializes the game into the "continue" record through DataOutputStream, so each int takes
     * four bytes in big-endian order.
     */
    private void saveGame() {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
        ByteArrayOutputStream byteArrayInputStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(byteArrayInputStream);
        try {
            // The save record is a flat sequence of ints: stage, area, fourteen hero fields,
            // then two ints per worn slot and two per carried slot; a loader must read them back
            // in exactly this order and count.
            dos.writeInt(stage);
            dos.writeInt(area);
            dos.writeInt(hero.posX);
            dos.writeInt(hero.posY);
            dos.writeInt(hero.money);
            dos.writeInt(hero.health);
            dos.writeInt(hero.maxHealth);
            dos.writeInt(hero.magic);
            dos.writeInt(hero.maxMagic);
            dos.writeInt(hero.level);
            dos.writeInt(hero.hpPotions);
            dos.writeInt(hero.mpPotions);
            dos.writeInt(hero.experience);
            dos.writeInt(hero.nextLevelExp);
            dos.writeInt(hero.orbs);
            // For example, with six worn rows and six bag slots the record holds 2 + 13 + 12 + 12
            // = 39 ints, or 156 bytes.
            for (int i = 0; i < worn.length; i++) {
                dos.writeInt(worn[i][0]);
                dos.writeInt(worn[i][1]);
            }
            for (int i = 0; i < hero.bag.length; i++) {
                dos.writeInt(hero.bag[i][0]);
                dos.writeInt(hero.bag[i][1]);
            }
            dos.flush();
            // data keeps the bytes just written. drawContinue replaces it later with what the
            // store returns.
            data = byteArrayInputStream.toByteArray();
            ImageLoader.loadBytes(false, data, "continue");
            dos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws a number left to right from the digit strip, one 8 by 10 glyph per digit, 8 pixels
     * apart, starting at (i2, i3). Each branch peels digits with division and remainder, so 2047
     * draws 2, 0, 4, 7 at i2, i2 + 8, i2 + 16 and i2 + 24. Zero and negative values draw a single
     * 0.
     */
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
            graphics.drawRegion(super.numberImage, 0, bc14 * 10, 8, 10, 0, i2, i3, 20);
            graphics.drawRegion(super.numberImage, 0, digit_15 * 10, 8, 10, 0, i2 + 8, i3, 20);
            return;
        }
        if (value < 10 && value > 0) {
            graphics.drawRegion(super.numberImage, 0, (value % 10) * 10, 8, 10, 0, i2, i3, 20);
        } else {
            graphics.drawRegion(super.numberImage, 0, 0, 8, 10, 0, i2, i3, 20);
        }
    }

    /**
     * Draws a 17 by 17 equipment icon for kinds 1 to 7, taking row level - 1 of that kind's strip.
     * For example, a level 3 ring comes from y = 34 of ringImage. Kinds 8 and 9 draw the potion
     * images with anchor VCENTER|LEFT at cy + 10. Any other kind, including 0, draws nothing.
     */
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
                graphics.drawImage(super.hpPotionImage, cx, cy + 10, 6);
                return;
            }
            case 9: {
                graphics.setColor(0xFF0000);
                graphics.drawImage(super.mpPotionImage, cx, cy + 10, 6);
                return;
            }
        }
    }

    /**
     * Runs the normal attack, both spells and the special attack, in that order, on each play
     * frame.
     */
    private void drawStageEffects(Graphics graphics) {
        if (guardKey3 != GuardTable.keys[3]) return;
        drawAttack(graphics);
        drawSpell(graphics);
        drawSpecialAttack(graphics);
    }

    /**
     * While the special attack is active, offers every unfinished actor of every kind to
     * specialActor.hit and draws the effect. Otherwise it rewinds the animation so the next use
     * starts at the first frame. Here a visible flag of true marks an actor as finished, and coins
     * use spawned for the same purpose.
     */
    private void drawSpecialAttack(Graphics graphics) {
        if (guardKey5 != GuardTable.keys[5]) return;
        specialActor.updatePosition();
        if (hero.specialAttackActive) {
            for (int i = 0; i < enemies.length; i++) {
                if (!enemies[i].visible) {
                    specialActor.hit(enemies[i]);
                }
            }
            for (int i = 0; i < bullets.length; i++) {
                if (!bullets[i].visible) {
                    specialActor.hit(bullets[i]);
                }
            }
            for (int i = 0; i < bossActors.length; i++) {
                if (!bossActors[i].visible) {
                    specialActor.hit(bossActors[i]);
                }
            }
            for (int i = 0; i < walkers.length; i++) {
                if (!walkers[i].visible) {
                    specialActor.hit(walkers[i]);
                }
            }
            for (int i = 0; i < coins.length; i++) {
                if (!coins[i].spawned) {
                    specialActor.hit(coins[i]);
                }
            }
            for (int i = 0; i < blasts.length; i++) {
                if (!blasts[i].visible) {
                    specialActor.hit(blasts[i]);
                }
            }
            for (int i = 0; i < bombs.length; i++) {
                if (!bombs[i].visible) {
                    specialActor.hit(bombs[i]);
                }
            }
            for (int i = 0; i < iceSoldierActors.length; i++) {
                if (!iceSoldierActors[i].visible) {
                    specialActor.hit(iceSoldierActors[i]);
                }
            }
            specialActor.render(graphics, specialImage);
        } else {
            specialActor.resetAnimation();
        }
    }

    /**
     * Each active spell flag runs one step of the shared spell sequence. With both flags set,
     * updateSpell runs twice per frame on the same spellPhase.
     */
    private void drawSpell(Graphics graphics) {
        if (guardKey4 != GuardTable.keys[4]) return;
        if (hero.firstSpellActive) {
            updateSpell(graphics);
        }
        if (hero.secondSpellActive) {
            updateSpell(graphics);
        }
    }

    /**
     * Hands every unfinished actor of each kind to spellDamage. It is called on each frame of
     * spell phase 2.
     */
    private void addActorsToSpellDamage() {
        if (guardKey7 != GuardTable.keys[7]) return;
        for (int i = 0; i < enemies.length; i++) {
            if (!enemies[i].visible) {
                spellDamage.add(enemies[i]);
            }
        }
        for (int i = 0; i < bullets.length; i++) {
            if (!bullets[i].visible) {
                spellDamage.add(bullets[i]);
            }
        }
        for (int i = 0; i < bossActors.length; i++) {
            if (!bossActors[i].visible) {
                spellDamage.add(bossActors[i]);
            }
        }
        for (int i = 0; i < walkers.length; i++) {
            if (!walkers[i].visible) {
                spellDamage.add(walkers[i]);
            }
        }
        for (int i = 0; i < coins.length; i++) {
            if (!coins[i].spawned) {
                spellDamage.add(coins[i]);
            }
        }
        for (int i = 0; i < blasts.length; i++) {
            if (!blasts[i].visible) {
                spellDamage.add(blasts[i]);
            }
        }
        for (int i = 0; i < bombs.length; i++) {
            if (!bombs[i].visible) {
                spellDamage.add(bombs[i]);
            }
        }
        for (int i = 0; i < iceSoldierActors.length; i++) {
            if (!iceSoldierActors[i].visible) {
                spellDamage.add(iceSoldierActors[i]);
            }
        }
    }

    /**
     * Advances the four-phase spell sequence by one frame. Which weather is drawn in phase 2
     * follows the spell flag that is set.
     */
    private void updateSpell(Graphics graphics) {
        if (guardKey5 != GuardTable.keys[5]) return;
        switch (spellPhase) {
            case 0: {
                appearEffect.update();
                appearEffect.draw(graphics, appearImage);
                if (appearEffect.done) {
                    spellPhase = 1;
                    appearEffect.setAnimation(1);
                }
                return;
            }
            case 1: {
                mage.updatePosition();
                mage.render(graphics, mageImage);
                // The post-increment test ends phase 1 after 7 calls, while phase takes the values
                // 0 to 6.
                if (spellDamage.phase++ > 5) {
                    spellDamage.phase = 0;
                    spellPhase = 2;
                }
                return;
            }
            case 2: {
                mage.updatePosition();
                mage.render(graphics, mageImage);
                if (hero.firstSpellActive) {
                    drawRain(graphics);
                }
                if (hero.secondSpellActive) {
                    drawSnow(graphics);
                }
                ++hero.spellTick;
                MoveEffect.flashing = false;
                // With spellInterval 4, spellTick passes 4 on every fifth frame, so flashing is
                // true on one frame in five.
                if (hero.spellTick > spellInterval) {
                    hero.spellTick = 0;
                    MoveEffect.flashing = true;
                }
                addActorsToSpellDamage();
                // Phase 2 lasts 22 frames, while phase counts 0 to 21.
                if (spellDamage.phase++ > 20) {
                    spellDamage.phase = 0;
                    spellPhase = 3;
                }
                return;
            }
            case 3: {
                appearEffect.update();
                appearEffect.draw(graphics, appearImage);
                if (appearEffect.done) {
                    // Phase 3 ends the spell and clears both flags, so the next cast can start
                    // from phase 0.
                    spellPhase = 0;
                    hero.firstSpellActive = false;
                    hero.secondSpellActive = false;
                }
                return;
            }
        }
    }

    /**
     * Scatters the 50 particles over the 240 by 320 screen for snow.
     */
    private void initSnowPoints() {
        if (guardKey1 != GuardTable.keys[1]) return;
        for (int i = 0; i < 50; i++) {
            weatherPoints[i][0] = ImageLoader.randomRange(0, 240);
            weatherPoints[i][1] = ImageLoader.randomRange(0, 320);
        }
    }

    /**
     * Draws each rain particle as a streak from its point down and to the left by (rainDx,
     * rainDy), then moves it weatherSpeed left and down. A point past the left edge moves 240 to
     * the right, and one below 320 moves up by 320. With speed 18, y = 310 becomes 328 and then 8.
     */
    private void drawRain(Graphics graphics) {
        if (guardKey7 != GuardTable.keys[7]) return;
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < 50; i++) {
            graphics.drawLine(weatherPoints[i][0], weatherPoints[i][1], weatherPoints[i][0] - rainDx[i], weatherPoints[i][1] + rainDy[i]);
            weatherPoints[i][0] -= weatherSpeed;
            weatherPoints[i][1] += weatherSpeed;
            if (weatherPoints[i][0] < 0) {
                weatherPoints[i][0] += 240;
            }
            if (weatherPoints[i][1] > 320) {
                weatherPoints[i][1] -= 320;
            }
        }
    }

    /**
     * Seeds rain over twice the screen width so that some streaks enter from the right. Streak
     * size grows with the index: particle 0 gets (7, 10) and particle 49 gets (44, 59), since (10
     * + 49) * 3 / 4 = 44.
     */
    private void initRainPoints() {
        if (guardKey6 != GuardTable.keys[6]) return;
        for (int i = 0; i < 50; i++) {
            weatherPoints[i][0] = ImageLoader.randomRange(0, 480);
            weatherPoints[i][1] = ImageLoader.randomRange(0, 320);
            rainDx[i] = (10 + i) * 3 / 4;
            rainDy[i] = (10 + i) * 4 / 4;
        }
    }

    /**
     * Draws each snowflake as a 2 by 3 block, shifts it by randomRange(-3, 3) sideways and drops
     * it by weatherSpeed, wrapping x into the screen width and y back to the top once it passes
     * 320.
     */
    private void drawSnow(Graphics graphics) {
        if (guardKey1 != GuardTable.keys[1]) return;
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < 50; i++) {
            graphics.fillRect(weatherPoints[i][0], weatherPoints[i][1], 2, 3);
            weatherPoints[i][0] += ImageLoader.randomRange(-3, 3);
            weatherPoints[i][1] += weatherSpeed;
            if (weatherPoints[i][0] < 0) {
                weatherPoints[i][0] += 240;
            }
            if (weatherPoints[i][0] > 240) {
                weatherPoints[i][0] -= 240;
            }
            if (weatherPoints[i][1] > 320) {
                weatherPoints[i][1] -= 320;
            }
        }
    }

    /**
     * While the normal attack is active, offers every unfinished actor to effectActor.hit and
     * advances its looping animation. Otherwise it rewinds the animation for the next swing.
     */
    private void drawAttack(Graphics graphics) {
        if (guardKey5 != GuardTable.keys[5]) return;
        effectActor.updatePosition();
        if (hero.attackActive) {
            for (int i = 0; i < enemies.length; i++) {
                if (!enemies[i].visible) {
                    effectActor.hit(enemies[i]);
                }
            }
            for (int i = 0; i < bullets.length; i++) {
                if (!bullets[i].visible) {
                    effectActor.hit(bullets[i]);
                }
            }
            for (int i = 0; i < bossActors.length; i++) {
                if (!bossActors[i].visible) {
                    effectActor.hit(bossActors[i]);
                }
            }
            for (int i = 0; i < walkers.length; i++) {
                if (!walkers[i].visible) {
                    effectActor.hit(walkers[i]);
                }
            }
            for (int i = 0; i < coins.length; i++) {
                if (!coins[i].spawned) {
                    effectActor.hit(coins[i]);
                }
            }
            for (int i = 0; i < blasts.length; i++) {
                if (!blasts[i].visible) {
                    effectActor.hit(blasts[i]);
                }
            }
            for (int i = 0; i < bombs.length; i++) {
                if (!bombs[i].visible) {
                    effectActor.hit(bombs[i]);
                }
            }
            for (int i = 0; i < iceSoldierActors.length; i++) {
                if (!iceSoldierActors[i].visible) {
                    effectActor.hit(iceSoldierActors[i]);
                }
            }
            effectActor.updateLooping();
        } else {
            effectActor.resetAnimation();
        }
    }

    /**
     * Tests every exit block on each frame. An exit fires only when the viewport is already at
     * that edge, the hero is pushing towards it and is touching the block's side. The loop does
     * not stop at a match, so when two blocks match, the later block's destination is kept.
     */
    private void checkExits() {
        if (guardKey5 != GuardTable.keys[5]) return;
        for (int i = 0; i < blocks.length; ++i) {
            // 左侧出口检测
            if (Viewport.atLeftEdge() &&
                (super.isKeyHeld((byte) 10) ||
                 super.isKeyHeld((byte) 4)) &&
                this.blocks[i].isTouchingLeft(this.hero)) {
                super.targetStage     = this.blocks[i].destStage;
                super.targetArea  = this.blocks[i].destArea;
                super.targetEntry = this.blocks[i].destEntry;
                // Entry to stage 6 area 2 passes with 9 or more orbs, or with worn rows 3 and 4
                // holding kind 5 level 6 and kind 6 level 6; otherwise the gate notice, state 20,
                // shows. A different stage goes through the stage text, state 10, and the same
                // stage goes straight to the loader, state 7.
                if (super.targetStage == 6 && super.targetArea == 2 &&
                    this.hero.orbs < 9 &&
                    (super.worn[3][0] != 5 || super.worn[3][1] != 6 ||
                     super.worn[4][0] != 6 || super.worn[4][1] != 6)) {
                    this.setState((byte) 20);
                } else if (GameCanvas.stage != super.targetStage) {
                    this.setState((byte) 10);
                } else {
                    this.setState((byte) 7);
                }
            }
            // 右侧出口检测
            if (Viewport.atRightEdge() &&
                (super.isKeyHeld((byte) 12) ||
                 super.isKeyHeld((byte) 6)) &&
                this.blocks[i].isTouchingRight(this.hero)) {
                super.targetStage     = this.blocks[i].destStage;
                super.targetArea  = this.blocks[i].destArea;
                super.targetEntry = this.blocks[i].destEntry;
                if (super.targetStage == 6 && super.targetArea == 2 &&
                    this.hero.orbs < 9 &&
                    (super.worn[3][0] != 5 || super.worn[3][1] != 6 ||
                     super.worn[4][0] != 6 || super.worn[4][1] != 6)) {
                    this.setState((byte) 20);
                } else if (GameCanvas.stage != super.targetStage) {
                    this.setState((byte) 10);
                } else {
                    this.setState((byte) 7);
                }
            }
        }
    }

    /**
     * State 7: loads the target area over several frames, one step per call. It keeps the hero and
     * its stats, releases only images, animations and stage actors, and then moves the hero onto
     * the entry block that matches the exit taken.
     */
    private void loadStage(Graphics g, int stage, int area, int entry) {
        if (guardKey5 != GuardTable.keys[5]) return;
        switch (loadStep2) {
            case 0: {
                // 初始化各游戏实体
                this.releaseExplosionImages();
                this.releaseEnemyImages();
                this.releaseFlameStrip();
                this.releaseSpriteImages();
                this.releaseBackgroundImages();
                this.releaseHudImages();
                this.releaseEnemyAnims();
                this.releaseSpriteAnims();
                this.releaseEnemyData();
                break;
            }
            case 1: {
                // 保存参数并加载资源
                GameCanvas.stage  = stage;
                GameCanvas.area = area;
                this.loadStageImages();
                this.initMap();
                break;
            }
            case 2: {
                // 准备阶段
                this.loadTileImages();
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
                // The hero is centered on the matching block with its feet on the block's bottom
                // edge. A block at x 400, width 32, y 600, height 48 gives posX 416 and posY 648.
                // If no block has the entry id, the hero keeps its old coordinates.
                for (int k = 0; k < this.blocks.length; ++k) {
                    if (this.blocks[k].destEntry == entry) {
                        this.hero.posX = this.blocks[k].x + this.blocks[k].w / 2;
                        this.hero.posY = this.blocks[k].y + this.blocks[k].h;
                        this.hero.collisionMap = this.tileMap;
                    }
                }
                break;
            }
            case 5: {
                // 重置视口与计数，对齐玩家坐标
                Viewport.scrollX = 0;
                Viewport.scrollY = 0;
                BattleStage.bonusCount2   = 0;
                BattleStage.foregroundX     = 0;
                BattleStage.cloudX     = 0;
                this.viewport.centerOn(this.hero.posX, this.hero.posY, 80, 80);
                this.hero.setScreenPosition(Viewport.getOffsetX(), Viewport.getOffsetY());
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
        // Steps 7 to 11 have no case and only fill the bar. Step 12 ends the load on the same call
        // that runs it.
        ++this.loadStep2;
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawString("装载中……", 120, 60, 17);
        g.fillRect(70, 150, (this.loadStep2 > 10 ? 10 : this.loadStep2) * 10, 5);
    }

    /**
     * Draws every actor group once per frame in a fixed order, wrapping animTick into 0 to 5 first
     * so the collectible dot never reads past the strip's sixth frame.
     */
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

    /**
     * Headless knights: state 0 patrols, state 1 attacks, state 2 plays four explosion frames, and
     * state 3 shows a collectible dot until tryCollect succeeds. Knights are not revived in this
     * method.
     */
    private void drawBlasts(Graphics graphics) {
        if (guardKey4 != GuardTable.keys[4]) return;
        for (int i = 0; i < blasts.length; i++) {
            if (!blasts[i].visible) {
                switch (blasts[i].state) {
                    case 0: {
                        blasts[i].update();
                        blasts[i].render(graphics, headlessKnightImage);
                        // A random hitOffsets row places the hit spark at a different point on the
                        // body on each of its six frames.
                        int c0 = ImageLoader.randomRange(0, blasts[i].hitOffsets.length - 1);
                        if (blasts[i].hitFrame < 6) {
                            drawFrame(graphics, blasts[i].hitFrame, attackedIcon,
                                      blasts[i].screenX + blasts[i].hitOffsets[c0][0],
                                      blasts[i].screenY + blasts[i].hitOffsets[c0][1], 33);
                            ++blasts[i].hitFrame;
                        }
                        for (int k = 0; k < blasts[i].hitCooldowns.length; ++k) {
                            if (blasts[i].hitCooldowns[k] < 15) {
                                if (hero.secondSpellActive || hero.firstSpellActive) {
                                    // The damage number shows 10 while either spell is active and
                                    // the hero's attack otherwise.
                                    drawScore(graphics, blasts[i].screenX,
                                              blasts[i].getCenterY() - (blasts[i].hitCooldowns[k] += 2), 10);
                                } else {
                                    drawScore(graphics, blasts[i].screenX,
                                              blasts[i].getCenterY() - (blasts[i].hitCooldowns[k] += 2),
                                              hero.attack);
                                }
                            }
                        }
                        break;
                    }
                    case 1: {
                        blasts[i].attack();
                        blasts[i].render(graphics, headlessKnightImage);
                        int j2 = ImageLoader.randomRange(0, blasts[i].hitOffsets.length - 1);
                        if (blasts[i].hitFrame < 6) {
                            drawFrame(graphics, blasts[i].hitFrame, attackedIcon,
                                      blasts[i].screenX + blasts[i].hitOffsets[j2][0],
                                      blasts[i].screenY + blasts[i].hitOffsets[j2][1], 33);
                            ++blasts[i].hitFrame;
                        }
                        for (int k2 = 0; k2 < blasts[i].hitCooldowns.length; ++k2) {
                            if (blasts[i].hitCooldowns[k2] < 15) {
                                if (hero.secondSpellActive || hero.firstSpellActive) {
                                    drawScore(graphics, blasts[i].screenX,
                                              blasts[i].getCenterY() - (blasts[i].hitCooldowns[k2] += 2), 10);
                                } else {
                                    drawScore(graphics, blasts[i].screenX,
                                              blasts[i].getCenterY() - (blasts[i].hitCooldowns[k2] += 2),
                                              hero.attack);
                                }
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Frames 0 to 3 are drawn, and drawing frame 3 also moves the knight to
                        // state 3.
                        if (blasts[i].explosionFrame < 4) {
                            drawExplosionFrame(graphics, explosionImage, blasts[i].explosionFrame,
                                           blasts[i].screenX, blasts[i].screenY, 33);
                            if (blasts[i].explosionFrame == 3) {
                                blasts[i].state = 3;
                            }
                            ++blasts[i].explosionFrame;
                            break;
                        }
                        break;
                    }
                    case 3: {
                        drawAnimDot(graphics, blasts[i].screenX, blasts[i].screenY);
                        blasts[i].resetPosition();
                        if (blasts[i].tryCollect()) {
                            blasts[i].visible = true;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Zombies: the same four-state cycle as the other actors, plus a revival branch for finished
     * ones.
     */
    private void drawBombs(Graphics graphics) {
        if (guardKey3 != GuardTable.keys[3]) { 
            return;   
        }

        // Every element of bombs must be non-null; the loop indexes each one without a check.
        for (int i = 0; i < bombs.length; i++) {
            if (!bombs[i].visible) {
                switch (bombs[i].state) {
                    case 0: { 
                        bombs[i].update();
                        bombs[i].render(graphics, zombieImage); 
                        break;
                    }

                    case 1: { 
                        bombs[i].attack();
                        bombs[i].render(graphics, zombieImage); 
                        // The random index runs from 0 to hitOffsets.length - 1 inclusive. An
                        // empty hitOffsets array gives an upper bound of -1, so each actor needs
                        // at least one offset pair.
                        int randomIndex = ImageLoader.randomRange(0, bombs[i].hitOffsets.length - 1);
                        // hitFrame counts up to 6 and then stops drawing. Setting it back below
                        // 6 replays the spark flash. The respawn code sets it to 6 so a revived
                        // bomb starts with no spark.
                        if (bombs[i].hitFrame < 6) {
                            drawFrame(graphics, bombs[i].hitFrame, attackedIcon, bombs[i].screenX + bombs[i].hitOffsets[randomIndex][0], bombs[i].screenY + bombs[i].hitOffsets[randomIndex][1], 33);
                            bombs[i].hitFrame++;
                        }
                        // Each hitCooldowns entry is a rising popup. It moves up 2 pixels per
                        // frame until it reaches 15 or more. For example, an entry set to 1 draws
                        // at getCenterY()-3, then -5, and so on, up to -15 over 7 frames. Any value
                        // of 15 or more hides that popup.
                        for (int j = 0; j < bombs[i].hitCooldowns.length; j++) {
                            if (bombs[i].hitCooldowns[j] < 15) {
                                int score;
                                // While a spell is active the number shown is a flat 10, not attack.
                                // This only changes the number drawn; score is not added to here.
                                if (!hero.firstSpellActive && !hero.secondSpellActive) { 
                                    score = hero.attack; 
                                } else { 
                                    score = 10;
                                }

                                drawScore(graphics, bombs[i].screenX, bombs[i].getCenterY() - (bombs[i].hitCooldowns[j] += 2), score);
                            }
                        }
                        break;
                    }

                    case 2: { 
                        // Bombs use blast frames 0 through 3. On frame 3 the state moves to 3, and
                        // explosionFrame ends at 4. Nothing here resets it, so a later explosion in
                        // state 2 draws nothing unless explosionFrame is cleared elsewhere.
                        if (bombs[i].explosionFrame < 4) {
                            drawExplosionFrame(graphics, explosionImage, bombs[i].explosionFrame, bombs[i].screenX, bombs[i].screenY, 33);
                            if (bombs[i].explosionFrame == 3) { 
                                bombs[i].setState(3); 
                            }
                            bombs[i].explosionFrame++;
                        }
                        break;
                    }

                    case 3: { 
                        drawAnimDot(graphics, bombs[i].screenX, bombs[i].screenY);
                        // For coins and iceSoldierActors, resetPosition runs in state 3 before
                        // tryCollect is checked. Traps, bossActors and bullets skip it and rely on
                        // updatePosition() instead.
                        bombs[i].resetPosition();
                        if (bombs[i].tryCollect()) {
                            bombs[i].visible = true;
                        }
                        break;
                    }
 
                    default: { 
                        break;
                    }
                }

                // Prints the state of every unfinished bomb to standard output on each frame.
                System.out.println(bombs[i].state);
            } else {
                // respawn after staying down for 50 ticks
                bombs[i].deadTicks++;
                // deadTicks counts frames since the bomb finished. The test first passes at 51,
                // and the bomb comes back in state 0 with 30 health, no spark and every damage
                // number hidden.
                if (bombs[i].deadTicks > 50) {
                    bombs[i].setState(0);
                    bombs[i].deadTicks = 0;
                    bombs[i].visible = false;
                    bombs[i].health = 30;
                    bombs[i].hitFrame = 6;
                    for (int k = 0; k < bombs[i].hitCooldowns.length; k++) {
                        bombs[i].hitCooldowns[k] = 15;
                    }
                }
            }
        }
    }

    /**
     * Ice soldiers: state 0 patrols, state 1 moves, turns and draws a three-frame flame 56 pixels
     * below its top, and states 2 and 3 explode and then wait to be collected.
     */
    private void drawMines(Graphics graphics) {
        if (guardKey7 != GuardTable.keys[7]) { 
            return;   
        }

        for (int i = 0; i < iceSoldierActors.length; i++) {
            // Land bullets are never revived here. Once visible becomes true, they stay gone for
            // this pass.
            if (!iceSoldierActors[i].visible) {
                switch (iceSoldierActors[i].state) {
                    case 0: {
                        iceSoldierActors[i].update();
                        iceSoldierActors[i].render(graphics, iceSoldierImage);
                        for (int j = 0; j < iceSoldierActors[i].hitCooldowns.length; j++) {
                            if (iceSoldierActors[i].hitCooldowns[j] < 15) {
                                int score;
                                if (!hero.firstSpellActive && !hero.secondSpellActive) { 
                                    score = hero.attack; 
                                } else { 
                                    score = 10;
                                }

                                drawScore(graphics, iceSoldierActors[i].screenX, iceSoldierActors[i].getCenterY() - (iceSoldierActors[i].hitCooldowns[j] += 2), score);
                            }
                        }

                        int randomIndex = ImageLoader.randomRange(0, iceSoldierActors[i].hitOffsets.length - 1);
                        if (iceSoldierActors[i].hitFrame < 6) {
                            drawFrame(graphics, iceSoldierActors[i].hitFrame, attackedIcon, iceSoldierActors[i].screenX + iceSoldierActors[i].hitOffsets[randomIndex][0], iceSoldierActors[i].screenY + iceSoldierActors[i].hitOffsets[randomIndex][1], 33);
                            iceSoldierActors[i].hitFrame++;
                        }

                        break;
                    }

                    case 1: {
                        iceSoldierActors[i].updateMotion();
                        iceSoldierActors[i].updateFacing();
                        // flameFrame cycles 0, 1, 2, each a 40 by 32 strip cell, so frame 2 is
                        // taken from y = 64. The actor's transform mirrors the flame to match its
                        // facing.
                        iceSoldierActors[i].flameFrame++;
                        if (iceSoldierActors[i].flameFrame >= 3) { 
                            iceSoldierActors[i].flameFrame = 0; 
                        }

                        graphics.drawRegion(flameStripImage, 0, iceSoldierActors[i].flameFrame * 32, 40, 32, iceSoldierActors[i].transform, iceSoldierActors[i].screenX, iceSoldierActors[i].screenY + 56, 20);
                        iceSoldierActors[i].render(graphics, iceSoldierImage);
                        for (int j = 0; j < iceSoldierActors[i].hitCooldowns.length; j++) {
                            if (iceSoldierActors[i].hitCooldowns[j] < 15) {
                                int score;
                                if (!hero.firstSpellActive && !hero.secondSpellActive) { 
                                    score = hero.attack; 
                                } else { 
                                    score = 10;
                                }

                                drawScore(graphics, iceSoldierActors[i].screenX, iceSoldierActors[i].getCenterY() - (iceSoldierActors[i].hitCooldowns[j] += 2), score);
                            }
                        }

                        int randomIndex = ImageLoader.randomRange(0, iceSoldierActors[i].hitOffsets.length - 1);
                        if (iceSoldierActors[i].hitFrame < 6) {
                            drawFrame(graphics, iceSoldierActors[i].hitFrame, attackedIcon, iceSoldierActors[i].screenX + iceSoldierActors[i].hitOffsets[randomIndex][0], iceSoldierActors[i].screenY + iceSoldierActors[i].hitOffsets[randomIndex][1], 33);
                            iceSoldierActors[i].hitFrame++;
                        }

                        break;
                    }

                    case 2: {
                        if (iceSoldierActors[i].explosionFrame < 4) {
                            drawExplosionFrame(graphics, explosionImage, iceSoldierActors[i].explosionFrame, iceSoldierActors[i].screenX, iceSoldierActors[i].screenY, 33);
                            if (iceSoldierActors[i].explosionFrame == 3) { 
                                iceSoldierActors[i].setState(3); 
                            }
                            iceSoldierActors[i].explosionFrame++;
                        }

                        break;
                    }

                    case 3: {
                        drawAnimDot(graphics, iceSoldierActors[i].screenX, iceSoldierActors[i].screenY);
                        iceSoldierActors[i].resetPosition();
                        if (iceSoldierActors[i].tryCollect()) {
                            iceSoldierActors[i].visible = true;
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

    /**
     * Draws the coin actors with the knight art, using the same patrol, attack, explosion and
     * collect cycle as the knights.
     */
    private void drawShooters(Graphics graphics) {
        if (guardKey0 != GuardTable.keys[0]) { 
            return;   
        }

        // The Coin-typed coins array is drawn here under the shooters pass. Its explosion runs one
        // frame longer than the others.
        for (int i = 0; i < coins.length; i++) {
            if (!coins[i].spawned) {
                switch (coins[i].state) {
                    case 0: {
                        coins[i].update();
                        coins[i].render(graphics, headlessKnightImage);
                        int randomIndex = ImageLoader.randomRange(0, coins[i].hitOffsets.length - 1);
                        if (coins[i].hitFrame < 6) {
                            drawFrame(graphics, coins[i].hitFrame, attackedIcon, coins[i].screenX + coins[i].hitOffsets[randomIndex][0], coins[i].screenY + coins[i].hitOffsets[randomIndex][1], 33);
                            coins[i].hitFrame++;
                        }

                        for (int j = 0; j < coins[i].hitCooldowns.length; j++) {
                            if (coins[i].hitCooldowns[j] < 15) {
                                int score;
                                if (!hero.firstSpellActive && !hero.secondSpellActive) { 
                                    score = hero.attack; 
                                } else { 
                                    score = 10;
                                }

                                drawScore(graphics, coins[i].screenX, coins[i].getCenterY() - (coins[i].hitCooldowns[j] += 2), score);
                            }
                        }

                        break;
                    }

                    case 1: {
                        coins[i].attack();
                        coins[i].render(graphics, headlessKnightImage);
                        int randomIndex = ImageLoader.randomRange(0, coins[i].hitOffsets.length - 1);
                        if (coins[i].hitFrame < 6) {
                            drawFrame(graphics, coins[i].hitFrame, attackedIcon, coins[i].screenX + coins[i].hitOffsets[randomIndex][0], coins[i].screenY + coins[i].hitOffsets[randomIndex][1], 33);
                            coins[i].hitFrame++;
                        }

                        for (int j = 0; j < coins[i].hitCooldowns.length; j++) {
                            if (coins[i].hitCooldowns[j] < 15) {
                                int score;
                                if (!hero.firstSpellActive && !hero.secondSpellActive) { 
                                    score = hero.attack; 
                                } else { 
                                    score = 10;
                                }
                                drawScore(graphics, coins[i].screenX, coins[i].getCenterY() - (coins[i].hitCooldowns[j] += 2), score);
                            }
                        }

                        break;
                    }

                    case 2: {
                        // Coins play frames 0 to 4 and switch to state 3 while drawing frame 4.
                        if (coins[i].explosionFrame < 5) {
                            drawExplosionFrame(graphics, explosionImage, coins[i].explosionFrame, coins[i].screenX, coins[i].screenY, 33);
                            if (coins[i].explosionFrame == 4) {
                                coins[i].state = 3;
                            }
                            coins[i].explosionFrame++;
                        }

                        break;
                    }

                    case 3: {
                        drawAnimDot(graphics, coins[i].screenX, coins[i].screenY);
                        coins[i].resetPosition();
                        if (coins[i].tryCollect()) {
                            coins[i].spawned = true;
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

    /**
     * Water elementals: the patrol, attack, explosion and collect cycle, plus the ice effect
     * whenever its spawned flag is set.
     */
    private void drawWalkers(Graphics graphics) {
        if (guardKey1 != GuardTable.keys[1]) { 
            return;   
        }

        for (int i = 0; i < walkers.length; i++) {
            if (!walkers[i].visible) {
                // updatePosition() runs before the switch every frame, whatever the state, so state
                // changes made inside it take effect in this same frame.
                walkers[i].updatePosition();
                switch (walkers[i].state) {
                    case 0: {
                        walkers[i].update();
                        walkers[i].render(graphics, waterElementalImage);
                        int randomIndex = ImageLoader.randomRange(0, walkers[i].hitOffsets.length - 1);
                        if (walkers[i].hitFrame < 6) {
                            drawFrame(graphics, walkers[i].hitFrame, attackedIcon, walkers[i].screenX + walkers[i].hitOffsets[randomIndex][0], walkers[i].screenY + walkers[i].hitOffsets[randomIndex][1], 33);
                            walkers[i].hitFrame++;
                        }

                        for (int j = 0; j < walkers[i].hitCooldowns.length; j++) {
                            if (walkers[i].hitCooldowns[j] < 15) {
                                int score;
                                if (!hero.firstSpellActive && !hero.secondSpellActive) { 
                                    score = hero.attack; 
                                } else { 
                                    score = 10;
                                }
                                drawScore(graphics, walkers[i].screenX, walkers[i].getCenterY() - (walkers[i].hitCooldowns[j] += 2), score);
                            }
                        }

                        break;
                    }

                    case 1: {
                        walkers[i].checkAttack();
                        walkers[i].renderAndAdvance(graphics, waterElementalImage);
                        int randomIndex = ImageLoader.randomRange(0, walkers[i].hitOffsets.length - 1);
                        if (walkers[i].hitFrame < 6) {
                            drawFrame(graphics, walkers[i].hitFrame, attackedIcon, walkers[i].screenX + walkers[i].hitOffsets[randomIndex][0], walkers[i].screenY + walkers[i].hitOffsets[randomIndex][1], 33);
                            walkers[i].hitFrame++;
                        }

                        for (int j = 0; j < walkers[i].hitCooldowns.length; j++) {
                            if (walkers[i].hitCooldowns[j] < 15) {
                                int score;
                                if (!hero.firstSpellActive && !hero.secondSpellActive) { 
                                    score = hero.attack; 
                                } else { 
                                    score = 10;
                                }

                                drawScore(graphics, walkers[i].screenX, walkers[i].getCenterY() - (walkers[i].hitCooldowns[j] += 2), score);
                            }
                        }

                        break;
                    }

                    case 2: {
                        if (walkers[i].explosionFrame < 4) {
                            drawExplosionFrame(graphics, explosionImage, walkers[i].explosionFrame, walkers[i].screenX, walkers[i].screenY, 33);
                            if (walkers[i].explosionFrame == 3) {
                                walkers[i].state = 3;
                            }
                            walkers[i].explosionFrame++;
                        }

                        break;
                    }

                    // Traps get no resetPosition call, so tryCollect must turn true through
                    // updatePosition() or another path. Otherwise the trap stays in state 3 and
                    // keeps drawing the dot.
                    case 3: {
                        drawAnimDot(graphics, walkers[i].screenX, walkers[i].screenY);
                        if (walkers[i].tryCollect()) {
                            walkers[i].visible = true;
                        }

                        break;
                    }
 
                    default: { 
                        break;
                    }
                }
            }

            if (walkers[i].spawned) { 
                walkers[i].renderSprite(graphics, iceImage);
            }
        }
    }

    /**
     * Bosses: the same cycle with a longer explosion, and their ice effect drawn while spawned.
     */
    private void drawEnemies(Graphics graphics) {
        if (guardKey5 != GuardTable.keys[5]) { 
            return;   
        }

        for (int i = 0; i < bossActors.length; i++) {
            if (!bossActors[i].visible) {
                bossActors[i].updatePosition();
                switch (bossActors[i].state) {
                    case 0: {
                        bossActors[i].update();
                        bossActors[i].render(graphics, boss1Image);
                        int randomIndex = ImageLoader.randomRange(0, bossActors[i].hitOffsets.length - 1);
                        if (bossActors[i].hitFrame < 6) {
                            drawFrame(graphics, bossActors[i].hitFrame, attackedIcon, bossActors[i].screenX + bossActors[i].hitOffsets[randomIndex][0], bossActors[i].screenY + bossActors[i].hitOffsets[randomIndex][1], 33);
                            bossActors[i].hitFrame++;
                        }

                        for (int j = 0; j < bossActors[i].hitCooldowns.length; j++) {
                            if (bossActors[i].hitCooldowns[j] < 15) {
                                int score;
                                if (!hero.firstSpellActive && !hero.secondSpellActive) { 
                                    score = hero.attack; 
                                } else { 
                                    score = 10;
                                }

                                drawScore(graphics, bossActors[i].screenX, bossActors[i].getCenterY() - (bossActors[i].hitCooldowns[j] += 2), score);
                            }
                        }

                        break;
                    }

                    case 1: {
                        bossActors[i].checkAttack();
                        bossActors[i].renderAndAdvance(graphics, boss1Image);
                        int randomIndex = ImageLoader.randomRange(0, bossActors[i].hitOffsets.length - 1);
                        if (bossActors[i].hitFrame < 6) {
                            drawFrame(graphics, bossActors[i].hitFrame, attackedIcon, bossActors[i].screenX + bossActors[i].hitOffsets[randomIndex][0], bossActors[i].screenY + bossActors[i].hitOffsets[randomIndex][1], 33);
                            bossActors[i].hitFrame++;
                        }

                        for (int j = 0; j < bossActors[i].hitCooldowns.length; j++) {
                            if (bossActors[i].hitCooldowns[j] < 15) {
                                int score;
                                if (!hero.firstSpellActive && !hero.secondSpellActive) { 
                                    score = hero.attack; 
                                } else { 
                                    score = 10;
                                }
                                drawScore(graphics, bossActors[i].screenX, bossActors[i].getCenterY() - (bossActors[i].hitCooldowns[j] += 2), score);
                            }
                        }

                        break;
                    }

                    case 2: {
                        if (bossActors[i].explosionFrame < 12) {
                            // Each boss explosion frame is shifted by up to 20 pixels either way
                            // on top of the boss's offsetX, so successive frames land at different
                            // x positions.
                            int drawX = ImageLoader.randomRange(-20, 20);
                            drawExplosionFrame(graphics, explosionImage, bossActors[i].explosionFrame, bossActors[i].screenX + drawX + bossActors[i].offsetX, bossActors[i].screenY, 33);
                            if (bossActors[i].explosionFrame == 11) { 
                                bossActors[i].state = 3; 
                            }
                            bossActors[i].explosionFrame++;
                        }
                        break;
                    }

                    case 3: {
                        drawAnimDot(graphics, bossActors[i].screenX + bossActors[i].offsetX, bossActors[i].screenY);
                        if (bossActors[i].tryCollect()) {
                            bossActors[i].visible = true;
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }

            // As with walkers, the boss overlay keeps drawing after the boss is gone.
            if (bossActors[i].spawned) { 
                bossActors[i].renderSprite(graphics, iceImage); 
            }
        }
    }

    /**
     * Draws one 11 by 11 frame of the money strip, bottom-centered on (x, y). For example,
     * animTick 4 selects the frame at y = 44.
     */
    private void drawAnimDot(Graphics graphics, int x, int y) {
        if (guardKey7 != GuardTable.keys[7]) { 
            return;   
        }

        int frame = (animTick % 6) * 11;
        graphics.drawRegion(moneyImage, 0, frame, 11, 11, 0, x, y, 33);
    }

    /**
     * Fire elementals: the same cycle as the others, a two-frame hit spark, and the flame effect
     * drawn while spawned.
     */
    private void drawItems(Graphics graphics) {
        if (guardKey0 != GuardTable.keys[0]) { 
            return;   
        }

        for (int i = 0; i < bullets.length; i++) {
            if (!bullets[i].visible) {
                bullets[i].updatePosition();
                switch (bullets[i].state) {
                    case 0: {
                        bullets[i].update();
                        bullets[i].render(graphics, fireElementalImage);
                        // Mines flash only 2 spark frames, not 6. They pick offsets from index 0
                        // to 2, so hitOffsets needs at least 3 rows here, unlike the other
                        // passes which use its length.
                        if (bullets[i].hitFrame < 2) {
                            int randomIndex = ImageLoader.randomRange(0, 2);
                            drawFrame(graphics, bullets[i].hitFrame, attackedIcon, bullets[i].screenX + bullets[i].hitOffsets[randomIndex][0], bullets[i].screenY + bullets[i].hitOffsets[randomIndex][1], 33);
                            bullets[i].hitFrame++;
                        }

                        for (int j = 0; j < bullets[i].hitCooldowns.length; j++) {
                            if (bullets[i].hitCooldowns[j] < 15) {
                                int score;
                                if (!hero.firstSpellActive && !hero.secondSpellActive) { 
                                    score = hero.attack; 
                                } else { 
                                    score = 10;
                                }
                                drawScore(graphics, bullets[i].screenX, bullets[i].getCenterY() - (bullets[i].hitCooldowns[j] += 2), score);
                            }
                        }
                        break;
                    }

                    case 1: {
                        bullets[i].checkAttack();
                        bullets[i].renderAndAdvance(graphics, fireElementalImage);
                        if (bullets[i].hitFrame < 2) {
                            int randomIndex = ImageLoader.randomRange(0, 2);
                            drawFrame(graphics, bullets[i].hitFrame, attackedIcon, bullets[i].screenX + bullets[i].hitOffsets[randomIndex][0], bullets[i].screenY + bullets[i].hitOffsets[randomIndex][1], 33);
                            bullets[i].hitFrame++;
                        }

                        for (int j = 0; j < bullets[i].hitCooldowns.length; j++) {
                            if (bullets[i].hitCooldowns[j] < 15) {
                                int score;
                                if (!hero.firstSpellActive && !hero.secondSpellActive) { 
                                    score = hero.attack; 
                                } else { 
                                    score = 10;
                                }
                                drawScore(graphics, bullets[i].screenX, bullets[i].getCenterY() - (bullets[i].hitCooldowns[j] += 2), score);
                            }
                        }
                        break;
                    }

                    case 2: {
                        if (bullets[i].explosionFrame < 4) {
                            drawExplosionFrame(graphics, explosionImage, bullets[i].explosionFrame, bullets[i].screenX, bullets[i].screenY, 33);
                            if (bullets[i].explosionFrame == 3) { 
                                bullets[i].state = 3; 
                            }
                            bullets[i].explosionFrame++;
                        }
                        break;
                    }

                    case 3: {
                        drawAnimDot(graphics, bullets[i].screenX, bullets[i].screenY);
                        if (bullets[i].tryCollect()) {
                            bullets[i].visible = true;
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }

            if (bullets[i].spawned) { 
                // The mine overlay uses flameImage and is drawn even once the mine is gone.
                bullets[i].renderSprite(graphics, flameImage);
            }
        }
    }

    /**
     * Draws one of two 18 by 18 spark frames, alternating with the frame's parity. Frame 3 uses
     * the second cell at y = 18.
     */
    private static void drawFrame(Graphics graphics, int frame, Image image, int x, int y, int anchor) {
        if (guardKey7 != GuardTable.keys[7]) { 
            return;   
        }

        graphics.drawRegion(image, 0, (frame % 2) * 18, 18, 18, 0, x, y, anchor);
    }

    // Draws a number of up to four digits from the 8x10 digit strip.
    private void drawScore(Graphics graphics, int x, int y, int value) {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
        // For example, 345 draws 3 at x and 4 at x + 8, then the ones digit 5 at onesX = x + 16.
        // Values under 10 draw only the ones digit at x.
        int onesX;
        if (value >= 1000) {
            graphics.drawRegion(numberImage, 0, value / 1000 * 10, 8, 10, 0, x, y, 20);
            graphics.drawRegion(numberImage, 0, value % 1000 / 100 * 10, 8, 10, 0, x + 8, y, 20);
            graphics.drawRegion(numberImage, 0, value % 100 / 10 * 10, 8, 10, 0, x + 16, y, 20);
            onesX = x + 24;
        } else if (value >= 100) {
            graphics.drawRegion(numberImage, 0, value / 100 * 10, 8, 10, 0, x, y, 20);
            graphics.drawRegion(numberImage, 0, value % 100 / 10 * 10, 8, 10, 0, x + 8, y, 20);
            onesX = x + 16;
        } else if (value >= 10) {
            graphics.drawRegion(numberImage, 0, value / 10 * 10, 8, 10, 0, x, y, 20);
            onesX = x + 8;
        } else {
            onesX = x;
        }
        graphics.drawRegion(numberImage, 0, value % 10 * 10, 8, 10, 0, onesX, y, 20);
    }

    /**
     * Big-head enemies: state 0 patrols with a two-frame hit spark 20 pixels above, and state 1
     * plays four explosion frames and marks the enemy finished on the last one, with no
     * collectible step.
     */
    private void drawSprites2(Graphics graphics) {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
        for (int i = 0; i < enemies.length; i++) {
            if (!enemies[i].visible) {
                switch (enemies[i].state) {
                    case 0:
                        enemies[i].update();
                        enemies[i].render(graphics, bigHeadImage);
                        if (enemies[i].hitFrame < 2) {
                            drawFrame(graphics, enemies[i].hitFrame, attackedIcon, enemies[i].screenX, enemies[i].screenY - 20, 33);
                            enemies[i].hitFrame++;
                        }
                        // Damage numbers float upwards until they have risen 15 pixels.
                        for (int k = 0; k < enemies[i].hitCooldowns.length; k++) {
                            if (enemies[i].hitCooldowns[k] < 15) {
                                int top = enemies[i].getCenterY() - (enemies[i].hitCooldowns[k] += 2);
                                int damage;
                                if (!hero.firstSpellActive && !hero.secondSpellActive) {
                                    damage = hero.attack;
                                } else {
                                    damage = 10;
                                }
                                drawScore(graphics, enemies[i].screenX, top, damage);
                            }
                        }
                        break;
                    case 1:
                        if (enemies[i].explosionFrame < 4) {
                            drawExplosionFrame(graphics, explosionImage, enemies[i].explosionFrame, enemies[i].screenX, enemies[i].screenY, 33);
                            if (enemies[i].explosionFrame == 3) {
                                enemies[i].visible = true;
                            }
                            enemies[i].explosionFrame++;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws one 64 by 55 explosion frame. frame % 3 picks the cell, so frame 3 repeats cell 0, and
     * the boss's twelve frames run the three cells four times.
     */
    private static void drawExplosionFrame(Graphics graphics, Image image, int frame, int x, int y, int anchor) {
        if (guardKey5 != GuardTable.keys[5]) {
            return;
        }
        graphics.drawRegion(image, 0, frame % 3 * 55, 64, 55, 0, x, y, anchor);
    }

    /**
     * Per-frame hero logic: moves the camera, runs the handler for the hero's state, then checks
     * the status-page and potion keys.
     */
    private void updatePlayer(Graphics graphics) {
        if (guardKey4 != GuardTable.keys[4]) {
            return;
        }
        hero.updateCamera();
        // The player state picks the handler; the key checks after it run in every state, so
        // jumping and the herb and potion keys stay live except while the hero is dying.
        switch (hero.lastAction) {
            case 0:
                updateStand();
                break;
            case 1:
                updateAttack();
                break;
            case 2:
                updateWalk();
                break;
            case 3:
                updateAirAttack();
                break;
            case 4:
                updateHurt();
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
                updateDeath(graphics);
                break;
            case 11:
                updateSecondAttack();
                break;
            case 12:
                updateThirdAttack();
                break;
            default:
                break;
        }
        // Key 0 opens the status page, state 5, except during death.
        if (consumeKey((byte) 0) && hero.lastAction != 10) {
            setState((byte) 5);
        }
        // Herbs restore 50 health, potions 70 magic, both capped at the maximum.
        if (consumeKey((byte) 7) && hero.lastAction != 10 && hero.hpPotions > 0) {
            hero.hpPotions--;
            // For example, 80 of 100 health plus 50 gives 130, which is cut back to 100. The herb
            // is spent even when health was already full.
            hero.health += 50;
            if (hero.health > hero.maxHealth) {
                hero.health = hero.maxHealth;
            }
        }
        if (consumeKey((byte) 15) && hero.lastAction != 10 && hero.mpPotions > 0) {
            hero.mpPotions--;
            hero.magic += 70;
            if (hero.magic > hero.maxMagic) {
                hero.magic = hero.maxMagic;
            }
        }
    }

    /**
     * Third attack: finishes the swing and allows a spell cast. No attack key is read here, so no
     * further combo step is queued.
     */
    private void updateThirdAttack() {
        if (guardKey6 != GuardTable.keys[6]) {
            return;
        }
        hero.finishThirdAttack();
        if (consumeKey((byte) 9)) {
            // A spell needs weapon kind 1 or 2 in worn row 0, that spell not already running, and
            // 8 magic. It places the appear effect and caster at x = 40 minus the viewport's x
            // offset and y = 192, and picks caster animation 0 for kind 1 and 1 for kind 2. The
            // other hero handlers repeat this block.
            if (worn[0][0] == 1 && !hero.firstSpellActive && hero.magic >= 8) {
                hero.firstSpellActive = true;
                hero.magic -= 8;
                appearEffect.x = -Viewport.getOffsetX() + 40;
                appearEffect.y = 192;
                appearEffect.setAnimation(0);
                mage.offsetX = -Viewport.getOffsetX() + 40;
                mage.offsetY = 192;
                mage.setAnimation(0);
            } else if (worn[0][0] == 2 && !hero.secondSpellActive && hero.magic >= 8) {
                hero.magic -= 8;
                hero.secondSpellActive = true;
                appearEffect.x = -Viewport.getOffsetX() + 40;
                appearEffect.y = 192;
                appearEffect.setAnimation(0);
                mage.offsetX = -Viewport.getOffsetX() + 40;
                mage.offsetY = 192;
                mage.setAnimation(1);
            }
        }
    }

    /**
     * Second attack: finishes the swing, allows a spell, and queues the next combo step on an
     * attack key.
     */
    private void updateSecondAttack() {
        if (guardKey3 != GuardTable.keys[3]) {
            return;
        }
        hero.finishSecondAttack();
        if (consumeKey((byte) 9)) {
            if (worn[0][0] == 1 && !hero.firstSpellActive && hero.magic >= 8) {
                hero.firstSpellActive = true;
                hero.magic -= 8;
                appearEffect.x = -Viewport.getOffsetX() + 40;
                appearEffect.y = 192;
                appearEffect.setAnimation(0);
                mage.offsetX = -Viewport.getOffsetX() + 40;
                mage.offsetY = 192;
                mage.setAnimation(0);
            } else if (worn[0][0] == 2 && !hero.secondSpellActive && hero.magic >= 8) {
                hero.magic -= 8;
                hero.secondSpellActive = true;
                appearEffect.x = -Viewport.getOffsetX() + 40;
                appearEffect.y = 192;
                appearEffect.setAnimation(0);
                mage.offsetX = -Viewport.getOffsetX() + 40;
                mage.offsetY = 192;
                mage.setAnimation(1);
            }
        }
        if (consumeKey((byte) 5) || consumeKey((byte) 14)) {
            attackPresses++;
            if (attackPresses >= 1) {
                comboQueued = true;
            }
        }
    }

    /**
     * Death: marks the hero dead and draws the 74 by 71 death frame chosen by deathFrame % 4,
     * bottom-centered on the hero's screen point.
     */
    private void updateDeath(Graphics graphics) {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
        hero.dead = true;
        graphics.drawRegion(deathImage, 0, deathFrame % 4 * 71, 74, 71, 0, hero.screenX, hero.screenY, 33);
        // deathFrame only advances on one frame in four (frameCount % 4 == 3), and the state change
        // happens after the fourth of those advances, when the post-increment test first sees 3.
        if (FrameCounter.count % 4 > 2 && deathFrame++ >= 3) {
            deathFrame = 0;
            setState((byte) 19);
            clearKeys();
        }
    }

    /**
     * Knockback: hero.updateHurt moves the hero, and an exit can still fire if the push carries it
     * into an exit block at the screen edge. The facing decides which side is tested, not a held
     * key.
     */
    private void updateHurt() {
        if (guardKey5 != GuardTable.keys[5]) {
            return;
        }
        hero.updateHurt();
        for (int i = 0; i < blocks.length; i++) {
            if (Viewport.atRightEdge() && !hero.facingLeft && blocks[i].isTouchingRight(hero)) {
                targetStage = blocks[i].destStage;
                targetArea = blocks[i].destArea;
                targetEntry = blocks[i].destEntry;
                // Stage 6 area 2 is refused (state 20) below 9 orbs unless slots [3][0], [3][1],
                // [4][0], [4][1] hold 5, 6, 6, 6 exactly.
                if (targetStage == 6 && targetArea == 2 && hero.orbs < 9
                        && (worn[3][0] != 5 || worn[3][1] != 6 || worn[4][0] != 6 || worn[4][1] != 6)) {
                    setState((byte) 20);
                } else if (GameCanvas.stage != targetStage) {
                    setState((byte) 10);
                } else {
                    setState((byte) 7);
                }
            }
            if (Viewport.atLeftEdge() && hero.facingLeft && blocks[i].isTouchingLeft(hero)) {
                targetStage = blocks[i].destStage;
                targetArea = blocks[i].destArea;
                targetEntry = blocks[i].destEntry;
                if (targetStage == 6 && targetArea == 2 && hero.orbs < 9
                        && (worn[3][0] != 5 || worn[3][1] != 6 || worn[4][0] != 6 || worn[4][1] != 6)) {
                    setState((byte) 20);
                } else if (GameCanvas.stage != targetStage) {
                    setState((byte) 10);
                } else {
                    setState((byte) 7);
                }
            }
        }
    }

    /**
     * Air attack: steering and a spell cast are allowed, then hero.updateAirAttack advances the
     * swing.
     */
    private void updateAirAttack() {
        if (guardKey5 != GuardTable.keys[5]) {
            return;
        }
        // After a sideways jump the hero keeps moving each frame in its facing direction, and keys
        // 1 or 10 and 3 or 12 only turn it. After a straight jump it moves only while 10 or 4, or
        // 12 or 6, is held.
        if (hero.jumpingSideways) {
            if (isKeyHeld((byte) 1) || isKeyHeld((byte) 10)) {
                hero.facingLeft = true;
            } else if (isKeyHeld((byte) 3) || isKeyHeld((byte) 12)) {
                hero.facingLeft = false;
            }
            if (hero.facingLeft) {
                hero.runLeft(hero.runSpeed);
            } else {
                hero.runRight(hero.runSpeed);
            }
        } else if (isKeyHeld((byte) 10) || isKeyHeld((byte) 4)) {
            hero.runLeft(hero.runSpeed);
        } else if (isKeyHeld((byte) 12) || isKeyHeld((byte) 6)) {
            hero.runRight(hero.runSpeed);
        }
        if (consumeKey((byte) 9)) {
            if (worn[0][0] == 1 && !hero.firstSpellActive && hero.magic >= 8) {
                hero.firstSpellActive = true;
                hero.magic -= 8;
                appearEffect.x = -Viewport.getOffsetX() + 40;
                appearEffect.y = 192;
                appearEffect.setAnimation(0);
                mage.offsetX = -Viewport.getOffsetX() + 40;
                mage.offsetY = 192;
                mage.setAnimation(0);
            } else if (worn[0][0] == 2 && !hero.secondSpellActive && hero.magic >= 8) {
                hero.magic -= 8;
                hero.secondSpellActive = true;
                appearEffect.x = -Viewport.getOffsetX() + 40;
                appearEffect.y = 192;
                appearEffect.setAnimation(0);
                mage.offsetX = -Viewport.getOffsetX() + 40;
                mage.offsetY = 192;
                mage.setAnimation(1);
            }
        }
        hero.updateAirAttack();
    }

    /**
     * First attack: finishes the swing, allows a spell, and queues a combo on an attack key.
     */
    private void updateAttack() {
        if (guardKey0 != GuardTable.keys[0]) {
            return;
        }
        hero.finishFirstAttack();
        if (consumeKey((byte) 9)) {
            if (worn[0][0] == 1 && !hero.firstSpellActive && hero.magic >= 8) {
                hero.firstSpellActive = true;
                hero.magic -= 8;
                appearEffect.x = -Viewport.getOffsetX() + 40;
                appearEffect.y = 192;
                appearEffect.setAnimation(0);
                mage.offsetX = -Viewport.getOffsetX() + 40;
                mage.offsetY = 192;
                mage.setAnimation(0);
            } else if (worn[0][0] == 2 && !hero.secondSpellActive && hero.magic >= 8) {
                hero.magic -= 8;
                hero.secondSpellActive = true;
                appearEffect.x = -Viewport.getOffsetX() + 40;
                appearEffect.y = 192;
                appearEffect.setAnimation(0);
                mage.offsetX = -Viewport.getOffsetX() + 40;
                mage.offsetY = 192;
                mage.setAnimation(1);
            }
        }
        if (consumeKey((byte) 5) || consumeKey((byte) 14)) {
            attackPresses++;
            if (attackPresses >= 1) {
                comboQueued = true;
            }
        }
    }

    /**
     * Landing: an attack key starts the ground attack, a spell can be cast, and the sideways flag
     * is cleared before finishLanding completes the landing.
     */
    private void updateLand() {
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        }
        if (consumeKey((byte) 14) || consumeKey((byte) 5)) {
            hero.setState(1);
        }
        if (consumeKey((byte) 9)) {
            if (worn[0][0] == 1 && !hero.firstSpellActive && hero.magic >= 8) {
                hero.firstSpellActive = true;
                hero.magic -= 8;
                appearEffect.x = -Viewport.getOffsetX() + 40;
                appearEffect.y = 192;
                appearEffect.setAnimation(0);
                mage.offsetX = -Viewport.getOffsetX() + 40;
                mage.offsetY = 192;
                mage.setAnimation(0);
            } else if (worn[0][0] == 2 && !hero.secondSpellActive && hero.magic >= 8) {
                hero.magic -= 8;
                hero.secondSpellActive = true;
                appearEffect.x = -Viewport.getOffsetX() + 40;
                appearEffect.y = 192;
                appearEffect.setAnimation(0);
                mage.offsetX = -Viewport.getOffsetX() + 40;
                mage.offsetY = 192;
                mage.setAnimation(1);
            }
        }
        hero.jumpingSideways = false;
        hero.finishLanding();
    }

    /**
     * Falling: in order, an attack in the air, a spell cast, air jumps, steering, then gravity and
     * the landing test.
     */
    private void updateFall() {
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        }
        if (consumeKey((byte) 14) || consumeKey((byte) 5)) {
            // Player2.state records the airborne state to go back to once the air attack ends; here
            // it is 8, the fall.
            hero.setState(3);
            Player2.state = 8;
        }
        if (consumeKey((byte) 9)) {
            if (worn[0][0] == 1 && !hero.firstSpellActive && hero.magic >= 8) {
                hero.firstSpellActive = true;
                hero.magic -= 8;
                appearEffect.x = -Viewport.getOffsetX() + 40;
                appearEffect.y = 192;
                appearEffect.setAnimation(0);
                mage.offsetX = -Viewport.getOffsetX() + 40;
                mage.offsetY = 192;
                mage.setAnimation(0);
            } else if (worn[0][0] == 2 && !hero.secondSpellActive && hero.magic >= 8) {
                hero.magic -= 8;
                hero.secondSpellActive = true;
                appearEffect.x = -Viewport.getOffsetX() + 40;
                appearEffect.y = 192;
                appearEffect.setAnimation(0);
                mage.offsetX = -Viewport.getOffsetX() + 40;
                mage.offsetY = 192;
                mage.setAnimation(1);
            }
        }
        // Extra jumps in the air, straight up or towards a side.
        if (hero.airJumpEnabled && (consumeKey((byte) 11) || consumeKey((byte) 2)) && Player2.airJumps > 0) {
            Player2.airJumps--;
            // An air jump restarts the rise at velocity 15, lower than the 21 of a ground jump
            // with a direction key held.
            hero.jumpVelocity = 15;
            hero.setState(6);
        } else if (hero.airJumpEnabled && consumeKey((byte) 1) && Player2.airJumps > 0) {
            Player2.airJumps--;
            hero.jumpingSideways = true;
            hero.facingLeft = true;
            hero.jumpVelocity = 15;
            hero.setState(6);
        } else if (hero.airJumpEnabled && consumeKey((byte) 3) && Player2.airJumps > 0) {
            Player2.airJumps--;
            hero.jumpingSideways = true;
            hero.facingLeft = false;
            hero.jumpVelocity = 15;
            hero.setState(6);
        }
        if (hero.jumpingSideways) {
            if (isKeyHeld((byte) 1) || isKeyHeld((byte) 10)) {
                hero.facingLeft = true;
            } else if (isKeyHeld((byte) 3) || isKeyHeld((byte) 12)) {
                hero.facingLeft = false;
            }
            if (hero.facingLeft) {
                hero.runLeft(hero.runSpeed);
            } else {
                hero.runRight(hero.runSpeed);
            }
        } else if (isKeyHeld((byte) 10) || isKeyHeld((byte) 4)) {
            hero.runLeft(hero.runSpeed);
        } else if (isKeyHeld((byte) 12) || isKeyHeld((byte) 6)) {
            hero.runRight(hero.runSpeed);
        }
        // Gravity is added before the test, so the probe runs from posY to posY + jumpVelocity at
        // this frame's speed.
        hero.jumpVelocity += hero.gravity;
        // Land once the fall would reach solid ground.
        if (tileMap.hitsTile(TileMap.floor, hero.posX, hero.posY, hero.posX, hero.posY + hero.jumpVelocity)) {
            hero.setState(9);
            // On landing, groundOffset corrects the screen y, and the return skips this frame's
            // fall step.
            hero.screenY += tileMap.groundOffset(hero.posX, hero.posY);
            return;
        }
        hero.fall();
    }

    /**
     * Jump peak: the same inputs as the rise. An attack key stores state 7, so the hero resumes
     * the peak after the air attack.
     */
    private void updateJumpPeak() {
        if (guardKey3 != GuardTable.keys[3]) {
            return;
        }
        if (consumeKey((byte) 14) || consumeKey((byte) 5)) {
            hero.setState(3);
            Player2.state = 7;
        }
        if (consumeKey((byte) 9)) {
            if (worn[0][0] == 1 && !hero.firstSpellActive && hero.magic >= 8) {
                hero.firstSpellActive = true;
                hero.magic -= 8;
                appearEffect.x = -Viewport.getOffsetX() + 40;
                appearEffect.y = 192;
                appearEffect.setAnimation(0);
                mage.offsetX = -Viewport.getOffsetX() + 40;
                mage.offsetY = 192;
                mage.setAnimation(0);
            } else if (worn[0][0] == 2 && !hero.secondSpellActive && hero.magic >= 8) {
                hero.magic -= 8;
                hero.secondSpellActive = true;
                appearEffect.x = -Viewport.getOffsetX() + 40;
                appearEffect.y = 192;
                appearEffect.setAnimation(0);
                mage.offsetX = -Viewport.getOffsetX() + 40;
                mage.offsetY = 192;
                mage.setAnimation(1);
            }
        }
        if (hero.airJumpEnabled && (consumeKey((byte) 11) || consumeKey((byte) 2)) && Player2.airJumps > 0) {
            Player2.airJumps--;
            hero.jumpVelocity = 15;
            hero.setState(6);
        } else if (hero.airJumpEnabled && consumeKey((byte) 1) && Player2.airJumps > 0) {
            Player2.airJumps--;
            hero.jumpingSideways = true;
            hero.facingLeft = true;
            hero.jumpVelocity = 15;
            hero.setState(6);
        } else if (hero.airJumpEnabled && consumeKey((byte) 3) && Player2.airJumps > 0) {
            Player2.airJumps--;
            hero.jumpingSideways = true;
            hero.facingLeft = false;
            hero.jumpVelocity = 15;
            hero.setState(6);
        }
        if (hero.jumpingSideways) {
            if (isKeyHeld((byte) 1) || isKeyHeld((byte) 10)) {
                hero.facingLeft = true;
            } else if (isKeyHeld((byte) 3) || isKeyHeld((byte) 12)) {
                hero.facingLeft = false;
            }
            if (hero.facingLeft) {
                hero.runLeft(hero.runSpeed);
            } else {
                hero.runRight(hero.runSpeed);
            }
        } else if (isKeyHeld((byte) 10) || isKeyHeld((byte) 4)) {
            hero.runLeft(hero.runSpeed);
        } else if (isKeyHeld((byte) 12) || isKeyHeld((byte) 6)) {
            hero.runRight(hero.runSpeed);
        } else if (isKeyHeld((byte) 10) || isKeyHeld((byte) 4)) {
            hero.runLeft(hero.runSpeed);
        } else if (isKeyHeld((byte) 12) || isKeyHeld((byte) 6)) {
            hero.runRight(hero.runSpeed);
        }
        // The peak lasts until the player reports frameEnded, then the fall begins.
        if (hero.frameEnded) {
            hero.setState(8);
        }
    }

    /**
     * Rise: an air attack stores state 6 to return to, then come a spell cast, air jumps,
     * steering, hero.rise, and the peak and ceiling tests.
     */
    private void updateJumpRise() {
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        }
        if (consumeKey((byte) 14) || consumeKey((byte) 5)) {
            hero.setState(3);
            Player2.state = 6;
        }
        if (consumeKey((byte) 9)) {
            if (worn[0][0] == 1 && !hero.firstSpellActive && hero.magic >= 8) {
                hero.firstSpellActive = true;
                hero.magic -= 8;
                appearEffect.x = -Viewport.getOffsetX() + 40;
                appearEffect.y = 192;
                appearEffect.setAnimation(0);
                mage.offsetX = -Viewport.getOffsetX() + 40;
                mage.offsetY = 192;
                mage.setAnimation(0);
            } else if (worn[0][0] == 2 && !hero.secondSpellActive && hero.magic >= 8) {
                hero.magic -= 8;
                hero.secondSpellActive = true;
                appearEffect.x = -Viewport.getOffsetX() + 40;
                appearEffect.y = 192;
                appearEffect.setAnimation(0);
                mage.offsetX = -Viewport.getOffsetX() + 40;
                mage.offsetY = 192;
                mage.setAnimation(1);
            }
        }
        if (hero.airJumpEnabled && (consumeKey((byte) 11) || consumeKey((byte) 2)) && Player2.airJumps > 0) {
            Player2.airJumps--;
            hero.jumpVelocity = 15;
            hero.setState(6);
        } else if (hero.airJumpEnabled && consumeKey((byte) 1) && Player2.airJumps > 0) {
            Player2.airJumps--;
            hero.jumpingSideways = true;
            hero.facingLeft = true;
            hero.jumpVelocity = 15;
            hero.setState(6);
        } else if (hero.airJumpEnabled && consumeKey((byte) 3) && Player2.airJumps > 0) {
            Player2.airJumps--;
            hero.jumpingSideways = true;
            hero.facingLeft = false;
            hero.jumpVelocity = 15;
            hero.setState(6);
        }
        if (hero.jumpingSideways) {
            if (isKeyHeld((byte) 1) || isKeyHeld((byte) 10)) {
                hero.facingLeft = true;
            } else if (isKeyHeld((byte) 3) || isKeyHeld((byte) 12)) {
                hero.facingLeft = false;
            }
            if (hero.facingLeft) {
                hero.runLeft(hero.runSpeed);
            } else {
                hero.runRight(hero.runSpeed);
            }
        } else if (isKeyHeld((byte) 10) || isKeyHeld((byte) 4)) {
            hero.runLeft(hero.runSpeed);
        } else if (isKeyHeld((byte) 12) || isKeyHeld((byte) 6)) {
            hero.runRight(hero.runSpeed);
        }
        hero.rise();
        // A velocity of -1, 0 or 1 counts as the top of the jump.
        if (hero.jumpVelocity < 2 && hero.jumpVelocity > -2) {
            hero.setState(7);
        }
        // The frame rect is refetched each frame and moved into map space by adding posY, so the
        // ceiling probe 16 pixels above its top follows the current animation frame.
        hero.bounds = actorData.getFrameBounds(hero.frameId);
        hero.bounds[1] += hero.posY;
        // Hitting a ceiling stops the rise and starts the fall.
        if (tileMap.hitsTile(TileMap.ceiling, hero.posX, hero.bounds[1] - 16, hero.posX, hero.bounds[1] - 16)) {
            hero.jumpVelocity = 0;
            hero.setState(8);
        }
    }

    /**
     * Jump start: reads the direction keys each frame while the take-off runs, then lets
     * hero.finishJumpStart complete it.
     */
    private void updateJumpStart() {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
        // Jump velocity starts at 15 each call and becomes 21 for any held up or diagonal key. The
        // diagonal keys also set facing and jumpingSideways before the hero enters state 5.
        hero.jumpVelocity = 15;
        if (isKeyHeld((byte) 11) || isKeyHeld((byte) 2)) {
            hero.jumpVelocity = 21;
        } else if (isKeyHeld((byte) 1)) {
            hero.facingLeft = true;
            hero.jumpingSideways = true;
            hero.jumpVelocity = 21;
            hero.setState(5);
        } else if (isKeyHeld((byte) 3)) {
            hero.facingLeft = false;
            hero.jumpingSideways = true;
            hero.jumpVelocity = 21;
            hero.setState(5);
        }
        if (consumeKey((byte) 14) || consumeKey((byte) 5)) {
            hero.setState(3);
            Player2.state = 6;
        }
        if (consumeKey((byte) 9)) {
            if (worn[0][0] == 1) {
                // Weapon type 1 costs 8 magic and can fire only once while firstSpellActive stays
                // set. Type 2 costs the same but is blocked while hero.secondSpellActive is set,
                // and sets it itself.
                if (!hero.firstSpellActive && hero.magic >= 8) {
                    hero.firstSpellActive = true;
                    hero.magic -= 8;
                    appearEffect.x = -Viewport.getOffsetX() + 40;
                    appearEffect.y = 192;
                    appearEffect.setAnimation(0);
                    mage.offsetX = -Viewport.getOffsetX() + 40;
                    mage.offsetY = 192;
                    mage.setAnimation(0);
                }
            } else if (worn[0][0] == 2 && !hero.secondSpellActive && hero.magic >= 8) {
                hero.magic -= 8;
                hero.secondSpellActive = true;
                appearEffect.x = -Viewport.getOffsetX() + 40;
                appearEffect.y = 192;
                appearEffect.setAnimation(0);
                mage.offsetX = -Viewport.getOffsetX() + 40;
                mage.offsetY = 192;
                mage.setAnimation(1);
            }
        }
        hero.finishJumpStart();
    }

    /**
     * Walking: the hero moves while a left or right key is held and falls when the walk animation
     * finds no floor within 5 pixels below. Releasing both keys returns it to standing. Jump keys
     * are read afterwards and override either result.
     */
    private void updateWalk() {
        if (guardKey4 != GuardTable.keys[4]) {
            return;
        }
        if (isKeyHeld((byte) 10) || isKeyHeld((byte) 4)) {
            hero.runLeft(hero.runSpeed);
            // Only animation 2 is tested, so a ledge check happens only once the walk animation is
            // playing.
            if (hero.animId == 2
                    && !tileMap.hitsTile(TileMap.floor, hero.posX, hero.posY,
                    hero.posX, hero.posY + 5)) {
                hero.setState(8);
            }
        } else if (isKeyHeld((byte) 12) || isKeyHeld((byte) 6)) {
            hero.runRight(hero.runSpeed);
            if (hero.animId == 2
                    && !tileMap.hitsTile(TileMap.floor, hero.posX, hero.posY,
                    hero.posX, hero.posY + 5)) {
                hero.setState(8);
            }
        } else {
            hero.setState(0);
        }
        if (isKeyHeld((byte) 11) || isKeyHeld((byte) 2)) {
            hero.setState(5);
        } else if (isKeyHeld((byte) 1)) {
            hero.facingLeft = true;
            hero.jumpingSideways = true;
            hero.setState(5);
        } else if (isKeyHeld((byte) 3)) {
            hero.facingLeft = false;
            hero.jumpingSideways = true;
            hero.setState(5);
        }
        if (consumeKey((byte) 9)) {
            if (worn[0][0] == 1) {
                if (!hero.firstSpellActive && hero.magic >= 8) {
                    hero.firstSpellActive = true;
                    hero.magic -= 8;
                    appearEffect.x = -Viewport.getOffsetX() + 40;
                    appearEffect.y = 192;
                    appearEffect.setAnimation(0);
                    mage.offsetX = -Viewport.getOffsetX() + 40;
                    mage.offsetY = 192;
                    mage.setAnimation(0);
                    return;
                }
            } else if (worn[0][0] == 2 && !hero.secondSpellActive
                    && hero.magic >= 8) {
                hero.magic -= 8;
                hero.secondSpellActive = true;
                appearEffect.x = -Viewport.getOffsetX() + 40;
                appearEffect.y = 192;
                appearEffect.setAnimation(0);
                mage.offsetX = -Viewport.getOffsetX() + 40;
                mage.offsetY = 192;
                mage.setAnimation(1);
                return;
            }
        }
    }

    /**
     * Standing: left or right starts walking, up or a diagonal key starts a jump, and only when
     * none of those is held is the attack key read. fallIfUnsupported runs on every frame where
     * key 9 was not taken.
     */
    private void updateStand() {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
        if (isKeyHeld((byte) 10) || isKeyHeld((byte) 4))
            hero.setState(2);
        else if (isKeyHeld((byte) 12) || isKeyHeld((byte) 6))
            hero.setState(2);
        else if (isKeyHeld((byte) 11) || isKeyHeld((byte) 2))
            hero.setState(5);
        else if (isKeyHeld((byte) 1)) {
            hero.facingLeft = true;
            hero.jumpingSideways = true;
            hero.setState(5);
        } else if (isKeyHeld((byte) 3)) {
            hero.facingLeft = false;
            hero.jumpingSideways = true;
            hero.setState(5);
        } else if (consumeKey((byte) 14) || consumeKey((byte) 5)) {
            hero.setState(1);
        }
        if (consumeKey((byte) 9)) {
            if (worn[0][0] == 1) {
                if (!hero.firstSpellActive && hero.magic >= 8) {
                    hero.firstSpellActive = true;
                    hero.magic -= 8;
                    appearEffect.x = -Viewport.getOffsetX() + 40;
                    appearEffect.y = 192;
                    appearEffect.setAnimation(0);
                    mage.offsetX = -Viewport.getOffsetX() + 40;
                    mage.offsetY = 192;
                    mage.setAnimation(0);
                }
            } else if (worn[0][0] == 2 && !hero.secondSpellActive
                    && hero.magic >= 8) {
                hero.magic -= 8;
                hero.secondSpellActive = true;
                appearEffect.x = -Viewport.getOffsetX() + 40;
                appearEffect.y = 192;
                appearEffect.setAnimation(0);
                mage.offsetX = -Viewport.getOffsetX() + 40;
                mage.offsetY = 192;
                mage.setAnimation(1);
            }
        } else {
            hero.fallIfUnsupported();
        }
    }

    /**
     * State 4: new-game loader. runLoadStep does one step per call. Once step 12 sets loadDone,
     * the next call resets the counter and enters play, so the screen takes 14 calls.
     */
    private void drawLoading2(Graphics g) {
        if (guardKey1 != GuardTable.keys[1]) {
            return;
        }
        if (loadDone) {
            loadStep = 0;
            loadDone = false;
            setState((byte) 3);
        } else {
            runLoadStep();
            loadStep++;
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            g.drawString("装载中……", 120, 60, 17);
            int progress = loadStep > 10 ? 10 : loadStep;
            g.fillRect(70, 150, progress * 10, 5);
        }
    }

    /**
     * New-game steps: release everything, stage images and music, the map, the tile sheet, the
     * stage record with its hero, then equipment stats and fresh collected flags. The map has to
     * exist before the record is read, since Player2 is built on tileMap and viewport.
     */
    private void runLoadStep() {
        if (guardKey6 != GuardTable.keys[6]) {
            return;
        }
        switch (loadStep) {
            case 0:
                releaseAll();
                break;
            case 1:
                loadStageImages();
                // After step 0's release the field is null, so this creates the stage music.
                if (midiPlayer == null) {
                    midiPlayer = MidiPlayer.create("/Mstage1.mid");
                }
                break;
            case 2:
                initMap();
                break;
            case 3:
                loadTileImages();
                break;
            case 4:
                loadStageData(true);
                break;
            case 6:
                initStageBattle();
                break;
            case 5:
                break;
            case 7:
                // A new game starts with a zeroed array, so every area's orb can be collected.
                buffer2 = new byte[10];
                break;
            case 12:
                loadDone = true;
                break;
        }
    }

    /**
     * Opens the script "/dialog" + id + ".txt"; id 6 reads "/dialog6.txt".
     */
    private void showDialog(int dialogId) {
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        }
        String dialogFile = "/dialog" + dialogId + ".txt";
        openScript(2, 11, dialogFile);
    }

    /**
     * Loads the shared HUD images when missing, then the backdrop, cloud and foreground images and
     * the scroll settings for the current stage.
     */
    private void loadStageImages() {
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        }
        // Images that are still loaded are kept, so only those released since the last load are
        // read again.
        if (moneyImage == null)
            moneyImage = ImageLoader.loadImage("/money.png");
        if (numberImage == null) {
            numberImage = ImageLoader.loadImage("/num.png");
        }
        if (attackedIcon == null)
            attackedIcon = ImageLoader.loadImage("/idattacted.png");
        if (hpPotionImage == null) {
            hpPotionImage = ImageLoader.loadImage("/hp.png");
        }
        if (mpPotionImage == null) {
            mpPotionImage = ImageLoader.loadImage("/mp.png");
        }
        if (bagIcon == null)
            bagIcon = ImageLoader.loadImage("/tiao.png");
        if (explosionImage == null)
            explosionImage = ImageLoader.loadImage("/xiaobingdead.png");
        // Each stage sets its own layer steps and backdrop start. A field a case does not assign
        // keeps its value from an earlier stage, and an unlisted stage changes none of them.
        switch (stage) {
            case 1:
                backdropStep = 1;
                foregroundStep = 5;
                backdropX = 0;
                if (backdropImage == null)
                    backdropImage = ImageLoader.loadImage("/1b.png");
                if (foregroundImage == null)
                    foregroundImage = ImageLoader.loadImage("/1f.png");
                // Stages that have no foreground or cloud image clear that field, so a previous
                // stage's image is not drawn.
                cloudImage = null;
                break;
            case 2:
                backdropStep = 1;
                cloudStep = 5;
                backdropX = 0;
                if (backdropImage == null)
                    backdropImage = ImageLoader.loadImage("/2b.png");
                if (cloudImage == null)
                    cloudImage = ImageLoader.loadImage("/2z.png");
                foregroundImage = null;
                break;
            case 3:
                backdropX = 116;
                backdropStep = 1;
                cloudStep = 3;
                foregroundStep = 5;
                if (backdropImage == null)
                    backdropImage = ImageLoader.loadImage("/3b.png");
                if (cloudImage == null)
                    cloudImage = ImageLoader.loadImage("/3z.png");
                foregroundImage = null;
                break;
            case 4:
                if (flameStripImage == null)
                    flameStripImage = ImageLoader.loadImage("/80.png");
                backdropX = 0;
                backdropStep = 1;
                cloudStep = 3;
                foregroundStep = 5;
                if (backdropImage == null)
                    backdropImage = ImageLoader.loadImage("/4b.png");
                if (cloudImage == null)
                    cloudImage = ImageLoader.loadImage("/4z.png");
                if (foregroundImage == null)
                    foregroundImage = ImageLoader.loadImage("/4f.png");
                break;
            case 5:
                backdropX = 99;
                backdropStep = 1;
                cloudStep = 3;
                foregroundStep = 5;
                if (backdropImage == null)
                    backdropImage = ImageLoader.loadImage("/5b.png");
                if (cloudImage == null)
                    cloudImage = ImageLoader.loadImage("/5z.png");
                if (foregroundImage == null)
                    foregroundImage = ImageLoader.loadImage("/5f.png");
                if (flameStripImage == null)
                    flameStripImage = ImageLoader.loadImage("/80.png");
                break;
            case 6:
                if (flameStripImage == null)
                    flameStripImage = ImageLoader.loadImage("/80.png");
                backdropX = 0;
                backdropStep = 1;
                cloudStep = 5;
                if (backdropImage == null)
                    backdropImage = ImageLoader.loadImage("/6b.png");
                if (cloudImage == null)
                    cloudImage = ImageLoader.loadImage("/6z.png");
                foregroundImage = null;
                break;
        }
    }

    // The stage record lists, for each kind of object, a count followed by its entries.
    private void loadStageData(boolean isLoad) {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
        try {
            // The resource name joins stage and area as decimal text with no separator, so
            // shop 3 with slot 1 reads "/record31.dat".
            String filename = "/record" + stage + area + ".dat";
            Object obj = new Object();
            InputStream is = obj.getClass().getResourceAsStream(filename);
            DataInputStream dis = new DataInputStream(is);
            // Hero section: a count, then x, y and a facing flag per hero. A new game builds a
            // Player2 for each entry, so the last one is kept, and the effect and special actors
            // are created for it.
            int heroCount = dis.readInt();
            if (heroCount > 0 && isLoad) {
                actorData = ImageLoader.loadAnim("/ani_actor.dat");
                actorSheet = ImageLoader.loadImage("/aa.png");
                deathImage = ImageLoader.loadImage("/zhujue_dead.png");
                for (int i = 0; i < heroCount; i++) {
                    hero = new Player2(actorData, viewport, tileMap);
                    hero.posX = dis.readInt();
                    hero.posY = dis.readInt();
                    hero.facingLeft = dis.readBoolean();
                    viewport.centerOn(hero.posX, hero.posY, 80, 80);
                    hero.setScreenPosition(Viewport.getOffsetX(), Viewport.getOffsetY());
                }
                effectActor = new Actor(attackData, viewport, hero);
                specialAnim = ImageLoader.loadAnim("/ani_special.dat");
                specialActor = new Actor(specialAnim, viewport, hero);
                specialImage = ImageLoader.loadImage("/daohua.png");
            } else if (heroCount > 0) {
                dis.readInt();
                dis.readInt();
                dis.readBoolean();
            }
            // Each later section is a count followed by that many entries. Arrays are created even
            // for a count of 0, so the draw passes see an empty array rather than null.
            int enemyCount = dis.readInt();
            if (enemyCount > 0) {
                bigHeadAnim = ImageLoader.loadAnim("/datou.dat");
                bigHeadImage = ImageLoader.loadImage("/datou.png");
            }
            enemies = new ActorSprite[enemyCount];
            for (int i = 0; i < enemyCount; i++) {
                // Every actor is built on the current hero, so this section depends on the hero
                // section or an earlier load having set hero.
                enemies[i] = new ActorSprite(bigHeadAnim, viewport, hero);
                enemies[i].originX = dis.readInt();
                enemies[i].originY = dis.readInt();
                enemies[i].patrolRange = dis.readInt();
            }

            int bulletCount = dis.readInt();
            if (bulletCount > 0) {
                fireElementalAnim = ImageLoader.loadAnim("/huoyuansu.dat");
                fireElementalImage = ImageLoader.loadImage("/huoyuansu.png");
                flameImage = ImageLoader.loadImage("/huoyan.png");
                flameAnim = ImageLoader.loadAnim("/huoyan.dat");
            }
            bullets = new Enemy[bulletCount];
            for (int i = 0; i < bulletCount; i++) {
                bullets[i] = new Enemy(fireElementalAnim, viewport, hero);
                bullets[i].sprite = new FireEffect(flameAnim, viewport, hero);
                bullets[i].originX = dis.readInt();
                bullets[i].originY = dis.readInt();
                bullets[i].maxOffset = dis.readInt();
            }

            int bossCount = dis.readInt();
            if (bossCount > 0) {
                boss1Anim = ImageLoader.loadAnim("/boss_1.dat");
                boss1Image = ImageLoader.loadImage("/boss_1.png");
                iceImage = ImageLoader.loadImage("/bing.png");
                iceAnim = ImageLoader.loadAnim("/bing.dat");
            }
            bossActors = new BossActor[bossCount];
            for (int i = 0; i < bossCount; i++) {
                bossActors[i] = new BossActor(boss1Anim, viewport, hero);
                bossActors[i].effect = new FireEffect(iceAnim, viewport, hero);
                bossActors[i].originX = dis.readInt();
                bossActors[i].originY = dis.readInt();
                bossActors[i].facingRight = dis.readBoolean();
            }
            int barrierCount = dis.readInt();
            blocks = new BarrierActor[barrierCount];
            for (int i = 0; i < barrierCount; i++) {
                blocks[i] = new BarrierActor(viewport);
                blocks[i].destStage = dis.readInt();
                blocks[i].destArea = dis.readInt();
                blocks[i].destEntry = dis.readInt();
                blocks[i].x = dis.readInt();
                blocks[i].y = dis.readInt();
                blocks[i].w = dis.readInt();
                blocks[i].h = dis.readInt();
            }
            int trapCount = dis.readInt();
            if (trapCount > 0) {
                waterElementalAnim = ImageLoader.loadAnim("/shuiyuansu.dat");
                waterElementalImage = ImageLoader.loadImage("/shuiyuansu.png");
                iceImage = ImageLoader.loadImage("/bing.png");
                iceAnim = ImageLoader.loadAnim("/bing.dat");
            }
            walkers = new Trap[trapCount];
            for (int i = 0; i < trapCount; i++) {
                walkers[i] = new Trap(waterElementalAnim, viewport, hero);
                walkers[i].effect = new FireEffect(iceAnim, viewport, hero);
                walkers[i].originX = dis.readInt();
                walkers[i].originY = dis.readInt();
                walkers[i].patrolRange = dis.readInt();
            }
            // The local orbFrame is the orb count, and it hides the inherited field of the same
            // name inside this method.
            int orbFrame = dis.readInt();
            if (orbFrame > 0)
                orbImage = ImageLoader.loadImage("/11.png");
            itemActors = new ItemActor[orbFrame];
            for (int i = 0; i < orbFrame; i++) {
                itemActors[i] = new ItemActor(viewport);
                itemActors[i].x = dis.readInt();
                itemActors[i].y = dis.readInt();
            }
            int dustCount = dis.readInt();
            if (dustCount > 0) {
                zombieAnim = ImageLoader.loadAnim("/jiangshi.dat");
                zombieImage = ImageLoader.loadImage("/jiangshi.png");
            }

            bombs = new Bomb[dustCount];
            for (int i = 0; i < dustCount; i++) {
                bombs[i] = new Bomb(zombieAnim, viewport, hero);
                bombs[i].originX = dis.readInt();
                bombs[i].originY = dis.readInt();
                bombs[i].patrolRange = dis.readInt();
            }

            // Knights and coin actors share headlessKnightAnim and headlessKnightImage. The null
            // checks load them at most once even when both counts are non-zero.
            int knightCount = dis.readInt();
            if (knightCount > 0) {
                if (headlessKnightAnim == null) {
                    headlessKnightAnim = ImageLoader.loadAnim("/wutouqishi.dat");
                }
                if (headlessKnightImage == null) {
                    headlessKnightImage = ImageLoader.loadImage("/wutouqishi.png");
                }
            }
            blasts = new KnightActor[knightCount];
            for (int i = 0; i < knightCount; i++) {
                blasts[i] = new KnightActor(headlessKnightAnim, viewport, hero);
                blasts[i].originX = dis.readInt();
                blasts[i].originY = dis.readInt();
                blasts[i].patrolRange = dis.readInt();
            }

            int coinActorCount = dis.readInt();
            if (coinActorCount > 0) {
                if (headlessKnightAnim == null) {
                    headlessKnightAnim = ImageLoader.loadAnim("/wutouqishi.dat");
                }
                if (headlessKnightImage == null) {
                    headlessKnightImage = ImageLoader.loadImage("/wutouqishi.png");
                }
            }
            coins = new Coin[coinActorCount];
            for (int i = 0; i < coinActorCount; i++) {
                coins[i] = new Coin(headlessKnightAnim, viewport, hero);
                coins[i].baseX = dis.readInt();
                coins[i].baseY = dis.readInt();
                coins[i].maxOffset = dis.readInt();
            }

            int iceActorCount = dis.readInt();
            if (iceActorCount > 0) {
                iceSoldierAnim = ImageLoader.loadAnim("/bingshi.dat");
                iceSoldierImage = ImageLoader.loadImage("/bingshi.png");
            }
            iceSoldierActors = new Bomb2[iceActorCount];
            for (int i = 0; i < iceActorCount; i++) {
                iceSoldierActors[i] = new Bomb2(iceSoldierAnim, viewport, hero);
                iceSoldierActors[i].originX = dis.readInt();
                iceSoldierActors[i].originY = dis.readInt();
                // The third int of each ice-soldier entry is read and dropped.
                dis.readInt();
            }
            // Equipment entries are kind, level, x and y. The icon strip for each kind met is
            // loaded if missing, so drawIcon has it.
            int equipCount = dis.readInt();
            equipment = new EquipItem[equipCount];
            for (int i = 0; i < equipCount; i++) {
                equipment[i] = new EquipItem(viewport, hero);
                equipment[i].type = dis.readInt();
                equipment[i].level = dis.readInt();
                equipment[i].x = dis.readInt();
                equipment[i].y = dis.readInt();
                switch (equipment[i].type) {
                    case 1:
                        if (swordImage == null) {
                            swordImage = ImageLoader.loadImage("/dao.png");
                        }
                        break;
                    case 2:
                        if (bladeImage == null) {
                            bladeImage = ImageLoader.loadImage("/jian.png");
                        }
                        break;
                    case 3:
                        if (armorImage == null) {
                            armorImage = ImageLoader.loadImage("/kuijia.png");
                        }
                        break;
                    case 4:
                        if (bootsImage == null) {
                            bootsImage = ImageLoader.loadImage("/xiezi.png");
                        }
                        break;
                    case 5:
                        if (ringImage == null) {
                            ringImage = ImageLoader.loadImage("/jiezhi.png");
                        }
                        break;
                    case 6:
                        if (necklaceImage == null) {
                            necklaceImage = ImageLoader.loadImage("/xianglian.png");
                        }
                        break;
                    case 7:
                        if (helmetImage == null) {
                            helmetImage = ImageLoader.loadImage("/toukui.png");
                        }
                        break;
                }
            }

            // Each vendor entry is an x and a y offset.
            int npcCount = dis.readInt();
            if (npcCount > 0 && npcImage == null)
                npcImage = ImageLoader.loadImage("/npc.png");

            npcs = new BagSlot[npcCount];
            for (int i = 0; i < npcCount; i++) {
                npcs[i] = new BagSlot(viewport);
                npcs[i].offsetX = dis.readInt();
                npcs[i].offsetY = dis.readInt();
            }
            dis.close();
        } catch (Exception e) {
            // Any failure, including a missing resource, prints the trace and stops reading.
            // Sections not yet reached keep their previous arrays.
            e.printStackTrace();
        }
    }

    /**
     * Sets the hero's attack and defence from its base values plus equipment bonuses and loads
     * the assets for the weapon in the first slot. Needs hero and effectActor from
     * loadStageData, and worn with at least three rows.
     */
    private void initStageBattle() {
        if (guardKey6 != GuardTable.keys[6]) {
            return;
        }
        // Starting from the base values each time makes the result depend only on what is worn
        // now.
        hero.attack = hero.baseAttack;
        hero.defence = hero.baseDefence;
        // Index 1 of each slot's attributes adds to attack and index 2 adds to defence,
        // summed over every slot.
        for (int i = 0; i < worn.length; i++) {
            int attrs[] = EquipItem.getStats(worn[i][0],
                    worn[i][1]);
            hero.attack += attrs[1];
            hero.defence += attrs[2];
        }
        // Attack and defence are kept at least 1 even when penalties outweigh the base, so a base
        // of 3 with bonuses of -2 and -2 gives 1, not -1.
        if (hero.attack <= 0)
            hero.attack = 1;
        if (hero.defence <= 0)
            hero.defence = 1;
        // Only weapon kinds 1 and 2 set up a spell. Any other value in worn row 0 leaves the
        // attack animation, caster and weather as they were.
        switch (worn[0][0]) {
            case 1:
                if (attackAnim == null)
                    attackAnim = ImageLoader.loadAnim("/attack_1.dat");
                attackData = attackAnim;
                effectActor.anim = attackData;
                // Kind 1 keeps an existing spellDamage and appear animation, while kind 2 below
                // builds new ones every time. Both reload the appear image and caster on each
                // call.
                if (spellDamage == null) {
                    spellDamage = new MoveEffect(viewport, hero, 41,
                            205);
                }
                if (appearData == null)
                    appearData = ImageLoader.loadAnim("/chuxian_xiaoshi.dat");
                appearEffect = new AppearEffect(appearData, viewport);
                appearImage = ImageLoader.loadImage("/chuxian.png");
                mageImage = ImageLoader.loadImage("/fashi.png");
                mageAnim = ImageLoader.loadAnim("/fashi.dat");
                mage = new ItemMenu(mageAnim, viewport, hero);
                initRainPoints();
                weatherSpeed = 18;
                // A level outside 1 to 3 leaves spellInterval at its previous value.
                switch (worn[0][1]) {
                    case 1:
                        // Level 2 gives 4, so rain flashes on every fifth frame of spell phase 2.
                        spellInterval = 6;
                        break;
                    case 2:
                        spellInterval = 4;
                        break;
                    case 3:
                        spellInterval = 3;
                        break;
                }
                break;
            case 2:
                if (attackAnim == null)
                    attackAnim = ImageLoader.loadAnim("/attack_1.dat");
                spellDamage = new MoveEffect(viewport, hero, 41,
                        205);
                attackData = attackAnim;
                effectActor.anim = attackData;
                appearData = ImageLoader.loadAnim("/chuxian_xiaoshi.dat");
                appearEffect = new AppearEffect(appearData, viewport);
                appearImage = ImageLoader.loadImage("/chuxian.png");
                mageImage = ImageLoader.loadImage("/fashi.png");
                mageAnim = ImageLoader.loadAnim("/fashi.dat");
                mage = new ItemMenu(mageAnim, viewport, hero);
                initSnowPoints();
                weatherSpeed = 18;
                // The weapon's level, in the first slot, sets how often the spell strikes.
                switch (worn[0][1]) {
                    case 1:
                        spellInterval = 5;
                        break;
                    case 2:
                        spellInterval = 3;
                        break;
                    case 3:
                        spellInterval = 2;
                        break;
                }
                break;
        }

        // Any non-empty third slot lets the hero jump in the air.
        if (worn[2][0] != 0)
            hero.airJumpEnabled = true;
    }

   /**
    * Picks the start position for the stage/area pair, then builds the map and viewport from
    * it. A pair with no case here keeps whatever startX/startY held before.
    */
   private void initMap() {
      if (guardKey3 != GuardTable.keys[3]) {
         return;
      }

      // For example, stage 6 area 1 starts at y = 800.
      switch(stage) {
      case 1:
         switch(area) {
         case 1:
            (this).startY = 1600;
            (this).startX = 208;
            break;
         }
         break;
      case 2:
         switch(area) {
         case 1:
            (this).startY = 1600;
            (this).startX = 208;
            break;
         case 2:
            (this).startY = 640;
            (this).startX = 208;
            break;
         }
         break;
      case 3:
         switch(area) {
         case 1:
            (this).startY = 480;
            (this).startX = 208;
            break;
         case 2:
            (this).startY = 1280;
            (this).startX = 208;
            break;
         }
         break;
      case 4:
         switch(area) {
         case 1:
            (this).startY = 1280;
            (this).startX = 208;
            break;
         case 2:
            (this).startY = 640;
            (this).startX = 208;
            break;
         }
         break;
      case 5:
         switch(area) {
         case 1:
            (this).startY = 1600;
            (this).startX = 208;
            break;
         }
         break;
      case 6:
         switch(area) {
         case 1:
            (this).startY = 2031 - 1231;
            (this).startX = 208;
            break;
         case 2:
            (this).startY = 16 * 100;
            (this).startX = 208;
            break;
         }
         break;
      }
      // The TileMap gets x then y and loads "/map" + stage + area + ".dat", so stage 3 area 2
      // reads "/map32.dat". The viewport is then created with y first.
      tileMap = new TileMap((this).startX, (this).startY);
      this.tileMap.load("/map" + stage + area + ".dat");
      viewport = Viewport.create((this).startY, (this).startX);
   }

   private void loadTileImages() {
      if (guardKey4 != GuardTable.keys[4]) {
         return;
      }
      // Stays null for a stage outside 1..6, and the getHeight call below would then throw.
      Image tileType = null;
      // Each stage sets its tile sheet, the four TileMap tile-id lists and tilesPerRow together.
      // The four lists are the same for a stage, ids 0 up to one less than its count.
      switch(stage) {
      case 1:
         tileType = ImageLoader.loadImage("/tile1.png");
         TileMap.groundTiles = new byte[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
         TileMap.wallTiles = new byte[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
         TileMap.floorTiles = new byte[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
         TileMap.roofTiles = new byte[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
         tilesPerRow = 6;
         break;
      case 2:
         tileType = ImageLoader.loadImage("/tile2.png");
         TileMap.groundTiles = new byte[]{ 0, 1, 2 };
         TileMap.wallTiles = new byte[]{ 0, 1, 2 };
         TileMap.floorTiles = new byte[]{ 0, 1, 2 };
         TileMap.roofTiles = new byte[]{ 0, 1, 2 };
         tilesPerRow = 3;
         break;
      case 3:
         tileType = ImageLoader.loadImage("/tile3.png");
         TileMap.groundTiles = new byte[]{ 0, 1, 2, 3, 4, 5 };
         TileMap.wallTiles = new byte[]{ 0, 1, 2, 3, 4, 5 };
         TileMap.floorTiles = new byte[]{ 0, 1, 2, 3, 4, 5 };
         TileMap.roofTiles = new byte[]{ 0, 1, 2, 3, 4, 5 };
         tilesPerRow = 6;
         break;
      case 4:
         tileType = ImageLoader.loadImage("/tile4.png");
         TileMap.groundTiles = new byte[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8 };
         TileMap.wallTiles = new byte[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8 };
         TileMap.floorTiles = new byte[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8 };
         TileMap.roofTiles = new byte[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8 };
         tilesPerRow = 3;
         break;
      case 5:
         tileType = ImageLoader.loadImage("/tile5.png");
         TileMap.groundTiles = new byte[]{ 0, 1, 2, 3 };
         TileMap.wallTiles = new byte[]{ 0, 1, 2, 3 };
         TileMap.floorTiles = new byte[]{ 0, 1, 2, 3 };
         TileMap.roofTiles = new byte[]{ 0, 1, 2, 3 };
         tilesPerRow = 2;
         break;
      case 6:
         tileType = ImageLoader.loadImage("/tile6.png");
         TileMap.groundTiles = new byte[]{ 0, 1, 2, 3, 4 };
         TileMap.wallTiles = new byte[]{ 0, 1, 2, 3, 4 };
         TileMap.floorTiles = new byte[]{ 0, 1, 2, 3, 4 };
         TileMap.roofTiles = new byte[]{ 0, 1, 2, 3, 4 };
         tilesPerRow = 5;
         break;
      }
      // The sheet is cut into 16 by 16 cells, so a 96 by 32 sheet gives 2 rows of 6. tilesPerRow
      // has to equal the column count for drawMap to find the right cell.
      tileImages = new Image[tileType.getHeight() / 16][tileType.getWidth() / 16];
      for (int tw = 0; tw < tileType.getHeight() / 16; tw++) {
         for (int th = 0; th < tileType.getWidth() / 16; th++) {
            tileImages[tw][th] = Image.createImage(tileType, th * 16, tw * 16, 16, 16, Sprite.TRANS_NONE);
         }
      }
   }

   /**
    * Drops every image, the music player, all animation data and all stage objects, in that order.
    */
   private void releaseAll() {
      if (guardKey4 != GuardTable.keys[4]) {
         return;
      }
      releaseImages();
      releaseMusic();
      releaseActorData();
      releaseEntities();
   }

   /**
    * Clears the hero and boss animation data along with every enemy and effect animation.
    */
   private void releaseActorData() {
      if (guardKey3 != GuardTable.keys[3]) {
         return;
      }
      actorData = null;
      bossAnim = null;
      releaseEnemyAnims();
      releaseSpriteAnims();
   }

   /**
    * Clears the attack, appear, knight, caster and big-head animations. initStageBattle and
    * loadStageData reload them when needed.
    */
   private void releaseSpriteAnims() {
      if (guardKey3 != GuardTable.keys[3]) {
         return;
      }
      attackData = null;
      attackAnim = null;
      appearData = null;
      headlessKnightAnim = null;
      mageAnim = null;
      bigHeadAnim = null;
   }

   /**
    * Clears the enemy animations that loadStageData loads per section.
    */
   private void releaseEnemyAnims() {
      if (guardKey4 != GuardTable.keys[4]) {
         return;
      }
      fireElementalAnim = null;
      flameAnim = null;
      iceAnim = null;
      zombieAnim = null;
      iceSoldierAnim = null;
      waterElementalAnim = null;
      boss1Anim = null;
   }

   /**
    * Clears the entity arrays before the hero, tileMap and viewport.
    */
   private void releaseEntities() {
      if (guardKey5 != GuardTable.keys[5]) {
         return;
      }
      effectActor = null;
      specialActor = null;
      releaseEnemyData();
      releaseStageObjects();
   }

   /**
    * Drops the hero, camera, map and spell objects. A loader has to rebuild them before play is
    * drawn again.
    */
   private void releaseStageObjects() {
      if (guardKey2 != GuardTable.keys[2]) {
         return;
      }
      hero = null;
      spellDamage = null;
      viewport = null;
      this.tileMap = null;
      viewport = null;
      appearEffect = null;
      mage = null;
   }

   /**
    * Drops every actor array, the exit blocks, the orbs and the inherited equipment list.
    */
   private void releaseEnemyData() {
      if (guardKey1 != GuardTable.keys[1]) {
         return;
      }
      npcs = null;
      bullets = null;
      bossActors = null;
      enemies = null;
      blasts = null;
      walkers = null;
      bombs = null;
      coins = null;
      blocks = null;
      itemActors = null;
      iceSoldierActors = null;
      super.equipment = null;
   }

   /**
    * Stops and closes the player before the reference is dropped.
    */
   private void releaseMusic() {
      if (guardKey1 != GuardTable.keys[1]) {
         return;
      }
      if (super.midiPlayer != null) {
         super.midiPlayer.stop();
         super.midiPlayer.close();
      }
      super.midiPlayer = null;
   }

   /**
    * Drops every image group. loadStageImages and loadStageData reload what the next stage needs.
    */
   private void releaseImages() {
      if (guardKey2 != GuardTable.keys[2]) {
         return;
      }
      releaseExplosionImages();
      releaseEnemyImages();
      releaseFlameStrip();
      releaseSpriteImages();
      releaseBackgroundImages();
      releaseHudImages();
   }

   /**
    * Clears the explosion image together with two other image fields.
    */
   private void releaseExplosionImages() {
      if (guardKey6 != GuardTable.keys[6]) {
         return;
      }
      hudImage = null;
      mapImage = null;
      explosionImage = null;
   }

   /**
    * Clears the equipment icon strips and the potion, orb, number and money images.
    * loadStageImages reloads the shared ones and loadStageData the icon strips it meets.
    */
   private void releaseHudImages() {
      if (guardKey3 != GuardTable.keys[3]) {
         return;
      }
      super.swordImage = null;
      super.bladeImage = null;
      super.ringImage = null;
      super.armorImage = null;
      super.helmetImage = null;
      super.necklaceImage = null;
      super.bootsImage = null;
      super.hpPotionImage = null;
      super.mpPotionImage = null;
      super.orbImage = null;
      super.numberImage = null;
      moneyImage = null;
   }

   /**
    * Clears the layer images, the HUD bar image and the tile cells.
    */
   private void releaseBackgroundImages() {
      if (guardKey4 != GuardTable.keys[4]) {
         return;
      }
      backdropImage = null;
      cloudImage = null;
      foregroundImage = null;
      bagIcon = null;
      tileImages = null;
   }

   /**
    * Clears the big-head, hit-spark, caster, appear and knight images.
    */
   private void releaseSpriteImages() {
      if (guardKey0 != GuardTable.keys[0]) {
         return;
      }
      bigHeadImage = null;
      attackedIcon = null;
      mageImage = null;
      appearImage = null;
      headlessKnightImage = null;
   }

   private void releaseFlameStrip() {
      if (guardKey4 != GuardTable.keys[4]) {
         return;
      }
      flameStripImage = null;
   }

   /**
    * Clears the vendor image and the per-enemy sheets.
    */
   private void releaseEnemyImages() {
      if (guardKey1 != GuardTable.keys[1]) {
         return;
      }
      npcImage = null;
      fireElementalImage = null;
      flameImage = null;
      boss1Image = null;
      zombieImage = null;
      iceSoldierImage = null;
      iceImage = null;
      waterElementalImage = null;
      bigHeadImage = null;
   }

   /**
    * Clears the screen to black, draws the backdrop and clouds, then the visible tiles. A tile
    * value of -1 is empty, and any other value t comes from cell [t / tilesPerRow][t %
    * tilesPerRow], so t = 7 with 6 per row uses [1][1].
    */
   private void drawMap(Graphics g) {
      if (guardKey6 != GuardTable.keys[6]) {
         return;
      }
      this.tileMap.scrollTo(Viewport.scrollX, Viewport.scrollY);
      g.setColor(0);
      g.fillRect(0, 0, 12 * 20, 320);
      drawBackground(g);
      drawCloudLayer(g);
      for (int i = this.tileMap.firstRow(); i < this.tileMap.lastRow(Viewport.getHeight()); i++) {
         for (int j = this.tileMap.firstColumn(); j < this.tileMap.lastColumn(Viewport.getWidth()); j++) {
            if (TileMap.tiles[i][j] == -1) {
               continue;
            }
            // The screen position is the column or row plus the map's shift, times 16, plus the
            // sub-tile offset.
            g.drawImage(tileImages[TileMap.tiles[i][j] / tilesPerRow][TileMap.tiles[i][j] % tilesPerRow], 
               (j + this.tileMap.columnShift) * 16 + this.tileMap.offsetX, 
               (i + this.tileMap.rowShift) * 16 + this.tileMap.offsetY(), 
               20);
         }
      }
   }

   /**
    * Stage 1 has no cloud image, so only stages 2 to 6 draw this layer.
    */
   private void drawCloudLayer(Graphics g) {
      if (guardKey7 != GuardTable.keys[7]) {
         return;
      }
      switch(stage) {
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
         drawCloudScroll(g);
         break;
      }
   }

   /**
    * Two copies 240 apart fill the 240-wide screen at any offset. Java % keeps the sign of
    * cloudX, so the second copy goes right for negative values and left for positive ones. At
    * -250, copies land at -10 and 230. At 250, they land at 10 and -230.
    */
   private void drawCloudScroll(Graphics g) {
      if (guardKey6 != GuardTable.keys[6]) {
         return;
      }
      if (cloudX <= 0) {
         g.drawImage(cloudImage, (cloudX % 240), cloudOffsetY + 56, 20);
         g.drawImage(cloudImage, (cloudX % 240 + 240), cloudOffsetY + 56, 20);
      } else if (cloudX > 0) {
         g.drawImage(cloudImage, (cloudX % 240), cloudOffsetY + 56, 20);
         g.drawImage(cloudImage, (cloudX % 240 - 240), cloudOffsetY + 56, 20);
      }
   }

   /**
    * Stage 6 uses the bouncing backdrop, and the other stages use the scrolling one.
    */
   private void drawBackground(Graphics g) {
      if (guardKey1 != GuardTable.keys[1]) {
         return;
      }
      switch(stage) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
         drawBackdropScroll(g);
         break;
      case 6:
         drawBackdropBounce(g);
         break;
      }
   }

   /**
    * Swings the backdrop between -10 and 0 on each axis. X moves one pixel every third call and Y
    * every fourth call, so the two axes drift out of step. Direction flips once a bound is
    * reached.
    */
   private void drawBackdropBounce(Graphics g) {
      if (guardKey4 != GuardTable.keys[4]) {
         return;
      }
      if (bouncingRight) {
         bounceStepX = 1;
      } else {
         bounceStepX = -1;
      }
      if (bouncingRight) {
         if (bounceTickX++ > 1) {
            bounceX += bounceStepX;
            bounceTickX = 0;
         }
         if (bounceX >= 0) {
            bouncingRight = !bouncingRight;
         }
      } else {
         if (bounceTickX++ > 1) {
            bounceX += bounceStepX;
            bounceTickX = 0;
         }
         if (bounceX <= -10) {
            bouncingRight = !bouncingRight;
         }
      }
      if (bouncingDown) {
         bounceStepY = 1;
      } else {
         bounceStepY = -1;
      }
      if (bouncingDown) {
         if (bounceTickY++ > 2) {
            bounceY += bounceStepY;
            bounceTickY = 0;
         }
         if (bounceY >= 0) {
            bouncingDown = !bouncingDown;
         }
      } else {
         if (bounceTickY++ > 2) {
            bounceY += bounceStepY;
            bounceTickY = 0;
         }
         if (bounceY <= -10) {
            bouncingDown = !bouncingDown;
         }
      }
      // 4 * 14 puts the backdrop's top edge at y = 56, the same line the scrolling backdrop uses.
      g.drawImage(backdropImage, bounceX, bounceY + 4 * 14, 20);
   }

   /**
    * Same wrap-around as the cloud layer, driven by foregroundX. Anchor 36 is BOTTOM|LEFT, so the
    * panel's bottom edge sits at y = 264.
    */
   private void drawForegroundScroll(Graphics g) {
      if (guardKey4 != GuardTable.keys[4]) {
         return;
      }
      if (foregroundX <= 0) {
         g.drawImage(foregroundImage, (foregroundX % 240), 264, 36);
         g.drawImage(foregroundImage, (foregroundX % 240 + 240), 264, 36);
      } else if (foregroundX > 0) {
         g.drawImage(foregroundImage, (foregroundX % 240), 264, 36);
         g.drawImage(foregroundImage, (foregroundX % 240 - 240), 264, 36);
      }
   }

   /**
    * Stage 6 ignores this offset, since its backdrop bounces instead of scrolling.
    */
   public static void scrollBackdrop(int n) {
      if (guardKey7 != GuardTable.keys[7]) {
         return;
      }
      if (stage != 6) {
         backdropX += n;
      }
   }

   /**
    * Adds to the foreground scroll with no limit. drawForegroundScroll wraps it, so foregroundX =
    * -240 draws the copies at 0 and 240.
    */
   public static void scrollForeground(int n) {
      if (guardKey6 != GuardTable.keys[6]) {
         return;
      }
      foregroundX += n;
   }

   /**
    * For example, scrollClouds(-3) called eighty times leaves cloudX at -240, whose remainder 0
    * puts the copies at 0 and 240.
    */
   public static void scrollClouds(int n) {
      if (guardKey2 != GuardTable.keys[2]) {
         return;
      }
      cloudX += n;
   }

   /**
    * Same two-copy wrap as drawCloudScroll, using backdropX on the backdrop image at y = 56.
    */
   private void drawBackdropScroll(Graphics g) {
      if (guardKey4 != GuardTable.keys[4]) {
         return;
      }
      if (backdropX <= 0) {
         g.drawImage(backdropImage, (backdropX % 240), 4 * 14, 20);
         g.drawImage(backdropImage, (backdropX % 240 + 240), 4 * 14, 20);
      } else if (backdropX > 0) {
         g.drawImage(backdropImage, (backdropX % 240), 4 * 14, 20);
         g.drawImage(backdropImage, (backdropX % 240 - 240), 4 * 14, 20);
      }
   }
}
