import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

/**
 * Plays the game as the device does: the MIDlet runs on MicroEmulator's headless device in this
 * JVM (one per test class), its tick thread stopped, and frames and keys are the calls the
 * MIDlet's loop and the device make.
 */
public class Play {
  static void start() throws Exception {
    // Only the first call boots the device, so every later test in this JVM reuses the same MIDlet
    // and its state.
    if (Main.instance != null) return;
    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "Main"});
    // With the tick thread paused, frames advance only through frames(), so each key press is
    // followed by exactly the frames a test asks for.
    Main.instance.pauseApp();
    Thread.sleep(300); // lets the tick thread and a tick it queued finish
  }

  static void frames(int count) {
    for (int i = 0; i < count; i++) Main.canvas.run();
  }

  /** A game action (Canvas.UP .. Canvas.GAME_D) pressed, then one frame. */
  static void key(int gameAction) {
    Main.canvas.keyPressed(Main.canvas.getKeyCode(gameAction));
    frames(1);
  }

  static void softKey() {
    Main.canvas.keyPressed(-6);
    frames(1);
  }

  /** U, D, L, R arrows and F fire, one key and frame each. */
  static void keys(String keys) {
    for (char c : keys.toCharArray()) {
      key(c == 'U' ? Canvas.UP : c == 'D' ? Canvas.DOWN : c == 'L' ? Canvas.LEFT : c == 'R' ? Canvas.RIGHT : Canvas.FIRE);
    }
  }

  static Screen screen() {
    return ScreenManager.instance.getScreen();
  }

  static String dialog() {
    return ((TextDialog) screen()).text;
  }

  /** Fires until the dialog on screen leaves its page (a page may scroll first). */
  static void nextPage() {
    TextDialog dialog = (TextDialog) screen();
    ListNode page = dialog.page;
    // Stops once the dialog is replaced or its page changes, and after 10 presses at most, so a
    // dialog that never turns its page cannot hang the test.
    for (int i = 0; i < 10 && screen() == dialog && dialog.page == page; i++) key(Canvas.FIRE);
  }

  static Object field(Object owner, String name) {
    try {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** The rows of the menu on screen. */
  static List<String> menu() {
    TextMenu menu = (TextMenu) screen();
    List<String> rows = new ArrayList<>();
    String[] labels = (String[]) field(menu, "labels");
    // Only the first count labels are rows; the array may hold more.
    for (int i = 0; i < (Integer) field(menu, "count"); i++) rows.add(labels[i]);
    return rows;
  }

  /** Moves the selection to the first row starting with the text, then fires. */
  static void choose(String text) {
    select(text);
    key(Canvas.FIRE);
  }

  static void select(String text) {
    List<String> rows = menu();
    int row = 0;
    while (row < rows.size() && !rows.get(row).startsWith(text)) row++;
    assertTrue(text + " in " + rows, row < rows.size());
    // Moves one row per key, giving up after 30 presses.
    for (int i = 0; i < 30 && (Integer) field(screen(), "selected") != row; i++) {
      key((Integer) field(screen(), "selected") < row ? Canvas.DOWN : Canvas.UP);
    }
  }

  static void mainMenu() {
    if ((Boolean) field(Main.instance, "titleShown")) key(Canvas.FIRE);
    else Main.instance.showMenu();
  }

  static void newGame() throws Exception {
    start();
    mainMenu();
    choose("Новая игра");
  }

  static TileMap world() {
    return ScreenManager.instance.world;
  }

  static MapObject hero() {
    return world().cursorUnit;
  }

  static Inventory party() {
    return GameSave.instance.inventory;
  }

  /** The object id standing at a cell of the map, or -1. */
  static int objectAt(int column, int row) {
    for (MapObject unit : world().units) {
      // Empty slots are skipped, and the first unit on the cell decides the result.
      if (unit != null && unit.column == column && unit.row == row) return unit.occupant.typeId;
    }
    return -1;
  }

  static void assertAt(int mapId, int column, int row) {
    assertEquals("map", mapId, world().mapId);
    assertEquals("column", column, hero().column);
    assertEquals("row", row, hero().row);
  }
}
