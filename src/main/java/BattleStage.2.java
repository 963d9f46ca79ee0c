import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stage screen that draws the logo splash, the title animation, the main menu and the item shop,
 * each as a per-frame paint step driven by the canvas state. Every paint method first compares its
 * guard key with GuardTable.keys and draws nothing on a mismatch.
 */
public final class BattleStage extends GameCanvas {
    public Image backImage;
    public int frameCount;
    public int cursor2;
    public int powerUpState = 0;
    public Image stageImage;
    public WorldActor background;
    public Player2 hero;
    public Actor enemy;
    public Actor partnerLabel;
    public WorldActor foreground;
    public Actor comboLabel;
    public Image overlayImage;
    public Actor heroCurrentHP;
    public int stageCounter;
    public boolean loadDone;
    public BagSlot[] npcs;
    public int menuCount = 1;
    public int buyState = 0;
    public int score;
    public int sellState = 0;
    public int dataLength;
    public String saveName;
    public int chapterNumber;
    public int[] itemStats;
    public static int guardKey0 = 709;
    public static int guardKey1 = 22748;
    public static int guardKey2 = 65103;
    public static int guardKey3 = 49170;
    public static int guardKey4 = 54613;
    public static int guardKey5 = 13488;
    public static int guardKey6 = 56021;

