/*
 * Owns the current map and an optional open screen, and routes input, updates and drawing between
 * them. handleKey sends the game action to the open screen, or to the cursor unit when no screen
 * is open. update refreshes the world each tick but repaints it only when no screen is open, and
 * paint draws the world first with the screen on top. The constructor publishes the single
 * instance through the static field, and setWorld, loadWorld and saveWorld move the map to and
 * from GameSave.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class ScreenManager {
   private Canvas canvas;
   public TileMap world = null;
   private Screen currentScreen;
   public static ScreenManager instance = null;

   public void setScreen(Screen screen) {
      this.currentScreen = screen;
      if(this.world != null) {
         // Asks the world to redraw, then renders and flushes at once instead of waiting for the
         // next update.
         this.world.setRedrawState(true);
      }
      Main.canvas.render();
      Main.canvas.flushGraphics();
   }

   public Screen getScreen() {
      return this.currentScreen;
   }

   public void handleKey(int key) {
      // Exceptions are swallowed, so a key press with no world or cursor unit is simply dropped.
      try {
         int gameAction = this.canvas.getGameAction(key);
         if(this.currentScreen == null) {
            this.world.cursorUnit.setMoveCode((byte)gameAction);
         } else {
            this.currentScreen.onKey((byte)gameAction);
            this.currentScreen.render(this.canvas);
         }
      } catch (Exception e) {}
   }

   public void update() {
      if(this.world == null) {
         return;
      }
      this.world.refreshView();
      if(this.currentScreen == null) {
         this.world.repaint(this.canvas);
      }
   }

   public void paint(Graphics g) {
      if(this.world != null) {
         this.world.render(g);
      }
      if(this.currentScreen != null) {
         this.currentScreen.paint(g);
      }
   }

   public ScreenManager(Canvas canvas) {
      this.canvas = canvas;
      instance = this;
   }

   public void setWorld(boolean newGame) {
      if(newGame) {
         // The view size is the canvas size in 18-pixel tiles.
         this.world = new BattleMap(GameSave.instance.battleMapId, (byte)(this.canvas.getWidth() / 18), (byte)(this.canvas.getHeight() / 18), GameSave.instance.encounterId);
         this.world.loadMap();
      } else {
         world = GameSave.instance.resumeGame();
      }

      this.currentScreen = null;
   }

   public boolean saveWorld(RecordStore store, boolean flag) {
      GameSave.instance.storeState((LevelMap)this.world, flag);
      return GameSave.instance.save(store);
   }

   public void loadWorld(RecordStore store) {
      this.world = GameSave.instance.load(store);
      this.currentScreen = null;
   }

   public void clearInstance() {
      instance = null;
      TileImages.instance = null;
   }

   public void tick() {
      this.world.onTick();
   }
}
