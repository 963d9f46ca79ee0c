import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleStage extends GameCanvas {
    public TileMap camera;
    public int loadStep;
    public boolean loadDone;
    public Viewport viewport;

    public Image portraitImage;
    public Image coinImage;
    public Image coinImage2;
    public Image dropIcon;
    public Image bombImage;
    public Image dropImage;
    public Image doorImage;
    public Image attackedIcon;
    public Image appearImage;
    public Image mageImage;
    public Image bagIcon;
    public Image buttonImage;
    public Image mushroomImage;
    public Image iceSoldierImage;
    public Image tileImages[][] = null;
    public Image blastImage;
    public Image dustImage;

    public AnimData actorData;
    public AnimData attackData;
    public AnimData dialogPanel;
    public AnimData auraAnim;
    public AnimData attackAnim;
    public AnimData headData;
    public AnimData coinSprite;
    public AnimData appearData;
    public AnimData hitAnim;
    public AnimData bombSprite;
    public AnimData waterData;
    public AnimData bonusPanel;
    public AnimData dustAnim;
    public AnimData flyerSprite;
    public AnimData comboAnim;

    public Player2 hero;
    public Actor effectActor;
    public Actor input;
    public ActorSprite enemies[];
    public Enemy bullets[];
    public BossActor bossActors[];
    public Trap walkers[];
    public Coin coins[];
    public KnightActor blasts[];
    public Bomb bombs[];
    public Bomb2 iceSoldierActors[];
    public MoveEffect guiPanel;
    public AppearEffect chuxianEffect;
    public ItemMenu itemMenu;

    public BarrierActor blocks[];
    public ItemActor itemActors[];
    public BagSlot npcs[];

    public Image actorSheet;
    public Image cursorImage;
    public Image flowerImage;
    public Image attackImage;
    public Image logoImage;
    public Image panelImage;
    public Image npcImage;
    public Image backImage2;

    public boolean paused;
    public int cursor2;
    public int energy = 0;
    public int spellLimit = 16;
    public int attackRange;

    public static int bonusCount;
    public static int maxSkillSlots;
    public static int maxBagSlots;
    public static int maxRuns;

    public byte buffer2[];
    public int frameCount;

    // Each method only runs when its guard value matches the shared table.
    public static int guardKey1;
    public static int guardKey2;
    public static int guardKey4;
    public static int guardKey6;
    public static int guardKey7;

    static {
        guardKey1 = 0x58DC;
        guardKey2 = 0xFE4F;
        guardKey4 = 0xD555;
        guardKey6 = 0xDAD5;
        guardKey7 = 0x8E83;
    }

    private void resetGameData() {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
        // Jump velocity starts at 15 each call and becomes 21 for any held up or diagonal key. The
        // diagonal keys also set facing and wasHit before the hero enters state 5.
        hero.jumpVelocity = 15;
        if (isKeyHeld((byte) 11) || isKeyHeld((byte) 2)) {
            hero.jumpVelocity = 21;
        } else if (isKeyHeld((byte) 1)) {
            hero.facingRight = true;
            hero.wasHit = true;
            hero.jumpVelocity = 21;
            hero.setState(5);
        } else if (isKeyHeld((byte) 3)) {
            hero.facingRight = false;
            hero.wasHit = true;
            hero.jumpVelocity = 21;
            hero.setState(5);
        }
        // Pressing an attack key here forces both the hero's state and the shared Player2 state,
        // so the attack overrides any jump chosen above.
        if (isKeyPressed((byte) 14) || isKeyPressed((byte) 5)) {
            hero.setState(3);
            Player2.state = 6;
        }
        if (isKeyPressed((byte) 9)) {
            if (slotLayout[0][0] == 1) {
                // Weapon type 1 costs 8 jump power and can fire only once while spell1Used stays
                // set. Type 2 costs the same but is blocked while hero.paused is set, and sets it
                // itself.
                if (!hero.spell1Used && hero.jumpPower >= 8) {
                    hero.spell1Used = true;
                    hero.jumpPower -= 8;
                    // The effect and menu are placed 40 pixels right of the screen's left edge in
                    // world coordinates; with an offset of -200 the x is 240, at a fixed height of
                    // 192.
                    chuxianEffect.x = -Viewport.offsetX() + 40;
                    chuxianEffect.y = 192;
                    chuxianEffect.start(0);
                    itemMenu.x = -Viewport.offsetX() + 40;
                    itemMenu.y = 192;
                    itemMenu.start(0);
                }
            } else if (slotLayout[0][0] == 2 && !hero.paused && hero.jumpPower >= 8) {
                hero.jumpPower -= 8;
                hero.paused = true;
                chuxianEffect.x = -Viewport.offsetX() + 40;
                chuxianEffect.y = 192;
                chuxianEffect.start(0);
                itemMenu.x = -Viewport.offsetX() + 40;
                itemMenu.y = 192;
                itemMenu.start(1);
            }
        }
        // Runs after every input branch, including when the guard passes but no key is held.
        hero.onFrameLoopEnd();
    }

    /**
     * Handles walking, jumping and the spell key for one frame. Horizontal movement is decided
     * first, then a jump may override the state it set.
     */
    private void updateIntro() {
        if (guardKey4 != GuardTable.keys[4]) {
            return;
        }
        if (isKeyHeld((byte) 10) || isKeyHeld((byte) 4)) {
            hero.runLeft(hero.runFrames);
            // If the hero is in animation 2 and nothing solid lies within 5 pixels below its
            // position, it switches to state 8 instead of staying on the ground.
            if (hero.animId == 2
                    && !camera.collides(TileMap.solidLayer, hero.posX, hero.posY,
                    hero.posX, hero.posY + 5)) {
                hero.setState(8);
            }
        } else if (isKeyHeld((byte) 12) || isKeyHeld((byte) 6)) {
            hero.runRight(hero.runFrames);
            if (hero.animId == 2
                    && !camera.collides(TileMap.solidLayer, hero.posX, hero.posY,
                    hero.posX, hero.posY + 5)) {
                hero.setState(8);
            }
        } else {
            // With no horizontal key held the hero returns to state 0 every frame, before any jump
            // key is checked.
            hero.setState(0);
        }
        if (isKeyHeld((byte) 11) || isKeyHeld((byte) 2)) {
            hero.setState(5);
        } else if (isKeyHeld((byte) 1)) {
            hero.facingRight = true;
            hero.wasHit = true;
            hero.setState(5);
        } else if (isKeyHeld((byte) 3)) {
            hero.facingRight = false;
            hero.wasHit = true;
            hero.setState(5);
        }
        if (isKeyPressed((byte) 9)) {
            if (slotLayout[0][0] == 1) {
                if (!hero.spell1Used && hero.jumpPower >= 8) {
                    hero.spell1Used = true;
                    hero.jumpPower -= 8;
                    chuxianEffect.x = -Viewport.offsetX() + 40;
                    chuxianEffect.y = 192;
                    chuxianEffect.start(0);
                    itemMenu.x = -Viewport.offsetX() + 40;
                    itemMenu.y = 192;
                    itemMenu.start(0);
                    // Returning right after casting skips nothing further in this method, since
                    // the spell check is the last step.
                    return;
                }
            } else if (slotLayout[0][0] == 2 && !hero.paused
                    && hero.jumpPower >= 8) {
                hero.jumpPower -= 8;
                hero.paused = true;
                chuxianEffect.x = -Viewport.offsetX() + 40;
                chuxianEffect.y = 192;
                chuxianEffect.start(0);
                itemMenu.x = -Viewport.offsetX() + 40;
                itemMenu.y = 192;
                itemMenu.start(1);
                return;
            }
        }
    }

    /**
     * Only the first matching key in this chain takes effect each frame, so movement wins over
     * jumping and jumping over attacking; order here sets input priority.
     */
    private void handleActionInput() {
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
            hero.facingRight = true;
            hero.wasHit = true;
            hero.setState(5);
        } else if (isKeyHeld((byte) 3)) {
            hero.facingRight = false;
            hero.wasHit = true;
            hero.setState(5);
        } else if (isKeyPressed((byte) 14) || isKeyPressed((byte) 5)) {
            hero.setState(1);
        }
        if (isKeyPressed((byte) 9)) {
            if (slotLayout[0][0] == 1) {
                if (!hero.spell1Used && hero.jumpPower >= 8) {
                    hero.spell1Used = true;
                    hero.jumpPower -= 8;
                    chuxianEffect.x = -Viewport.offsetX() + 40;
                    chuxianEffect.y = 192;
                    chuxianEffect.start(0);
                    itemMenu.x = -Viewport.offsetX() + 40;
                    itemMenu.y = 192;
                    itemMenu.start(0);
                }
            } else if (slotLayout[0][0] == 2 && !hero.paused
                    && hero.jumpPower >= 8) {
                hero.jumpPower -= 8;
                hero.paused = true;
                chuxianEffect.x = -Viewport.offsetX() + 40;
                chuxianEffect.y = 192;
                chuxianEffect.start(0);
                itemMenu.x = -Viewport.offsetX() + 40;
                itemMenu.y = 192;
                itemMenu.start(1);
            }
        } else {
            // The hero is checked for falling only on frames when the spell key is not pressed.
            hero.fallIfUnsupported();
        }
    }

    /**
     * Draws the loading screen and advances loading by one step per call. Once loadDone is set,
     * the next call resets the counter and switches to game state 3 without drawing.
     */
    private void drawLoading2(Graphics g) {
        if (guardKey1 != GuardTable.keys[1]) {
            return;
        }
        if (loadDone) {
            loadStep = 0;
            loadDone = false;
            setGameState((byte) 3);
        } else {
            runLoadStep();
            // The counter moves on after the step runs, so the next frame performs the next step.
            loadStep++;
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            g.drawString("装载中……", 120, 60, 17);
            // The bar grows 10 pixels per step and stops at 100; after step 3 it is 30 pixels
            // wide, and from step 10 onward it is full.
            int progress = loadStep > 10 ? 10 : loadStep;
            g.fillRect(70, 150, progress * 10, 5);
        }
    }

    private void runLoadStep() {
        if (guardKey6 != GuardTable.keys[6]) {
            return;
        }
        // One step runs per frame, so the loading screen redraws between heavy loads. Step 4
        // creates hero and effectActor, which step 6 needs, so their order must stay. Steps 5 and
        // 8 to 11 do nothing and only advance the bar.
        switch (loadStep) {
            case 0:
                loadTerrainAssets();
                break;
            case 1:
                loadStageImages();
                if (midiPlayer == null) {
                    midiPlayer = MidiPlayer.load("/Mstage1.mid");
                }
                break;
            case 2:
                loadBossAssets();
                break;
            case 3:
                loadMonsterAssets();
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
                buffer2 = new byte[10];
                break;
            // Reaching step 12 only raises the flag; the state change happens on the next frame in
            // drawLoading2.
            case 12:
                loadDone = true;
                break;
        }
    }

    /**
     * Opens the dialog text for the given number; dialogId 3 reads "/dialog3.txt".
     */
    private void showDialog(int dialogId) {
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        }
        String dialogFile = "/dialog" + dialogId + ".txt";
        openDialog(2, 11, dialogFile);
    }

    /**
     * Each image loads only while its field is still null, so repeated loads reuse what is already
     * held.
     */
    private void loadStageImages() {
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        }
        if (backImage2 == null)
            backImage2 = ImageLoader.loadImage("/money.png");
        if (numberImage == null) {
            numberImage = ImageLoader.loadImage("/num.png");
        }
        if (attackedIcon == null)
            attackedIcon = ImageLoader.loadImage("/idattacted.png");
        if (spareImageA == null) {
            spareImageA = ImageLoader.loadImage("/hp.png");
        }
        if (spareImageB == null) {
            spareImageB = ImageLoader.loadImage("/mp.png");
        }
        if (bagIcon == null)
            bagIcon = ImageLoader.loadImage("/tiao.png");
        if (buttonImage == null)
            buttonImage = ImageLoader.loadImage("/xiaobingdead.png");
        // Each shop sets its own slot and run limits. A field a case does not assign keeps its
        // value from an earlier stage, and an unlisted shopId changes none of them.
        switch (shopId) {
            case 1:
                maxSkillSlots = 1;
                maxBagSlots = 5;
                bonusCount = 0;
                if (logoImage == null)
                    logoImage = ImageLoader.loadImage("/1b.png");
                if (panelImage == null)
                    panelImage = ImageLoader.loadImage("/1f.png");
                // Shops that have no panel or cursor image clear that field, so a previous shop's
                // image is not drawn.
                cursorImage = null;
                break;
            case 2:
                maxSkillSlots = 1;
                maxRuns = 5;
                bonusCount = 0;
                if (logoImage == null)
                    logoImage = ImageLoader.loadImage("/2b.png");
                if (cursorImage == null)
                    cursorImage = ImageLoader.loadImage("/2z.png");
                panelImage = null;
                break;
            case 3:
                bonusCount = 116;
                maxSkillSlots = 1;
                maxRuns = 3;
                maxBagSlots = 5;
                if (logoImage == null)
                    logoImage = ImageLoader.loadImage("/3b.png");
                if (cursorImage == null)
                    cursorImage = ImageLoader.loadImage("/3z.png");
                panelImage = null;
                break;
            case 4:
                if (portraitImage == null)
                    portraitImage = ImageLoader.loadImage("/80.png");
                bonusCount = 0;
                maxSkillSlots = 1;
                maxRuns = 3;
                maxBagSlots = 5;
                if (logoImage == null)
                    logoImage = ImageLoader.loadImage("/4b.png");
                if (cursorImage == null)
                    cursorImage = ImageLoader.loadImage("/4z.png");
                if (panelImage == null)
                    panelImage = ImageLoader.loadImage("/4f.png");
                break;
            case 5:
                bonusCount = 99;
                maxSkillSlots = 1;
                maxRuns = 3;
                maxBagSlots = 5;
                if (logoImage == null)
                    logoImage = ImageLoader.loadImage("/5b.png");
                if (cursorImage == null)
                    cursorImage = ImageLoader.loadImage("/5z.png");
                if (panelImage == null)
                    panelImage = ImageLoader.loadImage("/5f.png");
                if (portraitImage == null)
                    portraitImage = ImageLoader.loadImage("/80.png");
                break;
            case 6:
                if (portraitImage == null)
                    portraitImage = ImageLoader.loadImage("/80.png");
                bonusCount = 0;
                maxSkillSlots = 1;
                maxRuns = 5;
                if (logoImage == null)
                    logoImage = ImageLoader.loadImage("/6b.png");
                if (cursorImage == null)
                    cursorImage = ImageLoader.loadImage("/6z.png");
                panelImage = null;
                break;
        }
    }

    // The stage record lists, for each kind of object, a count followed by its entries.
    private void loadStageData(boolean isLoad) {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
        try {
            // The resource name joins shopId and saveSlot as decimal text with no separator, so
            // shop 3 with slot 1 reads "/record31.dat".
            String filename = "/record" + shopId + saveSlot + ".dat";
            Object obj = new Object();
            InputStream is = obj.getClass().getResourceAsStream(filename);
            DataInputStream dis = new DataInputStream(is);
            // Every count and field below is read in a fixed order. Adding, removing or reordering
            // any read shifts all later values, so the data file and this method must change
            // together.
            int heroCount = dis.readInt();
            if (heroCount > 0 && isLoad) {
                actorData = ImageLoader.loadAnim("/ani_actor.dat");
                actorSheet = ImageLoader.loadImage("/aa.png");
                attackImage = ImageLoader.loadImage("/zhujue_dead.png");
                // Each pass replaces hero, so with a count above one only the last entry survives.
                // The viewport is centred on each one as it is read.
                for (int i = 0; i < heroCount; i++) {
                    hero = new Player2(actorData, viewport, camera);
                    hero.posX = dis.readInt();
                    hero.posY = dis.readInt();
                    hero.facingRight = dis.readBoolean();
                    viewport.centerOn(hero.posX, hero.posY, 80, 80);
                    hero.setScreenPosition(Viewport.offsetX(), Viewport.offsetY());
                }
                // effectActor is built with attackData as it stands now; initStageBattle later
                // replaces its animData with the attack animation for the equipped slot.
                effectActor = new Actor(attackData, viewport, hero);
                dialogPanel = ImageLoader.loadAnim("/ani_special.dat");
                input = new Actor(dialogPanel, viewport, hero);
                flowerImage = ImageLoader.loadImage("/daohua.png");
            } else if (heroCount > 0) {
                dis.readInt();
                dis.readInt();
                dis.readBoolean();
            }
            int enemyCount = dis.readInt();
            if (enemyCount > 0) {
                headData = ImageLoader.loadAnim("/datou.dat");
                coinImage = ImageLoader.loadImage("/datou.png");
            }
            // A count of zero still creates an empty array, so later loops over enemies see no
            // entries rather than a stale or null array.
            enemies = new ActorSprite[enemyCount];
            for (int i = 0; i < enemyCount; i++) {
                enemies[i] = new ActorSprite(headData, viewport, hero);
                enemies[i].originX = dis.readInt();
                enemies[i].originY = dis.readInt();
                enemies[i].patrolRange = dis.readInt();
            }

            int bulletCount = dis.readInt();
            if (bulletCount > 0) {
                auraAnim = ImageLoader.loadAnim("/huoyuansu.dat");
                dropIcon = ImageLoader.loadImage("/huoyuansu.png");
                coinImage2 = ImageLoader.loadImage("/huoyan.png");
                coinSprite = ImageLoader.loadAnim("/huoyan.dat");
            }
            bullets = new Enemy[bulletCount];
            for (int i = 0; i < bulletCount; i++) {
                bullets[i] = new Enemy(auraAnim, viewport, hero);
                bullets[i].sprite = new FireEffect(coinSprite, viewport, hero);
                bullets[i].originX = dis.readInt();
                bullets[i].originY = dis.readInt();
                bullets[i].maxOffset = dis.readInt();
            }

            int bossCount = dis.readInt();
            if (bossCount > 0) {
                bombSprite = ImageLoader.loadAnim("/boss_1.dat");
                bombImage = ImageLoader.loadImage("/boss_1.png");
                doorImage = ImageLoader.loadImage("/bing.png");
                bonusPanel = ImageLoader.loadAnim("/bing.dat");
            }
            bossActors = new BossActor[bossCount];
            for (int i = 0; i < bossCount; i++) {
                bossActors[i] = new BossActor(bombSprite, viewport, hero);
                bossActors[i].effect = new FrostEffect(bonusPanel, viewport, hero);
                bossActors[i].originX = dis.readInt();
                bossActors[i].originY = dis.readInt();
                bossActors[i].facingRight = dis.readBoolean();
            }
            int barrierCount = dis.readInt();
            blocks = new BarrierActor[barrierCount];
            for (int i = 0; i < barrierCount; i++) {
                blocks[i] = new BarrierActor(viewport);
                blocks[i].kind = dis.readInt();
                blocks[i].left = dis.readInt();
                blocks[i].top = dis.readInt();
                blocks[i].right = dis.readInt();
                blocks[i].bottom = dis.readInt();
                blocks[i].targetX = dis.readInt();
                blocks[i].targetY = dis.readInt();
            }
            int trapCount = dis.readInt();
            if (trapCount > 0) {
                waterData = ImageLoader.loadAnim("/shuiyuansu.dat");
                dropImage = ImageLoader.loadImage("/shuiyuansu.png");
                doorImage = ImageLoader.loadImage("/bing.png");
                bonusPanel = ImageLoader.loadAnim("/bing.dat");
            }
            walkers = new Trap[trapCount];
            for (int i = 0; i < trapCount; i++) {
                walkers[i] = new Trap(waterData, viewport, hero);
                walkers[i].effect = new FrostEffect(bonusPanel, viewport, hero);
                walkers[i].originX = dis.readInt();
                walkers[i].originY = dis.readInt();
                walkers[i].patrolRange = dis.readInt();
            }
            int itemCount = dis.readInt();
            if (itemCount > 0)
                itemImage = ImageLoader.loadImage("/11.png");
            itemActors = new ItemActor[itemCount];
            for (int i = 0; i < itemCount; i++) {
                itemActors[i] = new ItemActor(viewport);
                itemActors[i].x = dis.readInt();
                itemActors[i].y = dis.readInt();
            }
            int dustCount = dis.readInt();
            if (dustCount > 0) {
                dustAnim = ImageLoader.loadAnim("/jiangshi.dat");
                blastImage = ImageLoader.loadImage("/jiangshi.png");
            }

            bombs = new Bomb[dustCount];
            for (int i = 0; i < dustCount; i++) {
                bombs[i] = new Bomb(dustAnim, viewport, hero);
                bombs[i].originX = dis.readInt();
                bombs[i].originY = dis.readInt();
                bombs[i].patrolRange = dis.readInt();
            }

            // Knights and coin actors share flyerSprite and mushroomImage. The null checks load
            // them at most once even when both counts are non-zero.
            int knightCount = dis.readInt();
            if (knightCount > 0) {
                if (flyerSprite == null) {
                    flyerSprite = ImageLoader.loadAnim("/wutouqishi.dat");
                }
                if (mushroomImage == null) {
                    mushroomImage = ImageLoader.loadImage("/wutouqishi.png");
                }
            }
            blasts = new KnightActor[knightCount];
            for (int i = 0; i < knightCount; i++) {
                blasts[i] = new KnightActor(flyerSprite, viewport, hero);
                blasts[i].originX = dis.readInt();
                blasts[i].originY = dis.readInt();
                blasts[i].patrolRange = dis.readInt();
            }

            int coinActorCount = dis.readInt();
            if (coinActorCount > 0) {
                if (flyerSprite == null) {
                    flyerSprite = ImageLoader.loadAnim("/wutouqishi.dat");
                }
                if (mushroomImage == null) {
                    mushroomImage = ImageLoader.loadImage("/wutouqishi.png");
                }
            }
            coins = new Coin[coinActorCount];
            for (int i = 0; i < coinActorCount; i++) {
                coins[i] = new Coin(flyerSprite, viewport, hero);
                coins[i].originX = dis.readInt();
                coins[i].originY = dis.readInt();
                coins[i].patrolRange = dis.readInt();
            }

            int iceActorCount = dis.readInt();
            if (iceActorCount > 0) {
                comboAnim = ImageLoader.loadAnim("/bingshi.dat");
                iceSoldierImage = ImageLoader.loadImage("/bingshi.png");
            }
            iceSoldierActors = new Bomb2[iceActorCount];
            for (int i = 0; i < iceActorCount; i++) {
                iceSoldierActors[i] = new Bomb2(comboAnim, viewport, hero);
                iceSoldierActors[i].originX = dis.readInt();
                iceSoldierActors[i].originY = dis.readInt();
                // The third value of each entry is read only to keep the stream aligned; these
                // actors have no patrol range set here.
                dis.readInt();
            }
            int equipCount = dis.readInt();
            equipment = new EquipItem[equipCount];
            for (int i = 0; i < equipCount; i++) {
                equipment[i] = new EquipItem(viewport, hero);
                equipment[i].type = dis.readInt();
                equipment[i].level = dis.readInt();
                equipment[i].x = dis.readInt();
                equipment[i].y = dis.readInt();
                // Each equipment image is loaded the first time an item of that type appears;
                // types outside 1 to 7 load nothing.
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

            int npcCount = dis.readInt();
            if (npcCount > 0 && npcImage == null)
                npcImage = ImageLoader.loadImage("/npc.png");

            npcs = new BagSlot[npcCount];
            for (int i = 0; i < npcCount; i++) {
                npcs[i] = new BagSlot(viewport);
                npcs[i].x = dis.readInt();
                npcs[i].y = dis.readInt();
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the hero's speeds from its base values plus equipment bonuses and loads the assets for
     * the weapon in the first slot. Needs hero and effectActor from loadStageData, and slotLayout
     * with at least three rows.
     */
    private void initStageBattle() {
        if (guardKey6 != GuardTable.keys[6]) {
            return;
        }
        hero.walkSpeed = hero.climbSpeed;
        hero.runSpeed = hero.fallSpeed;
        // Index 1 of each slot's attributes adds to walk speed and index 2 adds to run speed,
        // summed over every slot.
        for (int i = 0; i < slotLayout.length; i++) {
            int attrs[] = EquipItem.getAttributes(slotLayout[i][0],
                    slotLayout[i][1]);
            hero.walkSpeed += attrs[1];
            hero.runSpeed += attrs[2];
        }
        // Speeds are kept at least 1 even when penalties outweigh the base, so a base of 3 with
        // bonuses of -2 and -2 gives 1, not -1.
        if (hero.walkSpeed <= 0)
            hero.walkSpeed = 1;
        if (hero.runSpeed <= 0)
            hero.runSpeed = 1;
        switch (slotLayout[0][0]) {
            case 1:
                if (attackAnim == null)
                    attackAnim = ImageLoader.loadAnim("/attack_1.dat");
                attackData = attackAnim;
                effectActor.animData = attackData;
                // For weapon type 1, an existing panel and appear animation are reused; type 2
                // below always builds new ones.
                if (guiPanel == null) {
                    guiPanel = new MoveEffect(viewport, hero, 41,
                            205);
                }
                if (appearData == null)
                    appearData = ImageLoader.loadAnim("/chuxian_xiaoshi.dat");
                chuxianEffect = new AppearEffect(appearData, viewport);
                appearImage = ImageLoader.loadImage("/chuxian.png");
                mageImage = ImageLoader.loadImage("/fashi.png");
                hitAnim = ImageLoader.loadAnim("/fashi.dat");
                itemMenu = new ItemMenu(hitAnim, viewport, hero);
                loadTitleAssets();
                // Raised from the field's starting value of 16 for both weapon types; other types
                // keep whatever value was set before.
                spellLimit = 18;
                // A level outside 1 to 3 leaves attackRange at its previous value.
                switch (slotLayout[0][1]) {
                    case 1:
                        attackRange = 6;
                        break;
                    case 2:
                        attackRange = 4;
                        break;
                    case 3:
                        attackRange = 3;
                        break;
                }
                break;
            case 2:
                if (attackAnim == null)
                    attackAnim = ImageLoader.loadAnim("/attack_1.dat");
                guiPanel = new MoveEffect(viewport, hero, 41,
                        205);
                attackData = attackAnim;
                effectActor.animData = attackData;
                appearData = ImageLoader.loadAnim("/chuxian_xiaoshi.dat");
                chuxianEffect = new AppearEffect(appearData, viewport);
                appearImage = ImageLoader.loadImage("/chuxian.png");
                mageImage = ImageLoader.loadImage("/fashi.png");
                hitAnim = ImageLoader.loadAnim("/fashi.dat");
                itemMenu = new ItemMenu(hitAnim, viewport, hero);
                loadCoverAssets();
                spellLimit = 18;
                // This reads the level from the second slot, while the type 1 branch reads it from
                // the first.
                switch (slotLayout[1][1]) {
                    case 1:
                        attackRange = 5;
                        break;
                    case 2:
                        attackRange = 3;
                        break;
                    case 3:
                        attackRange = 2;
                        break;
                }
                break;
        }

        // Any non-empty third slot marks the hero for levelling up.
        if (slotLayout[2][0] != 0)
            hero.levelUpFlag = true;
    }
}
