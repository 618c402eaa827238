/*
 * Shows a rounded box listing rows of text, each with an optional icon, under an optional title,
 * and reports the chosen row to a Callback. labels, icons and wrapped are parallel arrays of count
 * rows; a too-wide label becomes a row plus continuation rows marked in wrapped, which selection
 * skips and FIRE joins back. paint sets lastVisible from how many rows fit, and onKey scrolls with
 * it and scrollTop. Callers reset, set mode and title, add rows with addWrapped, then call show.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TextMenu implements Screen {
  private boolean scrollable;
  private boolean compact;
  private int scrollTop;
  private short[] icons;
  /**
   * True marks a continuation row holding the rest of the previous label.
   */
  private boolean[] wrapped;
  private int count;
  private int selected;
  private String[] labels;
  private Callback listener;
  private String title;
  private short titleIcon;
  /**
   * Last row index that fit in the box at the last paint; DOWN also advances it while scrolling.
   */
  private int lastVisible;
  private int boxWidth;
  private int boxHeight;
  
  public TextMenu(Callback listener) {
    this.count = 0;
    this.selected = 0;
    this.scrollTop = 0;
    this.lastVisible = 0;
    this.compact = false;
    this.scrollable = false;
    this.listener = listener;
    this.labels = new String[10];
    this.icons = new short[10];
    this.wrapped = new boolean[10];
    // paint sets the same width; addWrapped needs it before the first paint too.
    this.boxWidth = Main.canvas.getWidth() - 20;
    if (TileImages.instance == null) new TileImages();
    // Tile 45, the selection marker, is drawn from this sheet.
    TileImages.instance.loadSheet((short)45);
    this.reset();
  }
  
  /**
   * Empties the menu by setting count to 0; old array contents stay until later entries overwrite
   * them.
   */
  public void reset() {
    if (this.scrollable) {
      Main.canvas.clear();
    }
    this.scrollTop = 0;
    this.selected = 0;
    this.lastVisible = 0;
    this.count = 0;
    this.compact = false;
    this.scrollable = false;
    this.title = "";
    this.titleIcon = -1;
  }
  
  public void setMode(boolean compact, boolean scrollable) {
    this.compact = compact;
    this.scrollable = scrollable;
  }
  
  public void setTitle(String title, int iconIndex) {
    this.title = title;
    this.titleIcon = (short)iconIndex;
  }
  
  /**
   * UP and DOWN move the selection; in compact mode they only scroll, with no selection. FIRE
   * reports the choice.
   */
  public void onKey(byte keyCode) {
    if (keyCode == Canvas.UP) {
      if (!this.compact) {
        if (this.selected > 0) this.selected = this.selected - 1;
        // A continuation row is skipped, landing on the row it continues: with rows A, A's
        // continuation and B, UP from B goes to A.
        if (this.wrapped[this.selected]) this.selected = this.selected - 1;
        while (this.selected < this.scrollTop) {
          this.scrollTop = this.scrollTop - 1;
        }
      } else if (this.scrollTop > 0) {
        this.scrollTop = this.scrollTop - 1;
      }
    } else if (keyCode == Canvas.DOWN) {
      if (!this.compact) {
        if (this.selected < this.count - 1) this.selected = this.selected + 1;
        if (this.wrapped[this.selected]) {
          // A continuation at the very end sends the selection back one row instead.
          this.selected = (this.count - 1 == this.selected) ? this.selected - 1 : this.selected + 1;
        }
        // Scrolls until the selected row is at most lastVisible.
        while (this.lastVisible < this.selected) {
          this.scrollTop = this.scrollTop + 1;
          this.lastVisible = this.lastVisible + 1;
        }
      } else if (this.lastVisible < this.count - 1) {
        this.scrollTop = this.scrollTop + 1;
      }
    } else if (keyCode == Canvas.FIRE) {
      if (!this.compact) {
        // wrapped continuation lines do not count as separate entries
        int adjustedSelected = this.selected;
        // With rows A, A's continuation and B, selecting B reports index 1.
        for (int i = 0; i < this.selected; i++) {
          if (this.wrapped[i]) {
            adjustedSelected = adjustedSelected - 1;
          }
        }
        // The label goes out whole: its continuation rows are joined back at the space they split.
        String label = this.labels[this.selected];
        for (int i = this.selected + 1; i < this.count && this.wrapped[i]; i++) {
          label = label + " " + this.labels[i];
        }
        this.listener.onEvent(label, adjustedSelected);
      } else {
        // Compact menus report an empty label and -1.
        this.listener.onEvent("", -1L);
      }
    }
  }
  
  public void paint(Graphics g) {
    this.boxWidth = Main.canvas.getWidth() - 20;
    this.boxHeight = Main.canvas.getHeight() - 20;
    int rowCount = (title != "") ? count + 1 : count;
    // Unless scrollable with more than 4 rows, title included, the box is capped at 108 pixels; a
    // 240 by 320 canvas then gives a 220 by 108 box at y 106.
    if (!scrollable || rowCount <= 4) {
      this.boxHeight = Math.min(108, boxHeight);
    }
    int boxY = (Main.canvas.getHeight() - this.boxHeight) / 2;
    g.setFont(Main.instance.font);
    g.setColor(0);
    g.drawRoundRect(10, boxY, this.boxWidth, this.boxHeight, 16, 16);
    g.setColor(15461297);
    g.fillRoundRect(10, boxY, this.boxWidth, this.boxHeight, 16, 16);
    g.setColor(0);
    int textOffsetY = 0;
    // Centres text in an 18-pixel row: a 12-pixel font gets a 3-pixel offset.
    if (18 > Main.instance.font.getHeight()) {
      textOffsetY = (18 - Main.instance.font.getHeight()) / 2;
    }
    if (!this.compact) {
      int iconWidth = 0;
      for (int i = 0; i < this.count; i++) {
        if (this.icons[i] != -1) {
          // One icon anywhere shifts every label right by 18 so the text lines up.
          iconWidth = 18;
          break;
        }
      }
      int rowY = boxY + 10;
      this.lastVisible = this.count - 1;
      if (this.title != "") {
        int titleIconOffset = (this.titleIcon != -1) ? 18 : 0;
        g.drawString(this.title, 20 + titleIconOffset, rowY + textOffsetY, Graphics.TOP | Graphics.LEFT);
        if (this.titleIcon != -1) {
          TileImages.instance.drawTile(g, this.titleIcon, 15, rowY);
        }
        rowY += 22;
      }
      for (int i = this.scrollTop; i < this.count; i++) {
        // A continuation after an icon row moves up so it follows the text line and not the full
        // 22-pixel icon row. A continuation is never added as the first row, so i - 1 is at least
        // 0.
        if (this.wrapped[i] && this.icons[i - 1] != -1) {
          rowY -= 22 - Main.instance.font.getHeight();
        }
        int rowHeight = (this.icons[i] != -1) ? 22 : Math.max(Main.instance.font.getHeight(), 14);
        // A row is drawn only if it and a 10-pixel margin fit: in a 108 box with a title and
        // 22-pixel rows, rows start at 32, 54 and 76, and the next at 98 would need 130, so
        // lastVisible becomes scrollTop + 2.
        if (rowY - boxY + rowHeight + 10 > this.boxHeight) {
          this.lastVisible = i - 1;
          break;
        }
        g.drawString(this.labels[i], 20 + iconWidth, rowY + textOffsetY, Graphics.TOP | Graphics.LEFT);
        if (this.icons[i] != -1) {
          TileImages.instance.drawTile(g, this.icons[i], 15, rowY);
        }
        if (i == this.selected) {
          // The selection marker sits at the right edge of the box.
          TileImages.instance.drawTile(g, (short)45, this.boxWidth - 18 + 5, rowY);
        }
        rowY += rowHeight;
      }
    } else {
      int rowY = boxY + 10;
      this.lastVisible = this.count - 1;
      for (int i = this.scrollTop; i < this.count; i++) {
        int rowHeight = (this.icons[i] != -1) ? 22 : Main.instance.font.getHeight();
        if (rowY - boxY + rowHeight + 10 > this.boxHeight) {
          this.lastVisible = i - 1;
          break;
        }
        int textX = (this.icons[i] == -1) ? 20 : 38;
        if (this.icons[i] != -1) {
          TileImages.instance.drawTile(g, this.icons[i], 15, rowY);
        }
        g.drawString(this.labels[i], textX, rowY + textOffsetY, Graphics.TOP | Graphics.LEFT);
        rowY += rowHeight;
      }
    }
    // Arrows show that rows are hidden above or below the box.
    if (this.scrollTop > 0) {
      TextDialog.drawDownArrow(g, boxY + 3);
    }
    if (this.lastVisible < this.count - 1) {
      TextDialog.drawUpArrow(g, boxY + this.boxHeight - 17);
    }
  }
  
  public void render(Canvas canvas) {
    Main.canvas.render();
    Main.canvas.flushGraphics();
  }
  
  // Splits a too-wide label at the last space that still fits the box width.
  public void addWrapped(String label, int iconIndex) {
    // Text space is box width less 10, 18 for an icon, and 10 in compact or 23 otherwise; a 220
    // box with an icon gives 169 in the full menu.
    int availableWidth = this.boxWidth - 10 - ((iconIndex != -1) ? 18 : 0) - (this.compact ? 10 : 23);
    if (Main.instance.font.stringWidth(label) > availableWidth) {
      int lastSpaceIndex = -1;
      for (int j = 0; j < label.length(); j++) {
        if (label.charAt(j) == ' ') {
          int lineWidth = Main.instance.font.substringWidth(label, 0, j + 1);
          // The width counts the space itself; the scan stops at the first space that no longer
          // fits.
          if (lineWidth >= availableWidth) break;
          lastSpaceIndex = j;
        }
      }
      if (lastSpaceIndex != -1) {
        addEntry(label.substring(0, lastSpaceIndex), iconIndex, false);
        // A full menu keeps the rest as one continuation row, even if still too wide; a compact
        // menu wraps it again into ordinary rows.
        if (!this.compact) {
          addEntry(label.substring(lastSpaceIndex + 1, label.length()), -1, true);
        } else {
          addWrapped(label.substring(lastSpaceIndex + 1, label.length()), -1);
        }
        return;
      }
      // Without a space that fits, the label is added whole.
      addEntry(label, iconIndex, false);
    } else {
      addEntry(label, iconIndex, false);
    }
  }
  
  private void addEntry(String label, int iconIndex, boolean isWrapped) {
    // The three parallel arrays grow together by 10 so an index names the same row in each.
    if (this.count == this.labels.length) {
      String[] newLabels = new String[this.count + 10];
      short[] newIcons = new short[this.count + 10];
      boolean[] newWrapped = new boolean[this.count + 10];
      for (int i = 0; i < this.count; i++) {
        newLabels[i] = this.labels[i];
        newIcons[i] = this.icons[i];
        newWrapped[i] = this.wrapped[i];
      }
      this.labels = newLabels;
      this.icons = newIcons;
      this.wrapped = newWrapped;
    }
    this.labels[this.count] = label;
    this.icons[this.count] = (short)iconIndex;
    this.wrapped[this.count] = isWrapped;
    this.count = this.count + 1;
  }
  
  /**
   * Makes this menu the active screen in ScreenManager.
   */
  public void show() {
    ScreenManager.instance.setScreen(this);
  }
}
