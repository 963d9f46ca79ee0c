import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleStage extends GameCanvas {

    // Integrity keys; every method bails out when its key differs from GuardTable.keys
    public static int guard0 = 709;
    public static int guardKey1 = 22748;
    public static int guardKey2 = 65103;
    public static int guardKey3 = 49170;
    public static int guardKey4 = 54613;
    public static int guardKey5 = 13488;
    public static int guardKey6 = 56021;
    public static int guardKey7 = 36483;
    public BarrierActor[] blocks;
    public Player2 hero;
    public int energy = 0;
    public boolean paused;
    public AnimData attackData;
    public Enemy[] bullets;
    public TileMap camera;
    public BagSlot[] npcs;
    public Image backImage;
    public Image[][] tileImages = null;
    public AnimData headData;
    public AnimData hitAnim;
    public AnimData auraAnim;
    public AnimData comboAnim;
    public Image comboImage;
    public Image appearImage;
    public AnimData appearData;
    public Image npcImage;
    public Image coinImage;
    public Image bagIcon;
    public Image dropIcon;
    public ActorSprite[] enemies;
    public int menuRow = 0;
    public AnimData attackAnim;
    public int equipRow;
    public int selectedSkill;
    public int lastTick;
    public ItemMenu itemMenu;
    public int[][] activeList;
    public boolean leftFocused = true;
    public String labelText = "\u8eab\u4e0a\u88c5\u5907";
    // 0: a dialog line starts, 1: the line is being shown
    public int menuState = 0;

    public int frameCount;

    public int cursor2;

    public int menuCount = 1;

    public boolean hasRoom = true;

    private void paintNpcLayer(Graphics graphics) {
        if (guardKey4 != GuardTable.keys[4]) {
            return;
        }
        paintSellButtons(graphics);
    }

    private void paintSellButtons(Graphics graphics) {
        if (guardKey4 != GuardTable.keys[4]) {
            return;
        }
        for (int i = 0; i < npcs.length; i++) {
            npcs[i].update();
            if (npcs[i].isOnScreen()) {
                graphics.drawImage(npcImage, npcs[i].x, npcs[i].y, 33);
                if (npcs[i].isNear(hero)) {
                    graphics.setColor(0x83a60);
                    graphics.fillRect(npcs[i].x - 50, npcs[i].y - 75, 100, 30);
                    graphics.setColor(0);
                    graphics.drawRect(npcs[i].x - 50, npcs[i].y - 75, 100, 30);
                    graphics.setColor(0xffffff);
                    graphics.drawRect(npcs[i].x - 49, npcs[i].y - 74, 98, 28);
                    graphics.setColor(0xffffff);
                    graphics.drawString("\u63095\u4ea4\u6613", npcs[i].x, npcs[i].y - 70, 17);
                    // Key 5 near a vendor opens the trade state with the menu count reset to 1.
                    if (isKeyDown((byte) 5)) {
                        menuCount = 1;
                        setState((byte) 21);
                    }
                }
                // The stock is rerolled every frame the vendor is on screen, so the offered goods
                // keep changing while the hero stands nearby.
                randomizeStock(npcs[i]);
            }
        }
    }

    private static void randomizeStock(BagSlot npc) {
        if (guardKey6 != GuardTable.keys[6]) {
            return;
        }
        // Slots 0 and 1 keep their stock; every later slot gets a kind from 1 to 7 and a level
        // from 1 to 3 for kinds 1 and 2, or 1 to 6 for the rest.
        for (int i = 2; i < npc.goods.length; i++) {
            npc.goods[i][0] = ImageLoader.random(1, 7);
            switch(npc.goods[i][0]) {
                case 1:
                case 2:
                    npc.goods[i][1] = ImageLoader.random(1, 3);
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    npc.goods[i][1] = ImageLoader.random(1, 6);
            }
        }
    }

    private void paintEquipMenu(Graphics graphics) {
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        }
        paintComboPanel(graphics);
        paintStateLayer(graphics);
        paintStatusBars(graphics);
        paintBottomPanel(graphics);
        switch(shopId) {
            case 1:
                switch(menuState) {
                    case 0:
                        if (nextDialogLine()) {
                            switch(stageNumber) {
                                case 1:
                                    tempImage = nanImage;
                                    selectedSlot = 0x9f;
                                    selectedItem = 0x104;
                                    break;
                                case 2:
                                    tempImage = femaleImage;
                                    selectedSlot = 0;
                                    selectedItem = 0x104;
                                    break;
                                case 3:
                                    tempImage = null;
                                    break;
                            }
                        }
                        // The state moves to 1 on every pass through case 0, whether or not a new
                        // dialog line was started.
                        menuState = 1;
                        if (tempImage != null) {
                            graphics.drawImage(tempImage, selectedSlot, selectedItem, 36);
                        }
                        break;
                    case 1:
                        if (tempImage != null) {
                            graphics.drawImage(tempImage, selectedSlot, selectedItem, 36);
                        }
                        // When the dialog finishes a line, command 2 keeps the current state,
                        // command 3 closes the dialog and leaves this scene, and any other command
                        // returns to case 0 to fetch the next line.
                        if (drawDialog(graphics, 8, 265, 2)) {
                            switch(commandType) {
                                case 2:
                                    return;
                                case 3:
                                    closeDialog();
                                    setState((byte) 3);
                                    menuState = 0;
                                    // Clearing needInit stops checkStoryEvents from reopening the
                                    // opening dialog for shop 1.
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
                        if (nextDialogLine()) {
                            switch(stageNumber) {
                                case 1:
                                    tempImage = nanImage;
                                    selectedSlot = 0x9f;
                                    selectedItem = 0x104;
                                    break;
                                case 2:
                                    tempImage = femaleImage;
                                    selectedSlot = 0;
                                    selectedItem = 0x104;
                                    break;
                                case 3:
                                    tempImage = null;
                                    break;
                            }
                        }
                        menuState = 1;
                        if (tempImage != null) {
                            graphics.drawImage(tempImage, selectedSlot, selectedItem, 36);
                            return;
                        }
                        break;
                    case 1:
                        if (tempImage != null) {
                            graphics.drawImage(tempImage, selectedSlot, selectedItem, 36);
                        }
                        if (drawDialog(graphics, 8, 265, 2)) {
                            switch(commandType) {
                                case 2:
                                    return;
                                case 3:
                                    closeDialog();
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

    private void checkStoryEvents() {
        if (guardKey1 != GuardTable.keys[1]) {
            return;
        }
        if (shopId == 1 && needInit) {
            showDialog(0x01);
            setState((byte) 8);
        }
        // From level 10 on this dialog is shown on every call, not just once.
        if (hero.level >= 0xa) {
            showDialog(0x06);
            setState((byte) 8);
        }
    }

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

    private void paintStatusBars(Graphics graphics) {
        if (guardKey1 != GuardTable.keys[1]) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 56);
        graphics.fillRect(0, 240 + 24, 240, 56);
        graphics.drawImage(bagIcon, 10, 10, 20);
        graphics.setColor(0xff0000);
        // Bar widths scale to the stat's share of its maximum: health 50 of 100 gives 34 of 69
        // pixels; a maximum of 0 would throw on division.
        graphics.fillRect(41, 5 + 12, hero.health * 69 / hero.maxHealth, 5);
        graphics.setColor(0xff);
        graphics.fillRect(43, 17 + 12, hero.jumpPower * 52 / hero.maxJumpPower, 3);
        graphics.drawImage(spareImageA, 240 - 75, 12, 20);
        graphics.drawImage(spareImageB, 240 - 75, 12 + 23, 20);
        drawNumber(graphics, hero.spawnX, 240 - 55, 17);
        drawNumber(graphics, hero.spawnY, 240 - 55, 38);
        drawNumber(graphics, hero.money, 31, 45);
        // itemCount modulo 4 picks one of four 14-pixel frames stacked vertically in the sheet, so
        // the icon cycles as the count changes.
        graphics.drawRegion(backgroundImage, 0, itemCount % 4 * 14, 14, 14, 0, 5, 315, 36);
        drawNumber(graphics, hero.level, 31, 300);
    }

    private void paintActivePanel(Graphics graphics) {
        if (guardKey6 != GuardTable.keys[6]) {
            return;
        }
        // lastTick picks the page: 0 the equipment overview, 1 the menu for a worn item, 2 the
        // menu for a carried item.
        switch(lastTick) {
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
        if (isKeyPressed((byte) 4) || isKeyPressed((byte) 10)) {
            leftFocused = true;
        }
        if (isKeyPressed((byte) 6) || isKeyPressed((byte) 12)) {
            leftFocused = false;
        }
        if (isAnyKeyPressed(confirmKeys)) {
            if (leftFocused) {
                // Kinds 1 and 2 both go into worn slot 0, and kinds 3 to 7 go into slots 1 to 5;
                // any other kind leaves the equipment unchanged.
                switch(hero.hitBoxes[selectedSkill][0]) {
                    case 1:
                    case 2:
                        swapEquipSlot(0, selectedSkill);
                        break;
                    case 3:
                        swapEquipSlot(1, selectedSkill);
                        break;
                    case 4:
                        swapEquipSlot(2, selectedSkill);
                        break;
                    case 5:
                        swapEquipSlot(3, selectedSkill);
                        break;
                    case 6:
                        swapEquipSlot(4, selectedSkill);
                        break;
                    case 7:
                        swapEquipSlot(5, selectedSkill);
                }
            } else {
                // Discarding clears both kind and level, and kind 0 is what marks a slot as empty
                // elsewhere.
                hero.hitBoxes[selectedSkill][0] = 0;
                hero.hitBoxes[selectedSkill][1] = 0;
            }
            // After wearing or discarding, the cursor returns to the first slot and the overview
            // page, and the battle state is rebuilt from the new equipment.
            selectedSkill = 0;
            equipRow = 0;
            lastTick = 0;
            initStageBattle();
        }
        if (isKeyPressed((byte) 18)) {
            lastTick = 0;
        }
    }

    /**
     * Swaps worn slot remove with carried slot newAdd, so the item that was worn lands in the bag
     * and nothing is lost or duplicated.
     */
    private void swapEquipSlot(int remove, int newAdd) {
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        }
        int a = 0, b = 0;
        a = slotLayout[remove][0];
        b = slotLayout[remove][1];
        slotLayout[remove][0] = hero.hitBoxes[newAdd][0];
        slotLayout[remove][1] = hero.hitBoxes[newAdd][1];
        hero.hitBoxes[newAdd][0] = a;
        hero.hitBoxes[newAdd][1] = b;
    }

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
        if (isKeyPressed((byte) 4) || isKeyPressed((byte) 10)) {
            leftFocused = true;
        }
        if (isKeyPressed((byte) 6) || isKeyPressed((byte) 12)) {
            leftFocused = false;
        }
        if (isAnyKeyPressed(confirmKeys)) {
            if (leftFocused) {
                // weapons (kinds 1 and 2) cannot be taken off
                if (slotLayout[selectedSkill][0] >= 3) {
                    // The first carried slot with kind 0 receives the worn item; when every slot
                    // is filled hasRoom goes false and the full-bag notice covers the menu until
                    // the back key clears it.
                    for (int i = 0; i < hero.hitBoxes.length; i++) {
                        if (hero.hitBoxes[i][0] == 0) {
                            hero.hitBoxes[i][0] = slotLayout[selectedSkill][0];
                            hero.hitBoxes[i][1] = slotLayout[selectedSkill][1];
                            slotLayout[selectedSkill][0] = 0;
                            slotLayout[selectedSkill][1] = 0;
                            selectedSkill = 0;
                            equipRow = 0;
                            lastTick = 0;
                            break;
                        }
                        // This test runs only after the empty-slot check failed for the last
                        // index, so it marks a bag with no empty slot at all.
                        if (i == hero.hitBoxes.length - 1) {
                            hasRoom = false;
                        }
                    }
                }
            } else {
                if (slotLayout[selectedSkill][0] >= 3) {
                    slotLayout[selectedSkill][0] = 0;
                    slotLayout[selectedSkill][1] = 0;
                    selectedSkill = 0;
                    equipRow = 0;
                    lastTick = 0;
                }
            }
            initStageBattle();
        }
        if (isKeyPressed((byte) 18)) {
            lastTick = 0;
            hasRoom = true;
        }
    }

    private void paintEquipPage(Graphics graphics) {
        if (guardKey1 != GuardTable.keys[1]) {
            return;
        }
        graphics.drawImage(statusImage, 120, 160, 3);
        for (int i = 0; i < activeList.length; i++) {
            drawIcon(graphics, activeList[i][0], activeList[i][1], buttonPositions[i][0], buttonPositions[i][1]);
        }
        drawNumber(graphics, hero.walkSpeed, 45, 18);
        drawNumber(graphics, hero.runSpeed, 45, 39);
        graphics.drawImage(yesImage, 2, 318, 36);
        graphics.drawImage(noImage, 240 - 2, 318, 40);
        graphics.drawImage(statusCImage, 240 - 20, 122 + menuRow * 32, 20);
        // The selection marker is hidden on one frame out of every four, making it blink.
        if (FrameCounter.ticks % 4 >= 1) {
            // Six items are laid out three per row: indexes 0 to 2 on the top row and 3 to 5 on
            // the row 41 pixels below, each 25 pixels apart.
            equipRow = selectedSkill >= 3 ? 1 : 0;
            graphics.drawImage(propChooseImage, 120 + 24 + (selectedSkill > 2 ? selectedSkill - 3 : selectedSkill) * 25, 215 + equipRow * 41, 20);
        }
        graphics.setColor(0xffffff);
        for (int i = 0; i < activeList.length; i++) {
            if (selectedSkill == i) {
                int stats[] = EquipItem.getStats(activeList[i][0], activeList[i][1]);
                graphics.setColor(0xff0000);
                graphics.drawString(labelText, 30, 75, 20);
                graphics.setColor(0xffffff);
                graphics.drawString(EquipItem.getName(activeList[i][0], activeList[i][1]),  30, 100, 20);
                graphics.drawString(new StringBuffer("\u653b+ ").append(stats[1]).toString(), 30, 125, 20);
                graphics.drawString(new StringBuffer("\u9632+ ").append(stats[2]).toString(), 30, 150, 20);
                graphics.drawString(new StringBuffer("\u4ef7\u94b1\uff1a").append(stats[0]).toString(), 30, 175, 20);
                // The extra effect line is shown only for kinds 1, 2 and 4 at a level above 0.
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
        if (isKeyPressed((byte) 10) || isKeyPressed((byte) 4)) {
            // The cursor wraps over six slots, so moving left from 0 goes to 5 and right from 5
            // back to 0.
            selectedSkill--;
            if (selectedSkill < 0) {
                selectedSkill = 5;
            }
        }
        if (isKeyPressed((byte) 12) || isKeyPressed((byte) 6)) {
            selectedSkill++;
            if (selectedSkill >= 6) {
                selectedSkill = 0;
            }
        }
        if (isKeyPressed((byte) 2) || isKeyPressed((byte) 11)) {
            // activeList is the same array as slotLayout or hero.hitBoxes, not a copy, and the
            // confirm key checks which one by identity to choose the remove or wear menu.
            activeList = slotLayout;
            labelText = "\u8eab\u4e0a\u88c5\u5907";
        }
        if (isKeyPressed((byte) 8) || isKeyPressed((byte) 13)) {
            activeList = hero.hitBoxes;
            labelText = "\u643a\u5e26\u7bb1";
        }
        if (isAnyKeyPressed(confirmKeys)) {
            lastTick = activeList == slotLayout ? 1 : 2;
        }
        if (isKeyPressed((byte) 18)) {
            menuRow = 0;
            setState((byte) 5);
        }
    }

    private void paintBagItems(Graphics graphics) {
        if (guardKey3 != GuardTable.keys[3]) {
            return;
        }
        for (int i = 0; i < equipment.length; i++) {
            equipment[i].update();
            // An item on the ground is drawn only when its 20 by 20 icon overlaps the 240 by 320
            // screen, its kind is not 0, and the hero does not already hold the same kind and
            // level.
            if (equipment[i].screenX <= 240 && equipment[i].screenX + 20 >= 0 && equipment[i].screenY <= 320 && equipment[i].screenY + 20 >= 0 && equipment[i].kind != 0 && isFreeSlot(equipment[i].kind, equipment[i].level)) {
                drawIcon(graphics, equipment[i].kind, equipment[i].level, equipment[i].screenX, equipment[i].screenY);
                if (!equipment[i].tryPickUp(hero)) {
                    graphics.setColor(0xff0000);
                    graphics.drawString("\u643a\u5e26\u7bb1\u6ee1", equipment[i].screenX + 10, equipment[i].screenY - 20, 17);
                }
            }
        }
    }

    /**
     * Returns true when no worn or carried slot holds this exact kind and level pair; a matching
     * kind with another level still counts as free.
     */
    private boolean isFreeSlot(int kind, int level) {
        if (guard0 != GuardTable.keys[0]) {
            return false;
        }
        for (int i = 0; i < hero.hitBoxes.length; i++) {
            if (kind == hero.hitBoxes[i][0] && level == hero.hitBoxes[i][1]) {
                return false;
            }
        }
        for (int i = 0; i < slotLayout.length; i++) {
            if (kind == slotLayout[i][0] && level == slotLayout[i][1]) {
                return false;
            }
        }
        return true;
    }

    private void paintBagPage(Graphics graphics) {
        if (guardKey6 != GuardTable.keys[6]) {
            return;
        }
        labelText = "\u8eab\u4e0a\u88c5\u5907";
        graphics.drawImage(statusImage, 120, 160, 3);
        for (int i = 0; i < slotLayout.length; i++) {
            drawIcon(graphics, slotLayout[i][0], slotLayout[i][1], buttonPositions[i][0], buttonPositions[i][1]);
        }
        graphics.drawImage(statusWordsImage, 28, 240 - 154, 20);
        drawNumber(graphics, hero.health, 60, 88);
        drawNumber(graphics, hero.jumpPower, 60, 132);
        drawNumber(graphics, hero.stage, 60, 110);
        drawNumber(graphics, hero.money, 60, 198);
        drawNumber(graphics, hero.walkSpeed, 45, 18);
        drawNumber(graphics, hero.runSpeed, 45, 39);
        drawNumber(graphics, hero.experience, 60, 154);
        drawNumber(graphics, hero.nextLevelExp, 60, 176);
        graphics.setColor(0xff0000);
        graphics.drawImage(yesImage, 2, 318, 36);
        graphics.drawImage(noImage, 240 - 2, 318, 40);
        if (FrameCounter.ticks % 4 >= 1) {
            graphics.drawImage(statusCImage, 240 - 20, 122 + menuRow * 32, 20);
        }
        graphics.drawImage(propChooseImage, 120 + 24, 215, 20);
        if (isKeyPressed((byte) 11) || isKeyPressed((byte) 2)) {
            menuRow--;
            // menuRow wraps over three rows, 0 to 2.
            if (menuRow < 0) {
                menuRow = 2;
            }
        }
        if (isKeyPressed((byte) 13) || isKeyPressed((byte) 8)) {
            menuRow++;
            if (menuRow > 2) {
                menuRow = 0;
            }
        }
        if (isAnyKeyPressed(confirmKeys)) {
            switch(menuRow) {
                // Case 1 has no break and falls into case 0, which only breaks, so row 1 opens the
                // equipment page and nothing more.
                case 1:
                    activeList = slotLayout;
                    setState((byte) 6);
                case 0:
                    break;
                case 2:
                    resetKeys();
                    setState((byte) 22);
            }
        }
        if (isKeyPressed((byte) 18) || isKeyPressed((byte) 0)) {
            resetKeys();
            setState((byte) 3);
        }
    }

    private void saveGame() {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
        ByteArrayOutputStream byteArrayInputStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(byteArrayInputStream);
        try {
            // The save record is a flat sequence of ints: shopId, saveSlot, fourteen hero fields,
            // then two ints per worn slot and two per carried slot; a loader must read them back
            // in exactly this order and count.
            dos.writeInt(shopId);
            dos.writeInt(saveSlot);
            dos.writeInt(hero.posX);
            dos.writeInt(hero.posY);
            dos.writeInt(hero.money);
            dos.writeInt(hero.health);
            dos.writeInt(hero.maxHealth);
            dos.writeInt(hero.jumpPower);
            dos.writeInt(hero.maxJumpPower);
            dos.writeInt(hero.stage);
            dos.writeInt(hero.spawnX);
            dos.writeInt(hero.spawnY);
            dos.writeInt(hero.experience);
            dos.writeInt(hero.nextLevelExp);
            dos.writeInt(hero.level);
            // Each slot is written as its kind then its level, so six worn slots add twelve ints
            // to the record.
            for (int i = 0; i < slotLayout.length; i++) {
                dos.writeInt(slotLayout[i][0]);
                dos.writeInt(slotLayout[i][1]);
            }
            for (int i = 0; i < hero.hitBoxes.length; i++) {
                dos.writeInt(hero.hitBoxes[i][0]);
                dos.writeInt(hero.hitBoxes[i][1]);
            }
            dos.flush();
            // The bytes are taken only after flush so everything written through the
            // DataOutputStream is in the array.
            buffer = byteArrayInputStream.toByteArray();
            ImageLoader.saveRecord(false, buffer, "continue");
            dos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
