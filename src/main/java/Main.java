/*
 * Starts the game on the device and drives it. The constructor builds the canvas, the save helper
 * and a screen session. startApp shows the canvas, with a title image on a fresh start, and starts
 * a thread that asks the display every 100 ms to run the canvas tick. That tick either counts down
 * the title or updates the session. Key presses go to the session or open the menu, and
 * handleCommand carries out menu choices: resume, new game, save or load a slot. Loading, a new
 * game and a restart each clear the old session before building a new one.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements Runnable
{
  public static Main instance;
  private Display display = null;
  public static MainCanvas canvas = null;
  private GameSave gameSave = null;
  private ScreenManager session = null;
  /**
   * Set by restartGame and cleared by continueGame, by a new game and by a load.
   */
  public boolean restartPending = false;
  /**
   * When true, startApp skips the title on resume. It is set after a new game or a load and
   * cleared by continueGame(false).
   */
  public boolean suspended = false;
  /**
   * While true, render draws the title, key presses only leave the title, and ticks count toward
   * its timeout.
   */
  private boolean titleShown = false;
  private int tickCount = 0;
  public Font font;
  private Thread thread = null;

  public Main() {
    this.display = Display.getDisplay(this);
    canvas = new MainCanvas();
    this.gameSave = new GameSave();
    instance = this;
    this.session = new ScreenManager(canvas);
    this.font = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  }

  public void startApp() throws MIDletStateChangeException
  {
    this.display.setCurrent(canvas);
    // The title and its tick count are reset only when no game is suspended, but the thread is
    // restarted either way.
    if (!this.suspended) {
      this.titleShown = true;
      this.tickCount = 0;
      canvas.render();
      canvas.flushGraphics();
    }
    startThread();
  }

  public void pauseApp() {
    stopThread();
  }

  public void destroyApp(boolean unconditional) {
    stopThread();
  }

  public void handleCommand(byte index, byte param)
  {
    // The open screen is closed before any choice runs. Index 0 resumes, 1 starts a new game, 2
    // loads slot param and 3 saves to it; other values only close the screen.
    this.session.setScreen(null);
    if (index == 0) {
      this.session.tick();
      this.display.setCurrent(canvas);
      canvas.render();
      canvas.flushGraphics();
    } else if (index == 1) {
      this.display.setCurrent(canvas);
      GameSave.instance.reset();
      this.restartPending = false;
      startNewSession();
      this.suspended = true;
    } else if (index == 3) {
      saveRecord(param);
      this.session.tick();
      this.display.setCurrent(canvas);
    } else if (index == 2) {
      loadRecord(param);
      this.display.setCurrent(canvas);
      this.suspended = true;
    }
  }

  private void loadRecord(byte slotIndex)
  {
    try {
      // Opening with create set to false throws for a missing slot, before the current session is
      // cleared, so a failed open leaves the running game as it was.
      RecordStore record = RecordStore.openRecordStore(MainMenu.slotNames[slotIndex], false);
      this.restartPending = false;
      if (this.session != null) {
        this.session.clearInstance();
      }
      this.session = new ScreenManager(canvas);
      this.session.loadWorld(record);
      record.closeRecordStore();
      this.session.world.setRedrawState(true);
      canvas.render();
      canvas.flushGraphics();
    } catch (Exception error) {
    }
  }

  /**
   * Saving deletes the store first, so the slot holds only the records written by this save; slot
   * 0 is saved with the extra flag set. A save that fails is deleted too, so no partial slot is
   * left to load, and a dialog says so.
   */
  public void saveRecord(byte slotIndex)
  {
    // Stays false if deleting, opening or saving throws, which leads to the cleanup below.
    boolean saved = false;
    try {
      if (MainMenu.recordStoreExists(MainMenu.slotNames[slotIndex])) {
        RecordStore.deleteRecordStore(MainMenu.slotNames[slotIndex]);
      }
      RecordStore record = RecordStore.openRecordStore(MainMenu.slotNames[slotIndex], true);
      try {
        saved = this.session.saveWorld(record, slotIndex == 0);
      } finally {
        // The store is closed even when saveWorld throws.
        record.closeRecordStore();
      }
    } catch (Exception error) {
    }
    if (!saved) {
      try {
        RecordStore.deleteRecordStore(MainMenu.slotNames[slotIndex]);
      } catch (Exception error) {
      }
      ListNode message = new ListNode();
      message.text = "Не удалось сохранить игру.";
      new TextDialog(message, GameSave.instance);
    }
  }

  public void showMenu() {
    new MainMenu(true);
  }

  public void restartGame() {
    this.session.clearInstance();
    this.restartPending = true;
    this.session = new ScreenManager(canvas);
    // Differs from startNewSession in the flag passed to setWorld and in setting restartPending.
    this.session.setWorld(true);
    this.session.world.setRedrawState(true);
    canvas.render();
    canvas.flushGraphics();
  }

  public void startNewSession() {
    if (this.session != null) {
      this.session.clearInstance();
    }
    this.session = new ScreenManager(canvas);
    this.session.setWorld(false);
    this.session.world.setRedrawState(true);
    canvas.render();
    canvas.flushGraphics();
  }

  public void continueGame(boolean flag) {
    this.restartPending = false;
    // true starts a fresh session and plays the fanfare; false lifts the suspension and opens the
    // menu.
    if (flag) {
      startNewSession();
      GameSave.instance.playFanfare();
    } else {
      this.suspended = false;
      new MainMenu(false);
    }
  }

  private void startThread() {
    // The null check keeps a second startApp from starting a second thread.
    if (this.thread == null) {
      this.thread = new Thread(this);
      this.thread.start();
    }
  }

  public void run() {
    Thread thread = Thread.currentThread();
    // stopThread nulls the field, so the loop ends after at most one more sleep; a later startApp
    // then starts a new thread.
    while (this.thread == thread) {
      try {
        if (this.display.getCurrent() == canvas) {
          // callSerially runs canvas.run on the display's event thread, so session updates never
          // overlap key handling.
          this.display.callSerially(canvas);
        }
        Thread.sleep(100L);
      } catch (Exception error) {
      }
    }
  }

  private void stopThread() {
    this.thread = null;
  }

  class MainCanvas extends GameCanvas
    implements Runnable
  {
    private Graphics graphics;

    public MainCanvas()
    {
      // Passing false leaves key events delivered to keyPressed.
      super(false);

      setFullScreenMode(true);
      this.graphics = getGraphics();
    }

    /**
     * Any key on the title skips it; otherwise digit keys 1, 3, 7 and 9 become game actions A to D,
     * and the left soft key becomes FIRE while a screen is open.
     */
    public void keyPressed(int key) {
      if (titleShown) {
        titleShown = false;
        Main.this.showMenu();
      } else {
        // For key -6 the name stays empty. With a screen open, -6 becomes FIRE; with none open, it
        // opens the menu.
        String s = "";
        if (key != -6) {
          s = getKeyName(key);
        }
        if (key == KEY_NUM1) {
          key = getKeyCode(GAME_A);
          s = getKeyName(key);
        } else if (key == KEY_NUM3)
        {
          key = getKeyCode(GAME_B);
          s = getKeyName(key);
        } else if (key == KEY_NUM7)
        {
          key = getKeyCode(GAME_C);
          s = getKeyName(key);
        } else if (key == KEY_NUM9)
        {
          key = getKeyCode(GAME_D);
          s = getKeyName(key);
        }if ((ScreenManager.instance.getScreen() != null) && ((s.equals("SOFT1")) || (key == -6)))
        {
          key = getKeyCode(FIRE);
          s = getKeyName(key);
        }
        // With no screen open, a soft-key name or code -6 or -7 opens the menu instead of reaching
        // the session.
        if ((ScreenManager.instance.getScreen() == null) && ((s.indexOf("softkey") != -1) || (s.indexOf("SOFT") != -1) || (key == -6) || (key == -7)))
        {
          Main.this.showMenu();
        } else
          session.handleKey(key);
      }
    }

    public void render()
    {
      if (titleShown)
        drawTitle();
      else
        session.paint(this.graphics);
    }

    public void clear()
    {
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, getWidth(), getHeight());
    }

    public void drawTitle()
    {
      try
      {
        // The image is loaded again on each call; if loading fails, nothing is drawn.
        Image titleImage = Image.createImage("/crushed_imgs/title.png");
        this.graphics.setColor(-16777216);
        this.graphics.fillRect(0, 0, getWidth(), getHeight());
        this.graphics.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      } catch (Exception error) {
      }
    }

    public void run() {
      if (titleShown) {
        tickCount++;
        // Ticks come about every 100 ms, so the title gives way to the menu after about 5 seconds
        // unless a key is pressed first.
        if (tickCount == 50) {
          titleShown = false;
          Main.this.showMenu();
        }
      } else {
        session.update();
      }
    }
  }
}
