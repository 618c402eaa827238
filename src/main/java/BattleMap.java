/*
 * Runs one battle on a tile map. loadMap places up to four heroes from the inventory on the left
 * half and the encounter's monsters near the first hero or on the right half, all in the shared
 * units array that addUnit fills or grows. Each refreshView, while no screen is shown, calls
 * attackNearby on the cursor unit, may move the cursor on, and reports a win or loss through
 * continueGame once a side's count is zero. render repaints dirty cells and unit icons, then draws
 * the selection marker, info bar, health bars and label bar over them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BattleMap extends TileMap {
  /**
   * Index into units of the unit advanceCursor last picked; it wraps to 0 after the last slot.
   */
  private byte cursor;
  private short encounterId;
  /**
   * Raised once per spawned monster or hero; notifyState ends the battle when either is zero.
   */
  public byte hostileCount;
  public byte friendlyCount;
  /**
   * Tile ids drawn before label and secondaryLabel; -1 means none, and without the primary icon
   * the label is drawn in black alone.
   */
  public short primaryIconId;
  public short secondaryIconId;
  public String label;
  public String secondaryLabel;
  public int labelColor;
  /**
   * When set, the info bar shows this unit instead of cursorUnit and render marks its cell with
   * tile 44.
   */
  public Creature selectedUnit;
  public UnitTemplate[] unitSlots = null;
  private TileInfo[] usableItems = null;
  
  public BattleMap(byte mapId, byte viewWidth, byte viewHeight, short encounterId) {
    // Two rows of the view are kept for the label bar and the unit info bar.
    super(mapId, viewWidth, (byte)(viewHeight - 2));
    this.cursor = 0;
    this.encounterId = encounterId;
    this.friendlyCount = 0;
    this.hostileCount = 0;
    this.primaryIconId = -1;
    this.secondaryIconId = -1;
    // One empty slot, so the first addUnit call stores its object at index 0, which loadMap and
    // spawnEnemies read.
    this.units = new MapObject[1];
    this.units[0] = null;
    this.unitSlots = new UnitTemplate[8];
    for (int i = 0; i < 8; i++) {
      this.unitSlots[i] = (UnitTemplate)ResourceLoader.loadObject(Creature.SPELL_IDS[i], false);
    }
  }
  
  /**
   * Fills the first null slot, else grows the array by one and appends: [A, null] becomes [A,
   * obj], and [A, B] becomes [A, B, obj].
   */
  public void addUnit(MapObject obj) {
    boolean inserted = false;
    for (int j = 0; j < this.units.length; j++) {
      if (this.units[j] == null) {
        this.units[j] = obj;
        inserted = true;
        break;
      }
    }
    if (!inserted) {
      MapObject[] unitArray = new MapObject[this.units.length + 1];
      for (int j = 0; j < this.units.length; j++) {
        unitArray[j] = this.units[j];
      }
      unitArray[this.units.length] = obj;
      this.units = unitArray;
    }
  }
  
  /**
   * Heroes must be spawned before enemies: spawnEnemies places its first monster relative to
   * units[0], and cursorUnit starts at units[0].
   */
  public byte[] loadMap() {
    super.loadMap();
    spawnHeroes();
    spawnEnemies();
    this.cursorUnit = this.units[0];
    // An offset of 18 leaves room for the 18-pixel label bar that paintLabel draws at offsetY -
    // 18.
    if (this.offsetY == 0) this.offsetY = 18;
    return null;
  }
  
  public boolean moveUnit(MapObject unit, byte newX, byte newY) {
    byte oldX = unit.column;
    byte oldY = unit.row;
    if (super.moveUnit(unit, newX, newY)) {
      // The cells one row above the old and new positions are marked; paintHealthBars draws each
      // bar 6 pixels above a unit's cell, inside that row.
      markDirty(oldX, (byte)(oldY - 1));
      markDirty(newX, (byte)(newY - 1));
      MapObject[] tempUnits = new MapObject[4];
      // Up to 4 objects matched at the old cell with the 512 arguments are collected and then
      // removed from the map.
      byte count = collectTargetsInRange(oldX, oldY, (byte)0, (byte)0, (short)512, (short)512, tempUnits, (byte)4);
      for (byte j = 0; j < count; j++) {
        removeUnit(tempUnits[j]);
      }
      ((Creature)unit).pendingEffect = null;
      return true;
    }
    return false;
  }
  
  /**
   * Moves cursor forward, wrapping to 0, until it reaches a non-null unit whose isDefeated()
   * returns true, and makes it cursorUnit; with 3 slots and cursor 2 the order tried is 0, 1, 2.
   */
  private void advanceCursor() {
    boolean found = false;
    do {
      if (this.cursor < this.units.length - 1) this.cursor++;
      else this.cursor = 0;
      MapObject u = this.units[this.cursor];
      if (u != null && u.isDefeated()) {
        found = true;
        this.cursorUnit = this.units[this.cursor];
      }
    } while (!found);
  }
  
  /**
   * redrawState -2 makes render skip both cell passes; the rest runs only while ScreenManager
   * shows no screen, and the result check comes after the cursor unit's attack.
   */
  public void refreshView() {
    this.redrawState = -2;
    this.dirtyMinY = 0;
    this.dirtyMaxX = 0;
    this.dirtyMaxY = 0;
    if (ScreenManager.instance.getScreen() == null) {
      super.refreshView();
      if (this.cursorUnit.attackNearby()) advanceCursor();
      notifyState();
    }
  }
  
  public TimedSprite spawnUnit(short spriteId, byte x, byte y, byte duration) {
    TimedSprite sprite = new TimedSprite(spriteId, this, x, y, duration);
    addUnit(sprite);
    markDirty(x, y);
    return sprite;
  }
  
  /**
   * Loss is checked first, so when both counts are zero continueGame receives false.
   */
  private void notifyState() {
    if (this.friendlyCount == 0) {
      Main.instance.continueGame(false);
    } else if (this.hostileCount == 0) {
      Main.instance.continueGame(true);
    }
  }
  
  /**
   * Each of the 4 inventory slots holding stats becomes a CombatUnit at a random cell in columns 0
   * to mapWidth / 2 over the full height; empty slots are skipped.
   */
  public void spawnHeroes() {
    byte[] pos = new byte[2];
    for (byte i = 0; i < 4; i++) {
      PlayerStats stats = GameSave.instance.inventory.slots[i];
      if (stats != null) {
        pickRandomCell(pos, (byte)0, (byte)(this.mapWidth / 2), (byte)0, this.mapHeight);
        CombatUnit hero = new CombatUnit(stats.template.typeId, this, stats, pos[0], pos[1]);
        addUnit(hero);
        hero.unitIndex = (byte)(this.units.length - 1);
        this.friendlyCount++;
      }
    }
  }
  
  public void spawnEnemies() {
    byte[] pos = new byte[2];
    BoardUnit mon = null;
    Artifact encounter = (Artifact)ResourceLoader.loadObject(this.encounterId, false);
    String baseName = "";
    for (byte i = 0; i < encounter.monsterIds.length; i++) {
      for (byte j = 0; j < encounter.monsterCounts[i]; j++) {
        boolean isFirst = i == 0 & j == 0;
        // the very first enemy is placed within view of the first unit
        if (isFirst) {
          // Columns run from the hero's column to half a view width right, rows half a view height
          // either way, clamped to the map; hero at (3,5), view 10 by 8, map 20 by 15 gives
          // columns 3 to 8 and rows 1 to 9.
          pickRandomCell(pos, this.units[0].column, (byte)Math.min(this.units[0].column + this.viewWidth / 2, this.mapWidth), (byte)Math.max(this.units[0].row - this.viewHeight / 2, 0), (byte)Math.min(this.units[0].row + this.viewHeight / 2, this.mapHeight));
        } else {
          pickRandomCell(pos, (byte)(this.mapWidth / 2), this.mapWidth, (byte)0, this.mapHeight);
        }
        if (j != 0) {
          // Later copies in a group reuse the monster and weapon records of the previous one.
          mon = new BoardUnit(encounter.monsterIds[i], this, pos[0], pos[1], mon.monster, mon.weapon);
        } else {
          mon = new BoardUnit(encounter.monsterIds[i], this, pos[0], pos[1]);
        }
        // Groups of more than one get numbered names from the first copy's name, so a group of 3
        // with base name X yields X1, X2, X3; a single monster keeps its name.
        if (j == 0) baseName = mon.occupant.name;
        if (encounter.monsterCounts[i] != 1) mon.occupant.name = baseName + (j + 1);
        addUnit(mon);
        mon.unitIndex = (byte)(this.units.length - 1);
        this.hostileCount++;
      }
    }
    // The count is of every monster placed, not of groups.
    this.label = "Ambushed by " + this.hostileCount + " \u041f\u0440\u043e\u0442\u0438\u0432\u043d\u0438\u043a\u0438";
    this.labelColor = 0;
  }
  
  /**
   * Fills the 18-pixel band above the map; with both icons and offsetX 0 the first icon sits at x
   * 3, the label at 24, and a 40-pixel-wide label puts the second icon at 67 and secondaryLabel at
   * 88.
   */
  public void paintLabel(Graphics g) {
    try {
      g.setColor(15461297);
      g.fillRect(this.offsetX, this.offsetY - 18, this.mapWidth * 18, 18);
      g.setFont(Main.instance.font);
      byte labelX = (byte)(3 + this.offsetX);
      byte labelY = (byte)(this.offsetY - 18);
      g.setColor(this.labelColor);
      if (this.primaryIconId != -1) {
        String text = this.label;
        this.tileRenderer.drawTileRotated(g, this.primaryIconId, labelX, labelY, 0);
        byte charHeight = 18;
        byte textPadding = 3;
        byte iconPadding = 3;
        labelX = (byte)(labelX + charHeight + iconPadding);
        g.drawString(text, labelX, 1 + labelY, Graphics.TOP | Graphics.LEFT);
        if (this.secondaryIconId != -1) {
          labelX = (byte)(Main.instance.font.charsWidth(text.toCharArray(), 0, text.length()) + labelX + textPadding);
          this.tileRenderer.drawTileRotated(g, this.secondaryIconId, labelX, labelY, 0);
          labelX = (byte)(labelX + iconPadding + charHeight);
          g.drawString(this.secondaryLabel, labelX, 1 + labelY, Graphics.TOP | Graphics.LEFT);
        }
      } else {
        g.setColor(0, 0, 0);
        g.drawString(this.label, labelX, 1 + labelY, Graphics.TOP | Graphics.LEFT);
      }
    } catch (Exception e) {}
  }
  
  public void paintUnitInfo(Graphics g) {
    try {
      // Nothing is drawn unless cursorUnit matches flag 32.
      if (!this.cursorUnit.matchesFlags((short)32, (short)32)) return;
      Creature unit = (this.selectedUnit != null) ? this.selectedUnit : (Creature)this.cursorUnit;
      if (unit == null) return;

      int infoX;
      int infoY;

      // The right end and bottom row use the map's edges when the map is smaller than the view in
      // both directions, otherwise the view's.
      if (this.mapWidth < this.viewWidth && this.mapHeight < this.viewHeight) {
        infoX = this.offsetX + this.mapWidth * 18;
        infoY = this.offsetY + this.mapHeight * 18;
      } else {
        infoX = this.offsetX + this.viewWidth * 18;
        infoY = this.viewHeight * 18 + this.offsetY;
      }

      g.setFont(Main.instance.font);
      g.setColor(15461297);
      g.fillRect(this.offsetX, infoY, this.mapWidth * 18, 18);
      g.setColor(0);
      g.drawString(unit.occupant.name, this.offsetX + 18 + 4, infoY + 2, Graphics.TOP | Graphics.LEFT);
      g.fillRect(infoX - 28, 2 + infoY, 18, 4);
      g.fillRect(infoX - 50, 2 + infoY, 20, 4);
      g.setColor(16711680);
      g.drawString("" + unit.health, infoX - 50, 6 + infoY, Graphics.TOP | Graphics.LEFT);

      // The red fill scales to the 20-pixel black track: 30 of 60 health gives 10 pixels.
      g.fillRect(infoX - 50, 2 + infoY, 20 * unit.health / unit.maxHealth, 4);
      g.setColor(255);
      g.drawString("" + unit.stamina, infoX - 28, 6 + infoY, Graphics.TOP | Graphics.LEFT);
      // Stamina divides by at least 1, so a maximum of 0 does not throw.
      g.fillRect(infoX - 28, 2 + infoY, 18 * unit.stamina / Math.max(unit.maxStamina, 1), 4);
      g.setColor(16744448);
      g.drawString("" + unit.mana, infoX - 8, 6 + infoY, Graphics.TOP | Graphics.LEFT);
      this.tileRenderer.drawTile(g, unit.occupant.iconId, this.offsetX, infoY);
    } catch (Exception e) {}
  }
  
  /**
   * Draws a 16-by-4 bar for each visible unit whose isDefeated() returns true: black track, then a
   * red fill of 16 * health / maxHealth, so 5 of 20 gives 4 pixels; the caller's colour is
   * restored.
   */
  public void paintHealthBars(Graphics g) {
    try {
      int savedColor = g.getColor();
      for (byte i = 0; i < this.units.length; i++) {
        if (this.units[i] != null && this.units[i].isDefeated()) {
          Creature unit = (Creature)this.units[i];
          if (this.isInView(unit.column, unit.row)) {
            g.setColor(0);
            g.fillRect((unit.column - this.viewX) * 18 + this.offsetX, (unit.row - this.viewY) * 18 + this.offsetY - 6, 16, 4);
            g.setColor(16711680);
            g.fillRect((unit.column - this.viewX) * 18 + this.offsetX, (unit.row - this.viewY) * 18 + this.offsetY - 6, 16 * unit.health / unit.maxHealth, 4);
          }
        }
      }
      g.setColor(savedColor);
    } catch (Exception e) {}
  }
  
  public void render(Graphics g) {
    super.render(g);
    int maxX = Math.min(this.viewX + this.viewWidth, this.mapWidth);
    int maxY = Math.min(this.viewY + this.viewHeight, this.mapHeight);
    // Redraws all view cells when redrawState is -1, otherwise only those whose view column lies
    // from redrawState to dirtyMaxX and view row from dirtyMinY to dirtyMaxY.
    if (this.redrawState != -2) {
      byte[][] grid = buildUnitGrid((short)0, (short)512);
      for (int x = this.viewX; x < maxX; x++) {
        for (int y = this.viewY; y < maxY; y++) {
          if (this.redrawState == -1 || (this.redrawState <= x - this.viewX && this.dirtyMaxX >= x - this.viewX && this.dirtyMinY <= y - this.viewY && this.dirtyMaxY >= y - this.viewY)) {
            drawCell(g, x, y, grid);
          }
        }
      }
      // Entries are indexes into units, or -1 for an empty cell; the indexed unit's icon is drawn
      // there.
      byte[][] unitStates = buildUnitGrid((short)512, (short)512);
      for (int x = this.viewX; x < maxX; x++) {
        for (int y = this.viewY; y < maxY; y++) {
          if (unitStates[x - this.viewX][y - this.viewY] != -1 && (this.redrawState == -1 || (this.redrawState <= x - this.viewX && this.dirtyMaxX >= x - this.viewX && this.dirtyMinY <= y - this.viewY && this.dirtyMaxY >= y - this.viewY))) {
            this.tileRenderer.drawTile(g, this.units[unitStates[x - this.viewX][y - this.viewY]].getIconId(), (x - this.viewX) * 18 + this.offsetX, (y - this.viewY) * 18 + this.offsetY);
          }
        }
      }
    }
    if (this.selectedUnit != null) {
      this.tileRenderer.drawTile(g, (short)44, (this.selectedUnit.column - this.viewX) * 18 + this.offsetX, (this.selectedUnit.row - this.viewY) * 18 + this.offsetY);
    }
    paintUnitInfo(g);
    paintHealthBars(g);
    paintLabel(g);
  }
  
  public void onTick() {
    for (int i = 0; i < this.units.length; i++) {
      if (this.units[i] != null) {
        ((Creature)this.units[i]).onTick();
      }
    }
  }
  
  /**
   * Returns the first cached item whose typeId matches, or null; the cache is built on the first
   * call only, so it reflects the inventory as it was then.
   */
  public TileInfo findUsableItem(short typeId) {
    // Filled once from the inventory's item ids; only kind 2 objects are kept, and id 0 leaves a
    // null slot.
    if (this.usableItems == null) {
      short[] items = GameSave.instance.inventory.itemIds;
      this.usableItems = new TileInfo[items.length];
      for (int j = 0; j < items.length; j++) {
        this.usableItems[j] = null;
        if (items[j] != 0) {
          UnitType obj = ResourceLoader.loadObject(items[j], false);
          if (obj.kind == 2) {
            this.usableItems[j] = (TileInfo)obj;
          }
        }
      }
    }
    for (int j = 0; j < this.usableItems.length; j++) {
      if (this.usableItems[j] != null && this.usableItems[j].typeId == typeId) {
        return this.usableItems[j];
      }
    }
    return null;
  }
  
  /**
   * Ignores the canvas argument and renders and flushes Main.canvas.
   */
  public void repaint(Canvas canvas) {
    Main.canvas.render();
    Main.canvas.flushGraphics();
  }
}