    // Sets the flag that belongs to the current stage and sub-stage.
    private static void markStageCleared(byte[] flags) {
        // On a key mismatch no flag is set at all, so the stage stays uncleared.
        if (guardKey0 != GuardTable.keys[0]) {
            return;
        }
        // Stages 1 and 5 own one flag each, stages 2, 3, 4 and 6 own two, chosen by shopSubId 1 or
        // 2. Any other id or sub-id leaves the array untouched, so flags needs at least 10
        // entries.
        switch (GameCanvas.shopId) {
            case 1:
                flags[0] = 1;
                return;
            case 2:
                switch (GameCanvas.shopSubId) {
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
                switch (GameCanvas.shopSubId) {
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
                switch (GameCanvas.shopSubId) {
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
                switch (GameCanvas.shopSubId) {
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

    private void paintStateLayer(Graphics graphics) {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
        // Only stages 1, 4 and 5 draw extra level props over the backdrop.
        switch (GameCanvas.shopId) {
            case 1:
            case 4:
            case 5:
                drawLevelProps(graphics);
                break;
            default:
                break;
        }
    }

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
        graphics.drawImage(this.menuZ2, this.viewWidth, 64, 20);
        graphics.drawImage(this.menuJian, 0, 155, 20);
        // The lightning strip shows on 10 of every 30 ticks, and within that window swaps between
        // two 113-pixel frames every 2 ticks.
        if (FrameCounter.tick % 30 > 20) {
            graphics.drawRegion(this.menuShandian, 0, (FrameCounter.tick % 4 < 2 ? 0 : 1) * 113, 56, 113, 0, 0, 194, 20);
        }
        graphics.drawImage(this.menuWords, 125, 90, 20);
        // Two blink phases: ticks 4 and 5 of each 6 draw the first pair of cursor frames, ticks 0
        // and 1 the second, and ticks 2 and 3 draw neither.
        if (FrameCounter.tick % 6 > 3) {
            // The cursor row is 93 + dialogStep * 24, so step 5 sits at y = 213.
            graphics.drawRegion(this.menuChoose, 0, 0, 13, 13, 0, 110, 93 + (this.dialogStep * 24), 20);
            graphics.drawRegion(this.menuChoose, 0, 26, 13, 13, 0, 191, 93 + (this.dialogStep * 24), 20);
        }
        if (FrameCounter.tick % 6 < 2) {
            graphics.drawRegion(this.menuChoose, 0, 13, 13, 13, 0, 110, 93 + (this.dialogStep * 24), 20);
            graphics.drawRegion(this.menuChoose, 0, 39, 13, 13, 0, 191, 93 + (this.dialogStep * 24), 20);
        }
        // Up wraps from entry 0 to 5 and down wraps from 5 to 0, giving six menu entries.
        if (consumeKey((byte) 2) || consumeKey((byte) 11)) {
            this.dialogStep--;
            if (this.dialogStep < 0) {
                this.dialogStep = 5;
            }
        }
        if (consumeKey((byte) 8) || consumeKey((byte) 13)) {
            this.dialogStep++;
            if (this.dialogStep > 5) {
                this.dialogStep = 0;
            }
        }
        // Keys are cleared again here only when a confirm was taken, so the next state does not
        // see the same press.
        if (loadShopAssets()) {
            clearKeys();
        }
    }

    private boolean loadShopAssets() {
        if (guardKey6 != GuardTable.keys[6]) {
            return false;
        }
        // No key was triggered this frame, so confirm cannot fire and keys are kept.
        if (this.keyTrigger == 0) {
            return false;
        }
        boolean pressed = false;
        if (consumeAnyKey(this.confirmKeys)) {
            this.pending = true;
            pressed = true;
        }
        // Keys are cleared whenever any key was triggered, even if it was not a confirm key.
        clearKeys();
        return pressed;
    }

    private void paintTransition(Graphics graphics) {
        if (guardKey4 != GuardTable.keys[4]) {
            return;
        }
        graphics.drawImage(this.coverBack, 0, 0, 20);
        // The cover slides in stages. State 0 moves left 35 per frame until viewWidth drops below
        // -15, state 1 moves right and clamps at 10, and state 2 moves back and clamps at 0. State
        // 4 swaps the image, and state 5 waits for a key. State 3 is never set here.
        switch (this.powerUpState) {
            case 0:
                if (this.viewWidth >= -15) {
                    this.viewWidth -= 35;
                } else {
                    this.powerUpState = 1;
                }
                graphics.drawImage(this.coverZ1, this.viewWidth, 64, 20);
                graphics.drawImage(this.coverJian, 0, 155, 20);
                if (FrameCounter.tick % 30 > 20) {
                    graphics.drawRegion(this.coverShandian, 0, (FrameCounter.tick % 4 < 2 ? 0 : 1) * 113, 56, 113, 0, 0, 194, 20);
                    return;
                }
                return;
            case 1:
                if (this.viewWidth < 10) {
                    this.viewWidth += 35;
                    if (this.viewWidth >= 10) {
                        this.viewWidth = 10;
                    }
                } else {
                    this.powerUpState = 2;
                    // Keys pressed during the slide-in are dropped before the settle phase begins.
                    clearKeys();
                }
                graphics.drawImage(this.coverZ1, this.viewWidth, 64, 20);
                graphics.drawImage(this.coverJian, 0, 155, 20);
                if (FrameCounter.tick % 30 > 20) {
                    graphics.drawRegion(this.coverShandian, 0, (FrameCounter.tick % 4 < 2 ? 0 : 1) * 113, 56, 113, 0, 0, 194, 20);
                    return;
                }
                return;
            case 2:
                if (this.viewWidth > 0) {
                    this.viewWidth -= 35;
                    if (this.viewWidth < 0) {
                        this.viewWidth = 0;
                    }
                } else {
                    this.powerUpState = 4;
                }
                graphics.drawImage(this.coverZ1, this.viewWidth, 64, 20);
                graphics.drawImage(this.coverJian, 0, 155, 20);
                if (FrameCounter.tick % 30 > 20) {
                    graphics.drawRegion(this.coverShandian, 0, (FrameCounter.tick % 4 < 2 ? 0 : 1) * 113, 56, 113, 0, 0, 194, 20);
                    return;
                }
                return;
            case 4:
                Image obj;
                // The post-increment makes the swap to coverZ2 start when dataLength reaches 7 on
                // entry. After 16 frames of state 4, dataLength exceeds 15 and the screen moves to
                // state 5. dataLength is never reset here.
                if (this.dataLength++ > 5) {
                    obj = this.coverZ2;
                } else {
                    obj = this.coverZ1;
                }
                graphics.drawImage(obj, this.viewWidth, 64, 20);
                graphics.drawImage(this.coverJian, 0, 155, 20);
                if (FrameCounter.tick % 30 > 20) {
                    graphics.drawRegion(this.coverShandian, 0, (FrameCounter.tick % 4 < 2 ? 0 : 1) * 113, 56, 113, 0, 0, 194, 20);
                }
                if (this.dataLength > 15) {
                    this.powerUpState = 5;
                    // Falls through to clearKeys so the key that ends the intro is not reused.
                    break;
                }
                return;
            case 5:
                graphics.drawImage(this.coverZ2, this.viewWidth, 64, 20);
                graphics.drawImage(this.coverJian, 0, 155, 20);
                if (FrameCounter.tick % 30 > 20) {
                    graphics.drawRegion(this.coverShandian, 0, (FrameCounter.tick % 4 < 2 ? 0 : 1) * 113, 56, 113, 0, 0, 194, 20);
                }
                graphics.drawImage(this.coverZi, 120, 30, 20);
                if (FrameCounter.tick % 5 < 3) {
                    // The continue prompt blinks, showing on 3 of every 5 ticks.
                    ImageLoader.drawText(graphics, "按任意键继续", 120, 280, 17, 13421772, 255);
                }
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

    private void paintLogoSplash(Graphics graphics) {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
        // Each logo stays up for 20 frames unless key 14 skips it. Once cursor2 reaches 2, the
        // screen moves to state 1, so logo_2 is never reached through this path.
        if (consumeKey((byte) 14) || this.frameCount >= 20) {
            this.cursor2++;
            if (this.cursor2 >= 2) {
                if (this.backImage != null) {
                    this.backImage = null;
                }
                this.frameCount = 0;
                setState((byte) 1);
                clearKeys();
                this.loadDone = false;
                return;
            }
            // Resetting loadDone makes the next logo load on this same frame.
            this.loadDone = false;
            this.frameCount = 0;
        }
        if (!this.loadDone) {
            switch (this.cursor2) {
                case 0:
                    this.backImage = ImageLoader.loadImage("/logo_0.png");
                    this.loadDone = true;
                    break;
                case 1:
                    this.backImage = ImageLoader.loadImage("/logo_1.png");
                    this.loadDone = true;
                    break;
                case 2:
                    this.backImage = ImageLoader.loadImage("/logo_2.png");
                    this.loadDone = true;
                    break;
                default:
                    break;
            }
        }
        if (this.backImage != null) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(this.backImage, 120, 160, 3);
            // The image is dropped right after drawing, so each logo is drawn only on the frame it
            // loads. Later frames leave the screen as it was.
            this.backImage = null;
        }
        this.frameCount++;
    }

    private void loadHudAssets() {
        if (guardKey5 != GuardTable.keys[5]) {
            return;
        }
        setState((byte) 19);
    }

    private void paintConfirmDialog(Graphics graphics) {
        if (guardKey6 != GuardTable.keys[6]) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16776960);
        for (int i = 0; i < this.stageTexts.length; i++) {
            // Lines are spaced by lineSpacing from y = 80, and the whole block is shifted up by
            // scrollY.
            graphics.drawString(this.stageTexts[i], 60, (80 + (i * FrameCounter.lineSpacing)) - this.scrollY, 20);
        }
        graphics.setColor(16711680);
        graphics.drawString("确定", 120, 290, 17);
        if (consumeAnyKey(this.confirmKeys)) {
            // Clears the text before switching to state 7, and resets the scroll so the next text
            // starts at the top.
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
        drawBackdrop(graphics);
        paintStateLayer(graphics);
        graphics.setColor(539232);
        graphics.fillRect(0, 250, 240, 70);
        graphics.fillRect(120, 80, 100, 160);
        graphics.setColor(0);
        graphics.drawRect(0, 250, 240, 70);
        graphics.drawRect(120, 80, 100, 160);
        graphics.setColor(16777215);
        graphics.drawRect(1, 251, 238, 68);
        graphics.drawRect(121, 81, 98, 158);
        // These fields are overwritten with the portrait's fixed position on every frame.
        this.selectedSlot = 0;
        this.selectedItem = 260;
        graphics.drawImage(this.femaleImage, this.selectedSlot, this.selectedItem, 36);
        // A menuCount of 0 shows the sell list. A menuCount of 1, the initial value, shows the buy
        // list.
        switch (this.menuCount) {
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

    private void paintBuyMenu(Graphics graphics) {
        if (guardKey1 != GuardTable.keys[1]) {
            return;
        }
        paintShopItems(graphics);
        switch (this.buyState) {
            case 0:
                if (consumeKey((byte) 12)) {
                    this.score++;
                    // The cursor wraps within the shop's item count. score is shared with the sell
                    // list, so keys 13 and 11 switch lists, and switching to sell also resets it
                    // to 0.
                    if (this.score >= this.npcs[0].items.length) {
                        this.score = 0;
                    }
                }
                if (consumeKey((byte) 10)) {
                    this.score--;
                    if (this.score < 0) {
                        this.score = this.npcs[0].items.length - 1;
                    }
                }
                if (consumeAnyKey(this.confirmKeys)) {
                    this.buyState = 1;
                    clearKeys();
                }
                if (consumeKey((byte) 13)) {
                    this.menuCount = 0;
                    this.score = 0;
                }
                if (consumeKey((byte) 11)) {
                    this.menuCount = 1;
                }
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
        graphics.setColor(5329233);
        graphics.fillRect(130, 140, 85, 50);
        graphics.setColor(0);
        graphics.drawRect(130, 140, 85, 50);
        graphics.setColor(16777215);
        graphics.drawRect(131, 141, 83, 48);
        graphics.setColor(16711680);
        // chapterNumber doubles as a countdown. While it is 0 the yes/no prompt takes input, and
        // once set to 20 the result message shows for about 20 frames before returning to the
        // list.
        if (this.chapterNumber <= 0) {
            if (FrameCounter.tick % 5 < 3) {
                graphics.drawString("确定购买", 172, 143, 17);
            }
            graphics.drawString("是", 142, 166, 17);
            graphics.drawString("否", 202, 166, 17);
            if (consumeAnyKey(this.confirmKeys)) {
                // Slots 0 and 1 are stock items that bump spawnX or spawnY and lower the shop
                // count by one. Higher slots move the item into the first empty carried slot and
                // empty the shop slot.
                if ((this.score == 0 || this.score == 1) && this.hero.money < this.itemStats[0]) {
                    this.saveName = "钱不够";
                } else if ((this.score == 0 || this.score == 1) && this.hero.money >= this.itemStats[0]) {
                    this.saveName = "购买成功";
                    if (this.score == 0) {
                        this.hero.spawnX++;
                    } else {
                        this.hero.spawnY++;
                    }
                    this.hero.money -= this.itemStats[0];
                    this.npcs[0].items[this.score][1] = this.npcs[0].items[this.score][1] - 1;
                } else if (this.score > 1) {
                    for (int i = 0; i < this.hero.hitBoxes.length; i++) {
                        if (this.hero.hitBoxes[i][0] == 0) {
                            if (this.hero.money < this.itemStats[0]) {
                                this.saveName = "钱不够";
                                break;
                            }
                            this.hero.hitBoxes[i][0] = this.npcs[0].items[this.score][0];
                            this.hero.hitBoxes[i][1] = this.npcs[0].items[this.score][1];
                            this.npcs[0].items[this.score][0] = 0;
                            this.npcs[0].items[this.score][1] = 0;
                            this.hero.money -= this.itemStats[0];
                            this.saveName = "购买成功";
                            break;
                        }
                        // This is written for every occupied slot before an empty one is found,
                        // and the break then overwrites it. It stays only when no slot has id 0.
                        this.saveName = "携带箱满";
                    }
                }
                // The cursor returns to the first item after any purchase attempt.
                this.score = 0;
                this.chapterNumber = 20;
                clearKeys();
            }
            if (consumeAnyKey(this.cancelKeys)) {
                this.buyState = 0;
                this.chapterNumber = 0;
                clearKeys();
                return;
            }
            return;
        }
        // Post-decrement: with 20 set on confirm, the prompt comes back once the count reaches 1,
        // and the message is drawn on that last frame too.
        if (this.chapterNumber-- <= 1) {
            this.buyState = 0;
            this.chapterNumber = 0;
            clearKeys();
        }
        graphics.drawString(this.saveName, 175, 145, 17);
    }

    private void paintShopItems(Graphics graphics) {
        if (guardKey1 != GuardTable.keys[1]) {
            return;
        }
        graphics.setColor(16777215);
        graphics.drawString("买", 10, 260, 20);
        graphics.setColor(6710886);
        graphics.drawString("卖", 10, 285, 20);
        for (int i = 0; i < this.npcs[0].items.length; i++) {
            drawIcon(graphics, this.npcs[0].items[i][0], this.npcs[0].items[i][1], 35 + i * 30, 265);
            // The empty-slot frame is decided by the hero's carried slot at the same index, not by
            // the shop item, so this assumes hitBoxes has at least as many rows as the shop has
            // items.
            if (this.hero.hitBoxes[i][0] == 0) {
                graphics.setColor(16777215);
                graphics.drawRect(35 + (i * 30), 265, 17, 17);
            }
            if (this.score == i) {
                // itemStats holds price, attack, defence, health and magic, in that order, and the
                // confirm dialogs read the price from here.
                this.itemStats = EquipItem.getStats(this.npcs[0].items[i][0], this.npcs[0].items[i][1]);
                graphics.setColor(16777215);
                graphics.drawString(EquipItem.getName(this.npcs[0].items[i][0], this.npcs[0].items[i][1]), 50, 285, 20);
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
                // The skill names show only for item ids 1, 2 and 4 with a non-zero second value.
                if (this.npcs[0].items[i][0] == 1 && this.npcs[0].items[i][1] != 0) {
                    graphics.drawString("混乱之雨", 130, 210, 20);
                } else if (this.npcs[0].items[i][0] == 2 && this.npcs[0].items[i][1] != 0) {
                    graphics.drawString("冰封之雪", 130, 210, 20);
                }
                if (this.npcs[0].items[i][0] == 4 && this.npcs[0].items[i][1] != 0) {
                    graphics.drawString("二段踢", 130, 210, 20);
                }
            }
        }
        if (FrameCounter.tick % 4 > 0) {
            // The selector blinks off one tick in four and lines up with the 30-pixel icon pitch,
            // offset 4 pixels up and left.
            graphics.drawImage(this.propChooseImage, 31 + (this.score * 30), 261, 20);
        }
        graphics.setColor(16776960);
        graphics.drawString("返回", 237, 317, 40);
    }

    private void paintSellMenu(Graphics graphics) {
        if (guardKey3 != GuardTable.keys[3]) {
            return;
        }
        paintInventoryItems(graphics);
        switch (this.sellState) {
            case 0:
                if (consumeKey((byte) 12)) {
                    this.score++;
                    // The cursor wraps within the hero's carried slots.
                    if (this.score >= this.hero.hitBoxes.length) {
                        this.score = 0;
                    }
                }
                if (consumeKey((byte) 10)) {
                    this.score--;
                    if (this.score < 0) {
                        this.score = this.hero.hitBoxes.length - 1;
                    }
                }
                if (consumeAnyKey(this.confirmKeys)) {
                    this.sellState = 1;
                    clearKeys();
                }
                if (consumeKey((byte) 13)) {
                    this.menuCount = 0;
                    this.score = 0;
                }
                if (consumeKey((byte) 11)) {
                    this.menuCount = 1;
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
        if (this.chapterNumber <= 0) {
            if (FrameCounter.tick % 5 < 3) {
                graphics.drawString("确定卖出", 172, 143, 17);
            }
            graphics.drawString("是", 142, 166, 17);
            graphics.drawString("否", 202, 166, 17);
            if (consumeAnyKey(this.confirmKeys)) {
                // Confirming on an empty slot only shows a message and spends no money.
                if (this.hero.hitBoxes[this.score][0] == 0) {
                    this.saveName = "无道具";
                } else {
                    this.hero.hitBoxes[this.score][0] = 0;
                    this.hero.hitBoxes[this.score][1] = 0;
                    // Selling pays half the listed price, using integer division, so a price of 15
                    // returns 7.
                    this.hero.addMoney(this.itemStats[0] / 2);
                    this.saveName = "卖出成功";
                }
                this.score = 0;
                this.chapterNumber = 20;
                clearKeys();
            }
            if (consumeAnyKey(this.cancelKeys)) {
                this.sellState = 0;
                this.chapterNumber = 0;
                clearKeys();
                return;
            }
            return;
        }
        if (this.chapterNumber-- <= 1) {
            this.sellState = 0;
            this.chapterNumber = 0;
            clearKeys();
        }
        graphics.drawString(this.saveName, 175, 145, 17);
    }

    private void paintInventoryItems(Graphics graphics) {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
        graphics.setColor(6710886);
        graphics.drawString("买", 10, 260, 20);
        graphics.setColor(16777215);
        graphics.drawString("卖", 10, 285, 20);
        for (int i = 0; i < this.hero.hitBoxes.length; i++) {
            drawIcon(graphics, this.hero.hitBoxes[i][0], this.hero.hitBoxes[i][1], 35 + i * 30, 265);
            // Empty carried slots get a white outline so the player can see free space.
            if (this.hero.hitBoxes[i][0] == 0) {
                graphics.setColor(16777215);
                graphics.drawRect(35 + (i * 30), 265, 17, 17);
            }
            if (this.score == i) {
                this.itemStats = EquipItem.getStats(this.hero.hitBoxes[i][0], this.hero.hitBoxes[i][1]);
                graphics.setColor(16777215);
                graphics.drawString(EquipItem.getName(this.hero.hitBoxes[i][0], this.hero.hitBoxes[i][1]), 50, 285, 20);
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
                if (this.hero.hitBoxes[i][0] == 1 && this.hero.hitBoxes[i][1] != 0) {
                    graphics.drawString("混乱之雨", 130, 210, 20);
                } else if (this.hero.hitBoxes[i][0] == 2 && this.hero.hitBoxes[i][1] != 0) {
                    graphics.drawString("冰封之雪", 130, 210, 20);
                }
                if (this.hero.hitBoxes[i][0] == 4 && this.hero.hitBoxes[i][1] != 0) {
                    graphics.drawString("二段踢", 130, 210, 20);
                }
            }
        }
        if (FrameCounter.tick % 4 > 0) {
            graphics.drawImage(this.propChooseImage, 31 + (this.score * 30), 261, 20);
        }
        graphics.setColor(16776960);
        graphics.drawString("返回", 237, 317, 40);
    }
}
