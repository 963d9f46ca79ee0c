import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Game stage that loads one map per shopId/saveSlot, draws its tile layers and scrolling
 * backdrops, and drops its resources through the release methods. Every method returns at once,
 * doing nothing, when its guard value differs from GuardTable.keys.
 */
public final class BattleStage extends GameCanvas {

   public Image splashImage;
   public int offsetX;
   public int offsetY;
   public int phase = 0;
   public Bullet[] bullets;
   public TileMap camera;
   public Image[][] tileImages = null;
   public Image jewelImage;
   public Image coinImage;
   public Image horizonImage;
   public Actor hero;
   public Effect effectActor;
   public Animation heroAnim;
   public Animation attackData;
   public Animation attackAnim;
   public Image roofImage;
   public Image wallImage;
   public MoveEffect menuScreen;
   public Actor input;
   public Animation bossAnim;
   public Image floorImage;
   public AppearEffect chuxianEffect;
   public Image platformImage;
   public Animation platformAnim;
   public Platform platform;
   public Image crateImage;
   public Animation crateAnim;
   public Crate[] crates;
   public Image pickupImage;
   public Animation pickupAnim;
   public Pickup[] pickups;
   public Image dropImage;
   public Animation dropAnim;
   public Image sparkImage;
   public Animation sparkAnim;
   public Image archerImage;
   public Animation archerAnim;
   public Archer[] archers;
   public Image warriorImage;
   public Animation effectAnim;
   public Warrior[] warriors;
   public Image knightImage;
   public Animation knightAnim;
   public Knight[] knights;
   public Image bombImage;
   public Animation bombAnim;
   public Image gemImage;
   public Animation gemAnim;
   public Gem[] gems;
   public Explosion[] explosions;
   public Image iceSoldierImage;
   public IceSoldier[] iceSoldiers;
   public Animation iceSoldierAnim;
   public Image portraitImage;
   public Viewport viewport;
   public Image backgroundImage2;
   public int tickCount;
   public int frameIndex;
   public boolean paused;
   public int tilesPerRow;
   public int startY;
   public int startX;
   public Npc[] npcs;
   public Image npcImage;
   public Decoration[] decorations;
   public Image logoImage;
   public Image cursorImage;
   public Image panelImage;
   public static int cloudOffsetY;
   public static int bonusCount;
   public static int bonusTotal;
   public static int bonusLevel;
   public int mouseX;
   public int mouseY;
   public int dragX;
   public int dragY;
   public boolean touchDown;
   public boolean needRedraw;
   public int selectedIndex;
   public int cursor;

   // Integrity values; each method runs only while its value matches GuardTable.keys.
   public static int guardKey0 = 709;
   public static int guardKey1 = 22748;
   public static int guardKey2 = 65103;
   public static int guardKey3 = 49170;
   public static int guardKey4 = 54613;
   public static int guardKey5 = 13488;
   public static int guardKey6 = 56021;
   public static int guardKey7 = 36483;



