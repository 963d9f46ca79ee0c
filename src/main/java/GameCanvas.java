/*
 * Runs a full-screen game canvas. run() loops on its own thread and throttles each frame to about
 * 50 ms. Each frame it calls updateState() for the current state byte and repaints while the
 * canvas is shown. setState() records the state and lazily loads that state's images, text files
 * or music into fields, and the release and refresh methods null them out again. Key events set
 * bits in keyState and keyTrigger, which the isKeyHeld, consumeKey and consumeAnyKey helpers read
 * and clear. A script reader pulls 16-bit chars from a resource into buffer, and drawTypewriter
 * reveals them one at a time.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Abstract: no drawing code is defined here, so the repaint() calls from run() reach a subclass's
 * painting.
 */
public abstract class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Used only by menu entry 5, which calls exitGame() after stop().
     */
    public ActionMIDlet midlet;

    /**
     * Holds the frame's start timestamp until after painting, then is overwritten with the elapsed
     * milliseconds for the throttle check.
     */
    public long frameStartTime = 0;
    /**
     * run() keeps looping only while this field is the running thread, so setting it to null or to
     * a new thread ends the old loop after its current frame.
     */
    public Thread thread;

    public final void start() {
        // Every method first compares its instance copy with the same index in GuardTable.keys.
        // On a mismatch it does nothing and returns, or returns false where a boolean is expected.
        if (guardValue12 != GuardTable.keys[12])
            return;
        // Calling start() again replaces the field, so the earlier thread's loop sees a mismatch
        // and exits.
        thread = new Thread(this);
        thread.start();
    }

    public final void stop() {
        if (guardValue9 != GuardTable.keys[9])
            return;
        // Clearing the thread stops run() at its next loop check; the music player is then
        // stopped, closed and dropped.
        thread = null;
        midiPlayer.stop();
        midiPlayer.close();
        midiPlayer = null;
    }

    public void run() {
        if (guardValue12 != GuardTable.keys[12])
            return;
        // The loop compares against the thread captured here, not a fresh lookup, so each thread
        // checks its own identity against the field.
        Thread currentThread = Thread.currentThread();
        while (currentThread == thread) {
            try {
                // FrameCounter.count takes values 0 to 119 and wraps every 120 frames: 119 is
                // incremented to 120, which is reset to 0.
                if (++FrameCounter.count == 120) {
                    FrameCounter.count = 0;
                }
                frameStartTime = System.currentTimeMillis();
                updateState();
                // State updates keep running while the canvas is hidden; only painting is skipped.
                if (isShown()) {
                    repaint();
                    serviceRepaints();
                }
                // Example: a frame starting at 1000 ms and ending at 1030 ms gives 30, so the
                // thread waits 20 ms; a frame of 50 ms or longer only yields.
                frameStartTime = System.currentTimeMillis() - frameStartTime;
                if (frameStartTime < 50)
                    synchronized (this) {
                        // wait() with a timeout sleeps out the rest of the 50 ms slot and holds
                        // the monitor only while it waits.
                        wait(50 - frameStartTime);
                    }
                else
                    Thread.yield();
            } catch (Exception _ex) {
            }
        }
    }

    // state控制变量，记录当前游戏所处状态
    public byte state = 3;

    // Flag，用来标记需要初始化
    public boolean needInit = true;

    // 设置游戏状态state
    public final void setState(byte state) {
        // Assigning the state comes before the switch, so the loaders run with the new state
        // already visible to the next updateState().
        if (guardValue10 != GuardTable.keys[10])
            return;
        this.state = state;
        // Entering a state loads that state's assets. States not listed keep whatever is already
        // loaded. Only state 2 releases anything, namely the cover images.
        switch (this.state) {
            case 1:
                loadCoverAssets();
                break;

            // Cover fields are nulled before the menu images load, so the cover set and the menu
            // set (several read from the same files) are not both referenced at once.
            case 2:
                releaseCoverAssets();
                loadMenuAssets();
                break;

            case 5:
                loadStatusAssets();
                break;

            case 8:
                loadCharacterAssets();
                break;

            case 9:
                loadEquipImages();
                break;

            case 10:
                loadStageText();
                break;

            case 14:
                loadHelpText();
                break;

            case 15:
                loadAboutText();
                break;

            case 20:
                loadHudAssets();
                break;

            case 21:
                loadShopAssets();
                break;

            // States with no case, such as 3, 4, 12 and 17, load nothing and keep every asset
            // already held.
            default:
                break;
        }
    }

    private void updateState() {
        // Only states 1, 2, 12, 16 and 19 do per-frame work here, and each of those handlers acts
        // only when pending is set.
        if (guardValue10 != GuardTable.keys[10])
            return;
        switch (state) {
            case 0:
                break;
            case 1:
                updateCover();
                break;
            case 2:
                updateMainMenu();
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;
            case 6:
                break;
            case 7:
                break;
            case 8:
                break;
            case 9:
                break;
            case 10:
                break;
            case 11:
                break;
            case 12:
                updateStage();
                break;
            case 13:
                break;
            case 14:
                break;
            case 15:
                break;
            case 16:
                updateTransition();
                break;
            case 17:
                break;
            case 18:
                break;
            case 19:
                updateWaitingScene();
                break;
            default:
                break;
        }
    }

    /**
     * Picks the file loadStageText reads: 1 gives "/stage1.txt".
     */
    public int targetStage = 1;

    public int targetArea = 1;

    /**
     * Loading progress counters, reset by updateStage just before it switches to state 3.
     */
    public int loadGameStep;
    public boolean loadGameDone;
    private void updateStage() {
        // Consumes pending once, starts the stage music if no player exists (menu entry 1 releases
        // the menu player first), resets load progress and moves to state 3.
        if (guardValue11 != GuardTable.keys[11])
            return;
        if (pending) {
            pending = false;
            if (midiPlayer == null)
                midiPlayer = MidiPlayer.create("/Mstage1.mid");
            loadGameStep = 0;
            loadGameDone = false;
            setState((byte) 3);
        }
    }

    /**
     * One-shot request flag: every update handler clears it before acting, so each setting
     * triggers its action only once.
     */
    public boolean pending;

    private void updateMainMenu() {
        if (guardValue10 != GuardTable.keys[10])
            return;
        if (pending) {
            pending = false;
            // Runs the action for the current menuEntry, which may change state or exit.
            runMenuEntry();
            // menuEntry is reset after the action, so the menu cursor returns to the first entry
            // when the dialog is next entered.
            menuEntry = 0;
        }
    }

    private void updateTransition() {
        // Like updateWaitingScene: clears stageDone and tick, then returns to state 2, which
        // reloads the menu assets and creates the menu music only if no player is alive.
        if (guardValue13 != GuardTable.keys[13])
            return;
        if (pending) {
            pending = false;
            stageDone = false;
            tick = 0;
            setState((byte) 2);
        }
    }

    private void updateWaitingScene() {
        // Same steps as updateTransition, for state 19.
        if (guardValue8 != GuardTable.keys[8])
            return;
        if (pending) {
            pending = false;
            stageDone = false;
            tick = 0;
            setState((byte) 2);
        }
    }

    public int tick;
    public byte[] data;

    private void updateCover() {
        // Moves from cover to menu, then clears all key bits so a key still held on the cover is
        // not read as menu input.
        if (guardValue13 != GuardTable.keys[13])
            return;
        if (pending) {
            pending = false;
            setState((byte) 2);
            clearKeys();
        }
    }

    public boolean stageDone;
    /**
     * Index of the action runMenuEntry performs; values outside 0 to 5 do nothing.
     */
    public int menuEntry = 0;

    private void runMenuEntry() {
        // Entries 0 and 1 release the menu assets, music included, before leaving; entries 2 to 4
        // keep them loaded and the music playing.
        if (guardValue12 != GuardTable.keys[12])
            return;
        switch (menuEntry) {
            case 0: // 新游戏
                // Game data is reset before the state change so state 4 starts from stage 1, area
                // 1 and the starting worn table.
                resetGameData();
                releaseMenuAssets();
                setState((byte) 4);
                break;

            case 1:
                releaseMenuAssets();
                // State 12 is handled by updateStage, which creates the stage music when pending
                // is next set.
                setState((byte) 12);
                break;

            case 2:
                setState((byte) 13);
                break;

            case 3: // 游戏帮助
                setState((byte) 14);
                break;

            case 4: // 游戏关于
                setState((byte) 15);
                break;

            case 5: // 退出游戏
                // Stops the loop and music before asking the MIDlet to exit.
                stop();
                midlet.exitGame();
                break;

            default:
                break;
        }
    }

    private void resetGameData() {
        // Sets needInit so the next game setup reinitialises, and resets the static stage and area
        // counters to 1.
        if (guardValue11 != GuardTable.keys[11])
            return;
        needInit = true;
        stage = 1;
        area = 1;
        // This starting table differs from the field initializer, which puts {6, 1} in row 4 where
        // this puts {0, 0}.
        worn = new int[][] { { 1, 1 }, { 3, 1 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
    }

    public int titleX = 240;

    public Image coverBack;

    public Image coverJian;

    public Image coverZ1;

    public Image coverZ2;

    public Image coverShandian;

    public Image coverZi;

    private void loadCoverAssets() {
        // Every image loads only if its field is null, so re-entering state 1 reuses what is
        // already held.
        if (guardValue11 != GuardTable.keys[11])
            return;
        // 封面背景图
        if (coverBack == null)
            coverBack = ImageLoader.loadImage("/cover_back.png");
        if (coverZ1 == null)
            coverZ1 = ImageLoader.loadImage("/z1.png");
        if (coverZ2 == null)
            coverZ2 = ImageLoader.loadImage("/z2.png");
        if (coverJian == null)
            coverJian = ImageLoader.loadImage("/cover_jian.png");
        if (coverShandian == null)
            coverShandian = ImageLoader.loadImage("/cover_shandian.png");
        if (coverZi == null)
            coverZi = ImageLoader.loadImage("/zi.png");
    }

    public Image menuBack;

    public Image menuWords;

    public Image menuChoose;

    public Image menuJian;

    public Image menuShandian;

    public Image menuZ2;

    public MidiPlayer midiPlayer;

    private void loadMenuAssets() {
        // Loads the same files as the cover into separate fields, plus two menu-only images.
        if (guardValue12 != GuardTable.keys[12])
            return;
        if (menuBack == null)
            menuBack = ImageLoader.loadImage("/cover_back.png");

        if (menuChoose == null)
            menuChoose = ImageLoader.loadImage("/menu_choose.png");

        if (menuJian == null)
            menuJian = ImageLoader.loadImage("/cover_jian.png");

        if (menuShandian == null)
            menuShandian = ImageLoader.loadImage("/cover_shandian.png");

        if (menuWords == null)
            menuWords = ImageLoader.loadImage("/menu_words.png");

        if (menuZ2 == null)
            menuZ2 = ImageLoader.loadImage("/z2.png");

        // A player that is still alive is kept, so returning to the menu does not restart its
        // music.
        if (midiPlayer == null)
            midiPlayer = MidiPlayer.create("/main.mid");
    }

    public final void releaseMenuAssets() {
        // Expects midiPlayer to be non-null, since it is stopped and closed without a check.
        if (guardValue13 != GuardTable.keys[13])
            return;
        menuBack = null;
        menuChoose = null;
        menuJian = null;
        menuShandian = null;
        menuWords = null;
        menuZ2 = null;
        midiPlayer.stop();
        midiPlayer.close();
        midiPlayer = null;
    }

    public final void releaseCoverAssets() {
        if (guardValue13 != GuardTable.keys[13])
            return;
        coverBack = null;
        coverZ1 = null;
        coverZ2 = null;
        coverJian = null;
        coverShandian = null;
        coverZi = null;
    }

    public int dialogLayer;

    public String[] helpText;

    public String[] aboutText;

    public String[] stageTexts;

    public Image orbImage;

    private void loadHelpText() {
        // Loaded once; it stays until releaseHelpText nulls it.
        if (guardValue9 != GuardTable.keys[9])
            return;
        if (helpText == null)
            helpText = ImageLoader.loadLines("/help.txt");
    }

    private void loadAboutText() {
        // Loaded once; it stays until releaseAboutText nulls it.
        if (guardValue12 != GuardTable.keys[12])
            return;
        if (aboutText == null)
            aboutText = ImageLoader.loadLines("/about.txt");
    }

    private void loadHudAssets() {
        // Entered through state 20; loads the character image shared with other screens and the
        // image held in orbImage.
        if (guardValue9 != GuardTable.keys[9])
            return;
        if (femaleImage == null)
            femaleImage = ImageLoader.loadImage("/nv.png");
        if (orbImage == null)
            orbImage = ImageLoader.loadImage("/11.png");
    }

    public final void releaseFemaleImage() {
        if (guardValue8 != GuardTable.keys[8])
            return;
        femaleImage = null;
    }

    public final void releaseHelpText() {
        if (guardValue9 != GuardTable.keys[9])
            return;
        helpText = null;
    }

    public final void releaseAboutText() {
        if (guardValue11 != GuardTable.keys[11])
            return;
        aboutText = null;
    }

    private void loadStageText() {
        // Because the text loads only when null, changing targetStage has no effect until
        // releaseStageText clears the old lines.
        if (guardValue9 != GuardTable.keys[9])
            return;
        if (stageTexts == null)
            stageTexts = ImageLoader.loadLines(new StringBuffer("/stage").append(targetStage).append(".txt").toString());
    }

    public final void releaseStageText() {
        if (guardValue13 != GuardTable.keys[13])
            return;
        stageTexts = null;
    }

    public Image maleImage;

    public Image femaleImage;

    public Image speakerImage;

    public int bounceTickX;

    private void loadEquipImages() {
        // Entered through state 9: loads all seven item images plus the character, status frame
        // and selection cursor images.
        if (guardValue8 != GuardTable.keys[8])
            return;
        if (swordImage == null) {
            swordImage = ImageLoader.loadImage("/dao.png");
        }
        if (bladeImage == null) {
            bladeImage = ImageLoader.loadImage("/jian.png");
        }
        if (ringImage == null) {
            ringImage = ImageLoader.loadImage("/jiezhi.png");
        }
        if (necklaceImage == null) {
            necklaceImage = ImageLoader.loadImage("/xianglian.png");
        }
        if (armorImage == null) {
            armorImage = ImageLoader.loadImage("/kuijia.png");
        }
        if (helmetImage == null) {
            helmetImage = ImageLoader.loadImage("/toukui.png");
        }
        if (bootsImage == null) {
            bootsImage = ImageLoader.loadImage("/xiezi.png");
        }
        if (femaleImage == null) {
            femaleImage = ImageLoader.loadImage("/nv.png");
        }
        if (statusCImage == null) {
            statusCImage = ImageLoader.loadImage("/zhuangtai_c.png");
        }
        if (propChooseImage == null) {
            propChooseImage = ImageLoader.loadImage("/prop_choose.png");
        }
    }

    public final void refreshEquipImages() {
        // Drops the screen images and every item image, then reloads only the item images whose
        // type appears in equipment; for types {1, 5} only swordImage and ringImage end up
        // non-null.
        if (guardValue10 != GuardTable.keys[10])
            return;
        femaleImage = null;
        statusCImage = null;
        propChooseImage = null;
        releaseEquipImages();
        // equipment and each of its elements must be non-null here; types outside 1 to 7 load
        // nothing.
        for (int i = 0; i < equipment.length; i++) {
            switch (equipment[i].type) {
                case 1:
                    if (swordImage == null)
                        swordImage = ImageLoader.loadImage("/dao.png");
                    break;
                case 2:
                    if (bladeImage == null)
                        bladeImage = ImageLoader.loadImage("/jian.png");
                    break;
                case 3:
                    if (armorImage == null)
                        armorImage = ImageLoader.loadImage("/kuijia.png");
                    break;
                case 4:
                    if (bootsImage == null)
                        bootsImage = ImageLoader.loadImage("/xiezi.png");
                    break;
                case 5:
                    if (ringImage == null)
                        ringImage = ImageLoader.loadImage("/jiezhi.png");
                    break;
                case 6:
                    if (necklaceImage == null)
                        necklaceImage = ImageLoader.loadImage("/xianglian.png");
                    break;
                case 7:
                    if (helmetImage == null)
                        helmetImage = ImageLoader.loadImage("/toukui.png");
                    break;
                default:
                    break;
            }
        }
    }

    private void releaseEquipImages() {
        // Nulls the seven item image fields; the refresh methods call it before reloading the
        // images in use.
        if (guardValue9 != GuardTable.keys[9])
            return;
        swordImage = null;
        bladeImage = null;
        ringImage = null;
        necklaceImage = null;
        armorImage = null;
        helmetImage = null;
        bootsImage = null;
    }

    private void loadCharacterAssets() {
        // Entered through state 8; loads both character images for dialogue scenes.
        if (guardValue11 != GuardTable.keys[11])
            return;
        if (maleImage == null) {
            maleImage = ImageLoader.loadImage("/nan.png");
        }
        if (femaleImage == null) {
            femaleImage = ImageLoader.loadImage("/nv.png");
        }
    }

    /**
     * Static, so it is shared by all instances; it chooses the shop script, e.g. 3 opens
     * "/shop3.txt".
     */
    public static int stage;

    private void loadShopAssets() {
        if (guardValue10 != GuardTable.keys[10])
            return;
        // Opens the shop script as 2 rows of 11 columns before loading the character image shown
        // beside it.
        openScript(2, 11, new StringBuffer("/shop").append(stage).append(".txt").toString());
        if (femaleImage == null) {
            femaleImage = ImageLoader.loadImage("/nv.png");
        }
    }

    public int speakerX = 1;

    public int targetEntry = 1;

    public int speakerY = 1;

    public Image helmetImage;

    public Image armorImage;

    public Image necklaceImage;

    public Image bootsImage;

    public Image ringImage;

    public Image hpPotionImage;

    public Image mpPotionImage;

    /**
     * Six two-int rows; resetGameData replaces the whole array rather than editing rows.
     */
    public int[][] worn = { { 1, 1 }, { 3, 1 }, new int[2], new int[2], { 6, 1 }, new int[2] };

    /**
     * Read by both refresh methods but never assigned in this class.
     */
    public EquipItem[] equipment;

    public int orbFrame;

    private void loadStatusAssets() {
        // Entered through state 5: loads the status screen, all item images, digits and the yes/no
        // images, each only when missing.
        if (guardValue11 != GuardTable.keys[11])
            return;
        if (statusImage == null)
            statusImage = ImageLoader.loadImage("/zhuangtai.png");
        if (swordImage == null)
            swordImage = ImageLoader.loadImage("/dao.png");
        if (bladeImage == null)
            bladeImage = ImageLoader.loadImage("/jian.png");
        if (statusCImage == null)
            statusCImage = ImageLoader.loadImage("/zhuangtai_c.png");
        if (statusWordsImage == null)
            statusWordsImage = ImageLoader.loadImage("/z_words.png");
        if (propChooseImage == null)
            propChooseImage = ImageLoader.loadImage("/prop_choose.png");
        if (ringImage == null)
            ringImage = ImageLoader.loadImage("/jiezhi.png");
        if (necklaceImage == null)
            necklaceImage = ImageLoader.loadImage("/xianglian.png");
        if (armorImage == null)
            armorImage = ImageLoader.loadImage("/kuijia.png");
        if (helmetImage == null)
            helmetImage = ImageLoader.loadImage("/toukui.png");
        if (bootsImage == null)
            bootsImage = ImageLoader.loadImage("/xiezi.png");
        if (numberImage == null)
            numberImage = ImageLoader.loadImage("/num.png");
        if (yesImage == null)
            yesImage = ImageLoader.loadImage("/yes.png");
        if (noImage == null)
            noImage = ImageLoader.loadImage("/no.png");
    }

    public final void refreshStatusImages() {
        // Like refreshEquipImages, but it drops the status screen images and keeps statusCImage
        // and numberImage, then reloads only the item images whose type is in equipment.
        if (guardValue9 != GuardTable.keys[9])
            return;
        statusImage = null;
        propChooseImage = null;
        statusWordsImage = null;
        propChooseImage = null;
        releaseEquipImages();
        yesImage = null;
        noImage = null;
        for (int i = 0; i < equipment.length; i++) {
            switch (equipment[i].type) {
                case 1:
                    if (swordImage == null)
                        swordImage = ImageLoader.loadImage("/dao.png");
                    break;
                case 2:
                    if (bladeImage == null)
                        bladeImage = ImageLoader.loadImage("/jian.png");
                    break;
                case 3:
                    if (armorImage == null)
                        armorImage = ImageLoader.loadImage("/kuijia.png");
                    break;
                case 4:
                    if (bootsImage == null)
                        bootsImage = ImageLoader.loadImage("/xiezi.png");
                    break;
                case 5:
                    if (ringImage == null)
                        ringImage = ImageLoader.loadImage("/jiezhi.png");
                    break;
                case 6:
                    if (necklaceImage == null)
                        necklaceImage = ImageLoader.loadImage("/xianglian.png");
                    break;
                case 7:
                    if (helmetImage == null)
                        helmetImage = ImageLoader.loadImage("/toukui.png");
                    break;
                default:
                    break;
            }
        }
    }

    public Image statusImage;

    public Image swordImage;

    public Image bladeImage;

    public Image statusCImage;

    public Image statusWordsImage;

    public Image propChooseImage;

    public Image numberImage;

    public Image yesImage;

    public Image noImage;

    /**
     * Six x,y pairs in two rows of three: x at 148, 173 and 198 (25 px apart), y at 219 and 260.
     */
    public int[][] statusSlotPositions = { { 148, 219 }, { 173, 219 }, { 198, 219 }, { 148, 260 },
            { 173, 260 }, { 198, 260 } };

    /**
     * Pixel offset subtracted from every line's y in drawScrollText; it never goes below 0.
     */
    public int scrollY = 0;

    // 在限定区域内绘制可上下滚动的文本
    public final void drawScrollText(Graphics g, String src[], int x, int y) {
        // Draws src inside a fixed box and, in the same call, moves scrollY from held keys, so the
        // change shows on the next frame; with 20 lines of 16 px at y = 40 the down bound is 65,
        // so scrollY stops at 72.
        if (guardValue12 != GuardTable.keys[12])
            return;
        // The clip runs from (x, y) to a right edge of 220 and a bottom of 300, e.g. x = 20, y =
        // 40 gives 200 by 260; the clip is left set after return.
        g.setClip(x, y, 220 - x, 300 - y);
        g.setColor(0xFFE324);
        for (int i = 0; i < src.length; i++) {
            // Line i is drawn at y + 5 + i * lineSpacing - scrollY, so scrolling shifts all lines
            // together and the clip hides those outside the box.
            g.drawString(src[i], x + 5, y + (5 + i * FrameCounter.lineSpacing - scrollY), Graphics.LEFT | Graphics.TOP);
        }
        // Up uses bit 11; isKeyHeld stays true while the key is held, so scrolling continues at 8
        // px per frame.
        if (isKeyHeld((byte) 11) && scrollY >= 0) {
            scrollY -= 8;
            // Clamps overshoot, e.g. 4 - 8 = -4 becomes 0.
            if (scrollY <= 0)
                scrollY = 0;
        }
        // Down (bit 13) is allowed while scrollY is at most lines*lineSpacing - 295 + y. Each step
        // adds 8, so the last step can pass that bound by up to 8 px.
        if (isKeyHeld((byte) 13) && scrollY <= (src.length * FrameCounter.lineSpacing - 320 + 25 + y))
            scrollY += 8;
    }

    /**
     * Static and shared with stage; resetGameData sets it to 1.
     */
    public static int area;

    // 字
    public Font font;

    public GameCanvas() {
        // Both key masks start empty; the font size depends on ImageLoader.largeFont.
        keyState = 0;
        keyTrigger = 0;
        if (ImageLoader.largeFont)
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        else
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Script stream set by openScript and closed by closeScript.
     */
    public DataInputStream reader = null;

    /**
     * How many chars of buffer drawTypewriter currently shows.
     */
    public byte charCount = 0;

    /**
     * Two-digit number read at the start of a line that follows a CR or '@', e.g. "07" gives 7.
     */
    public byte speaker = 0;

    /**
     * Count of chars in buffer for the current line, not counting the terminator.
     */
    public byte lineLength = 0;

    /**
     * Records what ended the previous line: 1 for CR, 2 for '@', 3 for '~', 0 when the buffer
     * filled; 1 and 2 mean the next line starts with speaker digits.
     */
    public byte commandType = 0;

    /**
     * Frames counted since the last char was revealed.
     */
    public byte charDelay = 0;

    /**
     * Chars per row in drawTypewriter; charWidth and lineHeight give the horizontal and vertical
     * spacing in pixels.
     */
    public byte columns = 0;

    public byte charWidth = 20;

    public byte lineHeight = 22;

    public char buffer[] = null;

    /**
     * Char read past the end of the previous line; it becomes the first char of the next line when
     * commandType is 0 or 3.
     */
    public char currentChar;

    public InputStream resourceStream = null;

    // 读取下一行脚本文本；行首带有两位数字编号时返回 true
    public final boolean readNextLine() {
        // Reads one script line into buffer and sets lineLength, commandType and currentChar for
        // the following call; DataInputStream.readChar reads two bytes per char.
        if (guardValue11 != GuardTable.keys[11])
            return false;
        boolean hasSpeaker = false;
        try {
            int i = 0;
            if (commandType == 1 || commandType == 2) {
                // Example: chars '1' and '2' give (1) * 10 + 2 = 12.
                speaker = (byte) ((reader.readChar() - '0') * 10 + reader.readChar() - '0');
                hasSpeaker = true;
                buffer[i] = reader.readChar();
            } else {
                buffer[i] = currentChar;
            }
            boolean flag = false;
            // Fills from index 1 and stops at the first '@', CR or '~'; that char sits at
            // buffer[lineLength] but is not counted. For "AB" then CR with a 22-char buffer,
            // lineLength ends at 2.
            for (lineLength = 1; lineLength < buffer.length; lineLength++) {
                buffer[lineLength] = reader.readChar();
                switch (buffer[lineLength]) {
                    case '@': // 64
                    case '\r': // 13
                    case '~': // 126
                        flag = true;
                        break;
                }
                if (flag)
                    break;
            }

            // When no terminator fit in the buffer, one more char is read as lookahead.
            if (flag)
                currentChar = buffer[lineLength];
            else
                currentChar = reader.readChar();
            switch (currentChar) {
                case '\r': // 13
                    // After CR one further char is skipped, after '@' two are skipped, after '~'
                    // none; any other lookahead char is kept as the next line's first char.
                    reader.readChar();
                    commandType = 1;
                    break;
                case '@': // 64
                    commandType = 2;
                    reader.readChar();
                    reader.readChar();
                    break;
                case '~': // 126
                    commandType = 3;
                    break;
                default:
                    commandType = 0;
                    break;
            }
            // Starts the reveal with the first char already visible.
            charCount = 1;
            charDelay = 0;
            return hasSpeaker;
        } catch (Exception _ex) {
        }
        // Any exception, such as readChar reaching end of stream, skips the resets and returns
        // whether speaker digits were read.
        return hasSpeaker;
    }

    /**
     * Draws the revealed part of the current line and returns true only when a confirm key is
     * pressed after the whole line is shown.
     */
    public final boolean drawTypewriter(Graphics g, int x, int y, int speed) {
        if (guardValue9 != GuardTable.keys[9])
            return false;
        g.setColor(0xFFFFFF);

        // Chars wrap on a grid: with 11 columns, index 13 draws at x + 40, y + 22; anchor 20 is
        // Graphics.TOP | Graphics.LEFT.
        for (int i = 0; i < charCount; i++)
            g.drawChar(buffer[i], x + i % columns * charWidth, y + i / columns * lineHeight, 20);

        // One more char is revealed every speed calls; speed 1 reveals one per frame.
        if (charCount < lineLength)
            if (++charDelay >= speed) {
                charCount++;
                charDelay = 0;
            }
        // The first confirm press completes the line at once and the next press ends it, since
        // consumeAnyKey clears the key bit each time.
        if (consumeAnyKey(confirmKeys))
            if (charCount < lineLength)
                charCount = lineLength;
            else
                return true;
        return false;
    }

    public final void openScript(int width, int column, String name) {
        // Setting currentChar to CR and commandType to 1 makes the first readNextLine read speaker
        // digits.
        if (guardValue9 != GuardTable.keys[9])
            return;
        reader = null;
        reader = openResource(name);
        charCount = 0;
        currentChar = '\r';
        commandType = 1;
        columns = (byte) column;
        // The buffer holds width*column chars, which caps a single script line. Shop scripts use
        // 2*11 = 22.
        buffer = new char[width * column];
    }

    public final void closeScript() {
        // Also drops the speaker and both character images; it needs an open reader, since only
        // IOException from close() is caught.
        if (guardValue9 != GuardTable.keys[9])
            return;
        speakerImage = null;
        femaleImage = null;
        maleImage = null;

        try {
            reader.close();
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        reader = null;
        buffer = null;
    }

    public final DataInputStream openResource(String name) {
        // Reads through a class's getResourceAsStream, so names are absolute resource paths such
        // as "/help.txt".
        if (guardValue8 != GuardTable.keys[8])
            return null;
        resourceStream = null;
        resourceStream = new Object().getClass().getResourceAsStream(name);
        DataInputStream dis = new DataInputStream(resourceStream);
        try {
            // The first 16-bit char of every resource is read and discarded, so script text starts
            // at the second char; an IOException here is ignored.
            dis.readChar();
        } catch (IOException ex) {
        }
        return dis;
    }

    /**
     * One bit per held key, set in keyPressed and cleared in keyReleased.
     */
    public int keyState = 0;

    /**
     * Overwritten with all of keyState on every press and release, so any key event re-arms the
     * bit of every key still held.
     */
    public int keyTrigger = 0;

    /**
     * Bits set by KEY_NUM5, key code -6 and key code -5.
     */
    public final byte confirmKeys[] = {
            5, 17, 14
    };

    /**
     * Bit set by key code -7.
     */
    public final byte cancelKeys[] = {
            18
    };

    // 按键码映射为 keyState 中的位
    public void keyPressed(int keyCode) {
        // Maps key codes to bits 0 to 18: digits use bits 0 to 9, negative codes bits 10 to 14, 17
        // and 18, star and pound bits 15 and 16.
        if (guardValue13 != GuardTable.keys[13])
            return;
        switch (keyCode) {
            case -7:
                keyState |= 1 << 18;
                break;
            case -6:
                keyState |= 1 << 17;
                break;
            case -5:
                keyState |= 1 << 14;
                break;
            case -4:
                keyState |= 1 << 12;
                break;
            case -3:
                keyState |= 1 << 10;
                break;
            case -2:
                keyState |= 1 << 13;
                break;
            case -1:
                keyState |= 1 << 11;
                break;
            case Canvas.KEY_POUND:
                keyState |= 1 << 16;
                break;
            case Canvas.KEY_STAR:
                keyState |= 1 << 15;
                break;
            case Canvas.KEY_NUM0:
                keyState |= 1 << 0;
                break;
            case Canvas.KEY_NUM1:
                keyState |= 1 << 1;
                break;
            case Canvas.KEY_NUM2:
                keyState |= 1 << 2;
                break;
            case Canvas.KEY_NUM3:
                keyState |= 1 << 3;
                break;
            case Canvas.KEY_NUM4:
                keyState |= 1 << 4;
                break;
            case Canvas.KEY_NUM5:
                keyState |= 1 << 5;
                break;
            case Canvas.KEY_NUM6:
                keyState |= 1 << 6;
                break;
            case Canvas.KEY_NUM7:
                keyState |= 1 << 7;
                break;
            case Canvas.KEY_NUM8:
                keyState |= 1 << 8;
                break;
            case Canvas.KEY_NUM9:
                keyState |= 1 << 9;
                break;
            // Key code 99 sets the same bit as KEY_NUM3.
            case 99:
                keyState |= 1 << 3;
                break;
            default:
                break;
        }
        keyTrigger = keyState;
    }

    public void keyReleased(int keyCode) {
        // Clears the same bits keyPressed sets, with 99 clearing bit 3 like KEY_NUM3.
        if (guardValue13 != GuardTable.keys[13])
            return;
        switch (keyCode) {
            case -7:
                keyState &= ~(1 << 18);
                break;
            case -6:
                keyState &= ~(1 << 17);
                break;
            case -5:
                keyState &= ~(1 << 14);
                break;
            case -4:
                keyState &= ~(1 << 12);
                break;
            case -3:
                keyState &= ~(1 << 10);
                break;
            case -2:
                keyState &= ~(1 << 13);
                break;
            case -1:
                keyState &= ~(1 << 11);
                break;
            case Canvas.KEY_POUND:
                keyState &= ~(1 << 16);
                break;
            case Canvas.KEY_STAR:
                keyState &= ~(1 << 15);
                break;
            case Canvas.KEY_NUM0:
                keyState &= ~(1 << 0);
                break;
            case Canvas.KEY_NUM1:
                keyState &= ~(1 << 1);
                break;
            case Canvas.KEY_NUM2:
                keyState &= ~(1 << 2);
                break;
            case Canvas.KEY_NUM3:
            case 99:
                keyState &= ~(1 << 3);
                break;
            case Canvas.KEY_NUM4:
                keyState &= ~(1 << 4);
                break;
            case Canvas.KEY_NUM5:
                keyState &= ~(1 << 5);
                break;
            case Canvas.KEY_NUM6:
                keyState &= ~(1 << 6);
                break;
            case Canvas.KEY_NUM7:
                keyState &= ~(1 << 7);
                break;
            case Canvas.KEY_NUM8:
                keyState &= ~(1 << 8);
                break;
            case Canvas.KEY_NUM9:
                keyState &= ~(1 << 9);
                break;
            default:
                break;
        }
        keyTrigger = keyState;
    }

    public final boolean isKeyHeld(byte key) {
        // True while the key's state bit is set or its trigger is pending; it clears only the
        // trigger, so a held key keeps reporting true every frame.
        if (guardValue8 != GuardTable.keys[8])
            return false;
        if (((keyTrigger >>> key) & 1) == 1) {
            keyTrigger &= ~(1 << key);
            return true;
        } else if (((keyState >>> key) & 1) == 1)
            return true;
        else
            return false;
    }

    public final boolean consumeKey(byte key) {
        // True only for a pending trigger; clearing the state bit too means a held key is not seen
        // again until it is pressed anew.
        if (guardValue8 != GuardTable.keys[8])
            return false;
        if (((keyTrigger >>> key) & 1) == 1) {
            keyTrigger &= ~(1 << key);
            keyState &= ~(1 << key);
            return true;
        }
        return false;
    }

    public final boolean consumeAnyKey(byte[] keys) {
        // Checks keys in array order and consumes only the first match, so one call never clears
        // two keys.
        if (guardValue13 != GuardTable.keys[13])
            return false;
        // No pending trigger at all means no key in the list can match.
        if (keyTrigger == 0)
            return false;
        for (int i = 0; i < keys.length; i++) {
            if (((keyTrigger >>> keys[i]) & 1) == 1) {
                keyTrigger &= ~(1 << keys[i]);
                keyState &= ~(1 << keys[i]);
                return true;
            }
        }
        return false;
    }

    public final void clearKeys() {
        // Drops every held and pending key, e.g. at a screen change.
        if (guardValue10 != GuardTable.keys[10])
            return;
        keyTrigger = 0;
        keyState = 0;
    }

    public void hideNotify() {
        // 隐藏窗口时暂停
        if (guardValue13 != GuardTable.keys[13])
            return;
        // Only state 3 pauses: music is stopped but the player is kept, and state 17 loads nothing
        // new.
        if (state == 3) {
            if (midiPlayer != null)
                midiPlayer.stop();
            setState((byte) 17);
        }
    }

    // 校验值，与 GuardTable.keys 中同序号的项比较
    public static int guardValue8 = 53909;
    /**
     * Each is compared with the same index in GuardTable.keys by the methods that use it.
     */
    public static int guardValue9 = 51395;
    public static int guardValue10 = 32788;
    public static int guardValue11 = 38951;
    public static int guardValue12 = 43729;
    public static int guardValue13 = 6607;
}
