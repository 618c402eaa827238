import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.microemu.MIDletBridge;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 and 2: the title, then the main menu; help, authors and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
  /**
   * Name order runs job1 before job2, which ends the MIDlet through Выход.
   */
  @Test
  public void job1TitleStaysFiftyTicksThenMainMenu() throws Exception {
    Play.start();
    assertTrue((Boolean) Play.field(Main.instance, "titleShown"));
    // 49 frames keep the title; the 50th brings the main menu.
    Play.frames(49);
    assertTrue((Boolean) Play.field(Main.instance, "titleShown"));
    Play.frames(1);
    assertEquals(Arrays.asList("Продолжить игру", "Новая игра", "Помощь", "Авторы", "Выход"), Play.menu());

    // A cold start shows the title again, and any key skips it.
    Main.instance.startApp();
    // startApp, then pauseApp, stands for a cold start; the title shows again.
    Main.instance.pauseApp();
    assertTrue((Boolean) Play.field(Main.instance, "titleShown"));
    Main.canvas.keyPressed(Main.canvas.getKeyCode(Canvas.LEFT));
    assertEquals("Новая игра", Play.menu().get(1));
  }

  @Test
  public void job2HelpTopicsAuthorsAndExit() throws Exception {
    Play.start();
    Play.mainMenu();
    Play.choose("Помощь");
    assertEquals("Назад Главная часть игры Бой Общие", String.join(" ", Play.menu()));
    // The menu wraps a long label over two rows; it still opens its topic.
    String[][] topics = {{"Главная часть", "Движение"}, {"Бой", "Руководство"}, {"Общие", "Вам"}};
    for (String[] topic : topics) {
      Play.choose(topic[0]);
      assertTrue(Play.menu().toString(), Play.menu().get(0).startsWith(topic[1]));
      Play.key(Canvas.FIRE);
      assertEquals("Назад", Play.menu().get(0));
    }
    Play.choose("Назад");
    assertEquals("Новая игра", Play.menu().get(1));

    Play.choose("Авторы");
    assertEquals("Камни Айрона", Play.menu().get(0));
    Play.key(Canvas.FIRE);
    assertEquals("Помощь", Play.menu().get(2));

    // Before Выход the running MIDlet is the game's.
    assertSame(Main.instance, MIDletBridge.getCurrentMIDlet());
    // The menu's own key handler: a headless repaint after the MIDlet ends would wait forever.
    Play.select("Выход");
    Play.screen().onKey((byte) Canvas.FIRE);
    assertNotSame(Main.instance, MIDletBridge.getCurrentMIDlet()); // the emulator's launcher is back
  }
}