   /**
    * Picks the start position for the shopId/saveSlot pair, then builds the map and viewport from
    * it. A pair with no case here keeps whatever startX/startY held before.
    */
   private void initMap() {
      if (guardKey3 != GuardTable.keys[3]) {
         return;
      }

      switch(shopId) {
      case 1:
         switch(saveSlot) {
         case 1:
            (this).startY = 1600;
            (this).startX = 208;
            break;
         }
         break;
      case 2:
         switch(saveSlot) {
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
         switch(saveSlot) {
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
         switch(saveSlot) {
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
         switch(saveSlot) {
         case 1:
            (this).startY = 1600;
            (this).startX = 208;
            break;
         }
         break;
      case 6:
         switch(saveSlot) {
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
      camera = new TileMap((this).startX, (this).startY);
      (this.camera).load("/map" + shopId + saveSlot + ".dat");
      // Viewport.create takes the Y coordinate first, then X.
      viewport = Viewport.create((this).startY, (this).startX);
   }

   /**
    * Cuts the stage's tile sheet into 16x16 images, indexed as [row][column]. tilesPerRow must
    * match the column split that drawMap uses.
    */
   private void loadTileImages() {
      if (guardKey4 != GuardTable.keys[4]) {
         return;
      }
      // Stays null for a shopId outside 1..6, and the getHeight call below would then throw.
      Image tileType = null;
      switch(shopId) {
      case 1:
         tileType = ImageLoader.load("/tile1.png");
         TileMap.groundTiles = new byte[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
         TileMap.wallTiles = new byte[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
         TileMap.floorTiles = new byte[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
         TileMap.roofTiles = new byte[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
         tilesPerRow = 6;
         break;
      case 2:
         tileType = ImageLoader.load("/tile2.png");
         TileMap.groundTiles = new byte[]{ 0, 1, 2 };
         TileMap.wallTiles = new byte[]{ 0, 1, 2 };
         TileMap.floorTiles = new byte[]{ 0, 1, 2 };
         TileMap.roofTiles = new byte[]{ 0, 1, 2 };
         tilesPerRow = 3;
         break;
      case 3:
         tileType = ImageLoader.load("/tile3.png");
         TileMap.groundTiles = new byte[]{ 0, 1, 2, 3, 4, 5 };
         TileMap.wallTiles = new byte[]{ 0, 1, 2, 3, 4, 5 };
         TileMap.floorTiles = new byte[]{ 0, 1, 2, 3, 4, 5 };
         TileMap.roofTiles = new byte[]{ 0, 1, 2, 3, 4, 5 };
         tilesPerRow = 6;
         break;
      case 4:
         tileType = ImageLoader.load("/tile4.png");
         TileMap.groundTiles = new byte[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8 };
         TileMap.wallTiles = new byte[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8 };
         TileMap.floorTiles = new byte[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8 };
         TileMap.roofTiles = new byte[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8 };
         tilesPerRow = 3;
         break;
      case 5:
         tileType = ImageLoader.load("/tile5.png");
         TileMap.groundTiles = new byte[]{ 0, 1, 2, 3 };
         TileMap.wallTiles = new byte[]{ 0, 1, 2, 3 };
         TileMap.floorTiles = new byte[]{ 0, 1, 2, 3 };
         TileMap.roofTiles = new byte[]{ 0, 1, 2, 3 };
         tilesPerRow = 2;
         break;
      case 6:
         tileType = ImageLoader.load("/tile6.png");
         TileMap.groundTiles = new byte[]{ 0, 1, 2, 3, 4 };
         TileMap.wallTiles = new byte[]{ 0, 1, 2, 3, 4 };
         TileMap.floorTiles = new byte[]{ 0, 1, 2, 3, 4 };
         TileMap.roofTiles = new byte[]{ 0, 1, 2, 3, 4 };
         tilesPerRow = 5;
         break;
      }
      // Leftover pixels beyond a multiple of 16 are dropped. A 96x32 sheet, for example, gives a
      // 2x6 grid.
      tileImages = new Image[tileType.getHeight() / 16][tileType.getWidth() / 16];
      for (int tw = 0; tw < tileType.getHeight() / 16; tw++) {
         for (int th = 0; th < tileType.getWidth() / 16; th++) {
            tileImages[tw][th] = Image.createImage(tileType, th * 16, tw * 16, 16, 16, Sprite.TRANS_NONE);
         }
      }
   }

   /**
    * Frees images first and stops music before the actors, entities and map references are
    * cleared.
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

   private void releaseActorData() {
      if (guardKey3 != GuardTable.keys[3]) {
         return;
      }
      heroAnim = null;
      bossAnim = null;
      releaseAnimations();
      releaseItemMenu();
   }

   private void releaseItemMenu() {
      if (guardKey3 != GuardTable.keys[3]) {
         return;
      }
      attackData = null;
      attackAnim = null;
      sparkAnim = null;
      knightAnim = null;
      platformAnim = null;
      crateAnim = null;
   }

   private void releaseAnimations() {
      if (guardKey4 != GuardTable.keys[4]) {
         return;
      }
      pickupAnim = null;
      dropAnim = null;
      bombAnim = null;
      gemAnim = null;
      iceSoldierAnim = null;
      effectAnim = null;
      archerAnim = null;
   }

   /**
    * Clears the entity arrays before the hero, camera and viewport.
    */
   private void releaseEntities() {
      if (guardKey5 != GuardTable.keys[5]) {
         return;
      }
      effectActor = null;
      input = null;
      releaseEnemyData();
      releaseMenuObjects();
   }

   private void releaseMenuObjects() {
      if (guardKey2 != GuardTable.keys[2]) {
         return;
      }
      hero = null;
      menuScreen = null;
      viewport = null;
      this.camera = null;
      viewport = null;
      chuxianEffect = null;
      platform = null;
   }

   private void releaseEnemyData() {
      if (guardKey1 != GuardTable.keys[1]) {
         return;
      }
      npcs = null;
      pickups = null;
      archers = null;
      crates = null;
      explosions = null;
      warriors = null;
      gems = null;
      knights = null;
      bullets = null;
      decorations = null;
      iceSoldiers = null;
      super.equipment = null;
   }

   /**
    * The player is stopped before it is closed, and the field is cleared even when it was already
    * null.
    */
   private void releaseMusic() {
      if (guardKey1 != GuardTable.keys[1]) {
         return;
      }
      if (super.midiPlayer != null) {
         (super.midiPlayer).stop();
         (super.midiPlayer).close();
      }
      super.midiPlayer = null;
   }

   private void releaseImages() {
      if (guardKey2 != GuardTable.keys[2]) {
         return;
      }
      releaseRoofAndWall();
      releaseEnemyImages();
      releasePortrait();
      releaseCoinImages();
      releaseBackgroundImages();
      releaseHudImages();
   }

   private void releaseRoofAndWall() {
      if (guardKey6 != GuardTable.keys[6]) {
         return;
      }
      roofImage = null;
      wallImage = null;
      floorImage = null;
   }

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
      super.spareImageA = null;
      super.spareImageB = null;
      super.backgroundImage = null;
      super.frameImage = null;
      backgroundImage2 = null;
   }

   private void releaseBackgroundImages() {
      if (guardKey4 != GuardTable.keys[4]) {
         return;
      }
      logoImage = null;
      cursorImage = null;
      panelImage = null;
      horizonImage = null;
      tileImages = null;
   }

   private void releaseCoinImages() {
      if (guardKey0 != GuardTable.keys[0]) {
         return;
      }
      coinImage = null;
      jewelImage = null;
      platformImage = null;
      sparkImage = null;
      knightImage = null;
   }

   private void releasePortrait() {
      if (guardKey4 != GuardTable.keys[4]) {
         return;
      }
      portraitImage = null;
   }

   private void releaseEnemyImages() {
      if (guardKey1 != GuardTable.keys[1]) {
         return;
      }
      npcImage = null;
      pickupImage = null;
      dropImage = null;
      archerImage = null;
      gemImage = null;
      iceSoldierImage = null;
      bombImage = null;
      warriorImage = null;
      crateImage = null;
   }

   /**
    * Paint order matters: black fill, then the far backdrop, then the cloud layer, then tiles on
    * top.
    */
   private void drawMap(Graphics g) {
      if (guardKey6 != GuardTable.keys[6]) {
         return;
      }
      (this.camera).scrollTo(Viewport.x, Viewport.y);
      g.setColor(0);
      // Clears a 240x320 area, the same 240 width the scroll layers wrap at.
      g.fillRect(0, 0, 12 * 20, 320);
      drawBackground(g);
      drawCloudLayer(g);
      for (int i = (this.camera).firstRow(); i < (this.camera).lastRow(Viewport.bottom()); i++) {
         for (int j = (this.camera).firstColumn(); j < (this.camera).lastColumn(Viewport.right()); j++) {
            // -1 marks an empty cell, so the backdrop shows through.
            if (TileMap.tiles[i][j] == -1) {
               continue;
            }
            // Tile value v maps to sheet row v / tilesPerRow and column v % tilesPerRow. With
            // tilesPerRow 6, tile 8 is row 1, column 2. Anchor 20 is TOP|LEFT.
            g.drawImage(tileImages[TileMap.tiles[i][j] / tilesPerRow][TileMap.tiles[i][j] % tilesPerRow], 
               (j + (this.camera).columnShift) * 16 + (this.camera).offsetX, 
               (i + (this.camera).rowShift) * 16 + (this.camera).offsetY(), 
               20);
         }
      }
   }

   /**
    * Stage 1 has no cloud layer.
    */
   private void drawCloudLayer(Graphics g) {
      if (guardKey7 != GuardTable.keys[7]) {
         return;
      }
      switch(shopId) {
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
         drawCursorScroll(g);
         break;
      }
   }

   /**
    * Two copies 240 apart fill the 240-wide screen at any offset. Java % keeps the sign of
    * bonusLevel, so the second copy goes right for negative values and left for positive ones. At
    * -250, copies land at -10 and 230. At 250, they land at 10 and -230.
    */
   private void drawCursorScroll(Graphics g) {
      if (guardKey6 != GuardTable.keys[6]) {
         return;
      }
      if (bonusLevel <= 0) {
         g.drawImage(cursorImage, (bonusLevel % 240), cloudOffsetY + 56, 20);
         g.drawImage(cursorImage, (bonusLevel % 240 + 240), cloudOffsetY + 56, 20);
      } else if (bonusLevel > 0) {
         g.drawImage(cursorImage, (bonusLevel % 240), cloudOffsetY + 56, 20);
         g.drawImage(cursorImage, (bonusLevel % 240 - 240), cloudOffsetY + 56, 20);
      }
   }

   /**
    * Stage 6 uses the bouncing logo, and the other stages use the scrolling one.
    */
   private void drawBackground(Graphics g) {
      if (guardKey1 != GuardTable.keys[1]) {
         return;
      }
      switch(shopId) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
         drawLogoScroll(g);
         break;
      case 6:
         drawLogoBounce(g);
         break;
      }
   }

   /**
    * Swings the logo between -10 and 0 on each axis. X moves one pixel every third call and Y
    * every fourth call, so the two axes drift out of step. Direction flips once a bound is
    * reached.
    */
   private void drawLogoBounce(Graphics g) {
      if (guardKey4 != GuardTable.keys[4]) {
         return;
      }
      if (touchDown) {
         dragX = (int)(1);
      } else {
         dragX = (int)(-1);
      }
      if (touchDown) {
         // The post-increment compares the old value, so the step fires when the counter was 2,
         // then resets it.
         if (selectedIndex++ > (1)) {
            mouseX += dragX;
            selectedIndex = (0);
         }
         if (mouseX >= (0)) {
            touchDown = !touchDown;
         }
      } else {
         if (selectedIndex++ > (1)) {
            mouseX += dragX;
            selectedIndex = (0);
         }
         if (mouseX <= -10) {
            touchDown = !touchDown;
         }
      }
      if (needRedraw) {
         dragY = (int)(1);
      } else {
         dragY = (int)(-1);
      }
      if (needRedraw) {
         // This fires when the counter was 3, one call later than the X step.
         if (cursor++ > ((1)+(1))) {
            mouseY += dragY;
            cursor = (0);
         }
         if (mouseY >= (0)) {
            needRedraw = !needRedraw;
         }
      } else {
         if (cursor++ > ((1)+(1))) {
            mouseY += dragY;
            cursor = (0);
         }
         if (mouseY <= -10) {
            needRedraw = !needRedraw;
         }
      }
      // 4 * 14 puts the logo's top edge at y = 56, the same line the scrolling logo uses.
      g.drawImage(logoImage, mouseX, mouseY + 4 * 14, 20);
   }

   /**
    * Same wrap-around as the cursor layer, driven by bonusTotal. Anchor 36 is BOTTOM|LEFT, so the
    * panel's bottom edge sits at y = 264.
    */
   private void drawPanelScroll(Graphics g) {
      if (guardKey4 != GuardTable.keys[4]) {
         return;
      }
      if (bonusTotal <= 0) {
         g.drawImage(panelImage, (bonusTotal % 240), 264, 36);
         g.drawImage(panelImage, (bonusTotal % 240 + 240), 264, 36);
      } else if (bonusTotal > 0) {
         g.drawImage(panelImage, (bonusTotal % 240), 264, 36);
         g.drawImage(panelImage, (bonusTotal % 240 - 240), 264, 36);
      }
   }

   /**
    * Stage 6 ignores this offset, since its logo bounces instead of scrolling.
    */
   public static void addBonusCount(int n) {
      if (guardKey7 != GuardTable.keys[7]) {
         return;
      }
      if (shopId != 6) {
         bonusCount += n;
      }
   }

   /**
    * No bound is applied. The draw code wraps the value with % 240, so only the value modulo 240
    * affects placement.
    */
   public static void addBonusTotal(int n) {
      if (guardKey6 != GuardTable.keys[6]) {
         return;
      }
      bonusTotal += n;
   }

   public static void addBonusLevel(int n) {
      if (guardKey2 != GuardTable.keys[2]) {
         return;
      }
      bonusLevel += n;
   }

   /**
    * Same two-copy wrap as drawCursorScroll, using bonusCount on the logo image at y = 56.
    */
   private void drawLogoScroll(Graphics g) {
      if (guardKey4 != GuardTable.keys[4]) {
         return;
      }
      if (bonusCount <= 0) {
         g.drawImage(logoImage, (bonusCount % 240), 4 * 14, 20);
         g.drawImage(logoImage, (bonusCount % 240 + 240), 4 * 14, 20);
      } else if (bonusCount > 0) {
         g.drawImage(logoImage, (bonusCount % 240), 4 * 14, 20);
         g.drawImage(logoImage, (bonusCount % 240 - 240), 4 * 14, 20);
      }
   }

}
