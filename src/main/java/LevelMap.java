/*
 * Extends the tile map with a list of placed units, trigger cells that send a unit of type 0 to
 * another map, an optional fog of war, and saving of per-map progress. loadMap reads the units,
 * triggers, fog flag and battle map id that follow the base map data. enter then reveals fog
 * around unit 0, applies the saved record and scrolls the camera. Each refreshView moves every
 * unit and then lets the cursor unit act, while moveUnit watches for the type-0 unit stepping onto
 * a trigger. fogMap holds per-cell codes (41 fully fogged, 40 clear, 42 to 49 edge shapes) that
 * revealArea, setTile, render and the save bits all share.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class LevelMap extends TileMap {
   public byte battleMapId;
   private boolean hasFog;
   /**
    * Indexed [row][col]; it stays null when the map has no fog, and render, encodeState and
    * restoreState test for that.
    */
   private byte[][] fogMap = null;
   /**
    * One of five parallel arrays with one entry per trigger: the trigger cell, the map it leads
    * to, and the arrival cell there.
    */
   private byte[] triggerCol;
   private byte[] triggerRow;
   private byte[] triggerMapId;
   private byte[] triggerTargetCol;
   private byte[] triggerTargetRow;
   /**
    * When set, map 15 gets one extra unit of id 73 at (2,1), appended after the units read from
    * the file.
    */
   private static boolean extendedMode = false;

   public LevelMap(byte mapId, byte viewWidth, byte viewHeight) {
      super(mapId, viewWidth, viewHeight);
   }

   /**
    * Reads units, triggers, the fog flag and battle map id after the base map data; returns
    * leftover bytes, or null. A read error leaves the rest unset.
    */
   public byte[] loadMap() {
      byte[] data = super.loadMap();
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
      byte[] extra = null;

      try {
         // The count byte excludes slot 0, which holds the cursor unit created at (0,0); a byte of
         // 2 gives three slots, two of them read from the stream.
         int unitCount = stream.readByte() + 1;
         if(extendedMode && this.mapId == 15) {
            this.units = new MapObject[unitCount + 1];
         } else {
            this.units = new MapObject[unitCount];
         }
         this.units[0] = new Creature2((short)0, this, (byte)0, (byte)0);
         this.cursorUnit = this.units[0];
         int unit = 1;

         while(unit < unitCount) {
            short unitId = stream.readShort();
            byte col = stream.readByte();
            byte row = stream.readByte();
            this.units[unit] = new Creature2(unitId, this, col, row);
            ++unit;
         }

         if(extendedMode && this.mapId == 15) {
            this.units[unitCount] = new Creature2((short)73, this, (byte)2, (byte)1);
         }
         // Each trigger takes five bytes: column, row, target map id, target column, target row.
         byte triggerCount = stream.readByte();
         this.triggerCol = new byte[triggerCount];
         this.triggerRow = new byte[triggerCount];
         this.triggerMapId = new byte[triggerCount];
         this.triggerTargetCol = new byte[triggerCount];
         this.triggerTargetRow = new byte[triggerCount];
         for(int trigger = 0; trigger < triggerCount; ++trigger) {
            this.triggerCol[trigger] = stream.readByte();
            this.triggerRow[trigger] = stream.readByte();
            this.triggerMapId[trigger] = stream.readByte();
            this.triggerTargetCol[trigger] = stream.readByte();
            this.triggerTargetRow[trigger] = stream.readByte();
         }

         this.hasFog = stream.readBoolean();
         if(this.hasFog) {
            // Every cell starts fully fogged (41); enter and restoreState then clear parts of it.
            this.fogMap = new byte[this.mapHeight][this.mapWidth];
            for(int x = 0; x < this.mapWidth; ++x) {
               for(int y = 0; y < this.mapHeight; ++y) {
                  this.fogMap[y][x] = 41;
               }
            }
         }

         this.battleMapId = stream.readByte();
         // Any bytes after the battle map id go back to the caller. With none left, or after a
         // read error, null is returned, and fields not yet read keep their defaults.
         if(stream.available() > 0) {
            extra = new byte[stream.available()];
            stream.readFully(extra);
            return extra;
         }
      } catch (Exception e) {
      }

      return extra;
   }

   public void enter() {
      // The area around unit 0 is cleared first; restoreState then re-reveals the cells the saved
      // record marks as clear and drops units recorded as gone.
      this.revealArea(this.units[0].column, this.units[0].row);
      this.restoreState(GameSave.instance.getRecord(this.mapId));
      this.updateObjects();

      // Calls scrollCamera until it returns false, so the view has caught up with the cursor unit
      // before play.
      while(this.scrollCamera(this.cursorUnit.column, this.cursorUnit.row)) {
      }
   }

   public void updateObjects() {
      // Starts at 1, skipping the cursor unit; slots nulled by restoreState are skipped.
      for(int unit = 1; unit < this.units.length; ++unit) {
         if(this.units[unit] != null) {
            this.units[unit].checkPickup();
         }
      }
   }

   public void render(Graphics g) {
      super.render(g);
      // -2 means nothing is dirty, so no tiles are redrawn here.
      if(this.redrawState == -2) {
         return;
      }
      byte[][] unitGrid = this.buildUnitGrid((short)0, (short)0);
      int maxX = Math.min(this.viewX + this.viewWidth, this.mapWidth);
      int maxY = Math.min(this.viewY + this.viewHeight, this.mapHeight);
      for(int x = this.viewX; x < maxX; ++x) {
         for(int y = this.viewY; y < maxY; ++y) {
            // && binds tighter than ||. A value of -1 redraws every visible cell; otherwise
            // redrawState is the left edge of the dirty rectangle, and a cell is drawn only inside
            // that rectangle, measured in view-relative cells.
            if(this.redrawState == -1 || this.redrawState <= x - this.viewX && this.dirtyMaxX >= x - this.viewX && this.dirtyMinY <= y - this.viewY && this.dirtyMaxY >= y - this.viewY) {
               // A fully fogged cell shows only tile 41, hiding the terrain and any unit on it;
               // cells are 18 pixels square.
               if(this.fogMap != null && this.fogMap[y][x] == 41) {
                  this.tileRenderer.drawTile(g, (short)41, (x - this.viewX) * 18 + this.offsetX, (y - this.viewY) * 18 + this.offsetY);
               } else {
                  this.drawCell(g, x, y, unitGrid);
                  // Partly revealed cells draw normally, then get an overlay of the edge sprite
                  // turned to match the fog code.
                  if(this.fogMap != null && this.fogMap[y][x] != 40) {
                     this.tileRenderer.drawTileRotated(g, this.tileToSprite(this.fogMap[y][x]), (x - this.viewX) * 18 + this.offsetX, (y - this.viewY) * 18 + this.offsetY, this.tileRotation(this.fogMap[y][x]));
                  }
               }
            }
         }
      }
   }

   public void refreshView() {
      // Resets the dirty area to empty so only changes made during this update are redrawn.
      this.redrawState = -2;
      this.dirtyMinY = 0;
      this.dirtyMaxX = 0;
      this.dirtyMaxY = 0;
      // While a screen is open, the map does not advance at all.
      if(ScreenManager.instance.getScreen() != null) {
         return;
      }
      try {
         // Units move first, then the base refresh runs, then the cursor unit acts; an exception
         // anywhere ends this update silently.
         this.moveUnits();
         super.refreshView();
         this.cursorUnit.attackNearby();
      } catch (Exception e) {
      }
   }

   private void moveUnits() {
      for(int unit = 0; unit < this.units.length; ++unit) {
         if(this.units[unit] != null) {
            this.units[unit].move();
         }
      }
   }

   public boolean moveUnit(MapObject unit, byte col, byte row) {
      // Only a unit of type 0 sets off triggers. The target map and arrival cell go into the save
      // header, this map's progress is saved, a new session starts, and returning false keeps the
      // unit from moving here.
      if(unit.occupant.typeId == 0) {
         for(int trigger = 0; trigger < this.triggerCol.length; ++trigger) {
            if(this.triggerCol[trigger] == col && this.triggerRow[trigger] == row) {
               GameSave.instance.header[0] = this.triggerMapId[trigger];
               GameSave.instance.header[1] = this.triggerTargetCol[trigger];
               GameSave.instance.header[2] = this.triggerTargetRow[trigger];
               this.saveState();
               Main.instance.startNewSession();
               return false;
            }
         }
      }
      boolean moved = super.moveUnit(unit, col, row);
      // Fog clears only around the cursor unit, and only after a move that succeeded.
      if(moved && unit == this.cursorUnit) {
         this.revealArea(col, row);
      }
      return moved;
   }

   public void saveState() {
      byte[] data = this.encodeState();
      GameSave.instance.setRecord(this.mapId, data);
   }

   /**
    * Layout: byte 0 is the map id, followed by bits from byte 1 upward, least significant bit
    * first. There is one bit per unit slot, set when the slot is occupied; with fog, there is then
    * one bit per cell in row order, set when the cell or an orthogonal neighbour is not clear
    * (40). Example: 10 slots and no fog give 10 bits, so 2 bytes plus the id byte, 3 in all.
    */
   private byte[] encodeState() {
      int bitCount;
      if(this.fogMap != null) {
         bitCount = this.units.length + this.mapWidth * this.mapHeight;
      } else {
         bitCount = this.units.length;
      }
      int byteCount = bitCount / 8;
      if(byteCount * 8 < bitCount) {
         ++byteCount;
      }
      byte[] data = new byte[byteCount + 1];
      for(int index = 0; index < byteCount; ++index) {
         data[index] = 0;
      }
      data[0] = this.mapId;
      int index = 1;
      int bit = 0;
      for(int unit = 0; unit < this.units.length; ++unit) {
         if(this.units[unit] != null) {
            data[index] = (byte)(data[index] | 1 << bit);
         }
         ++bit;
         if(bit == 8) {
            ++index;
            bit = 0;
         }
      }
      if(this.fogMap == null) {
         return data;
      } else {
         for(int y = 0; y < this.mapHeight; ++y) {
            for(int x = 0; x < this.mapWidth; ++x) {
               // A cell whose own code and all in-map neighbours are 40 leaves its bit at 0, which
               // restoreState reads as revealed.
               if(this.fogMap[y][x] != 40 || y - 1 >= 0 && this.fogMap[y - 1][x] != 40 || x - 1 >= 0 && this.fogMap[y][x - 1] != 40 || y + 1 < this.mapHeight && this.fogMap[y + 1][x] != 40 || x + 1 < this.mapWidth && this.fogMap[y][x + 1] != 40) {
                  data[index] = (byte)(data[index] | 1 << bit);
               }
               ++bit;
               if(bit == 8) {
                  ++index;
                  bit = 0;
               }
            }
         }
      }
      return data;
   }

   /**
    * Reads bits in the same order encodeState writes them, so the units array must have the same
    * length as when the record was saved; a missing record leaves the map as loaded.
    */
   private void restoreState(byte[] data) {
      if(data == null) {
         return;
      }
      int index = 1;
      int bit = 0;
      for(int unit = 0; unit < this.units.length; ++unit) {
         if((data[index] & 1 << bit) == 0) {
            // A cleared bit means the unit was gone when saved, so its slot is emptied again.
            this.units[unit] = null;
         }
         ++bit;
         if(bit == 8) {
            bit = 0;
            ++index;
         }
      }
      if(this.fogMap == null) {
         return;
      } else {
         for(int y = 0; y < this.mapHeight; ++y) {
            for(int x = 0; x < this.mapWidth; ++x) {
               if((data[index] & 1 << bit) == 0) {
                  // Each cell saved as clear is revealed again through revealArea, which also sets
                  // edge codes around it.
                  this.revealArea((byte)x, (byte)y);
               }
               ++bit;
               if(bit == 8) {
                  bit = 0;
                  ++index;
               }
            }
         }
      }
   }

   /**
    * Clears a 5x5 block centred on the cell, minus its four corners. The inner 3x3 becomes 40, the
    * cells two steps straight out get side codes 44, 45, 49 and 48, and the cells at (±2,±1) and
    * (±1,±2) get corner codes 42, 46, 47 and 43. Cells off the map are skipped, and setTile
    * decides how each code combines with what is already there.
    */
   private void revealArea(byte col, byte row) {
      if(!this.hasFog) {
         return;
      } else {
         for(int x = col - 2; x <= col + 2; ++x) {
            if(x >= 0 && x < this.mapWidth) {
               for(int y = row - 2; y <= row + 2; ++y) {
                  if(y >= 0 && y < this.mapHeight && ((x != col - 2 || y != row - 2) && (x != col - 2 || y != row + 2) && (x != col + 2 || y != row - 2) && (x != col + 2 || y != row + 2))) {
                     if(x == col - 2 && y == row - 1) {
                        this.setTile((byte)x, (byte)y, (byte)42);
                     } else if(x == col - 2 && y == row + 1) {
                        this.setTile((byte)x, (byte)y, (byte)46);
                     } else if(x == col + 2 && y == row - 1) {
                        this.setTile((byte)x, (byte)y, (byte)47);
                     } else if(x == col + 2 && y == row + 1) {
                        this.setTile((byte)x, (byte)y, (byte)43);
                     } else if(x == col - 1 && y == row - 2) {
                        this.setTile((byte)x, (byte)y, (byte)42);
                     } else if(x == col - 1 && y == row + 2) {
                        this.setTile((byte)x, (byte)y, (byte)46);
                     } else if(x == col + 1 && y == row - 2) {
                        this.setTile((byte)x, (byte)y, (byte)47);
                     } else if(x == col + 1 && y == row + 2) {
                        this.setTile((byte)x, (byte)y, (byte)43);
                     } else if(x == col - 2 && y == row) {
                        this.setTile((byte)x, (byte)y, (byte)44);
                     } else if(x == col + 2 && y == row) {
                        this.setTile((byte)x, (byte)y, (byte)45);
                     } else if(x == col && y == row - 2) {
                        this.setTile((byte)x, (byte)y, (byte)49);
                     } else if(x == col && y == row + 2) {
                        this.setTile((byte)x, (byte)y, (byte)48);
                     } else {
                        this.setTile((byte)x, (byte)y, (byte)40);
                     }
                  }
               }
            }
         }
      }
   }

   private void setTile(byte col, byte row, byte code) {
      // A clear cell stays clear, and a repeated code changes nothing.
      if(this.fogMap[row][col] == 40) {
         return;
      }
      if(this.fogMap[row][col] == code) {
         return;
      }
      // A clear code, a fully fogged cell, or a corner already in the cell is simply replaced.
      if(code == 40 || this.fogMap[row][col] == 41 || this.isCornerCode(this.fogMap[row][col])) {
         this.fogMap[row][col] = code;
         this.markDirty(col, row);
      } else if(this.isCornerCode(this.fogMap[row][col]) && this.isSideCode(code) && this.canJoin(this.fogMap[row][col], code) || this.isSideCode(this.fogMap[row][col]) && this.isCornerCode(code) && this.canJoin(code, this.fogMap[row][col]) || this.isSideCode(this.fogMap[row][col]) && this.isSideCode(code)) {
         this.fogMap[row][col] = 40;
         this.markDirty(col, row);
      }
   }

   private boolean isCornerCode(byte tile) {
      return tile == 42 || tile == 47 || tile == 46 || tile == 43;
   }

   private boolean isSideCode(byte tile) {
      return tile == 49 || tile == 48 || tile == 44 || tile == 45;
   }

   /**
    * Pairs a corner code with the two side codes it can merge with in setTile; for example, 42
    * joins 48 or 45.
    */
   private boolean canJoin(byte from, byte to) {
      return from == 42 && (to == 48 || to == 45) || from == 47 && (to == 48 || to == 44) || from == 46 && (to == 49 || to == 45) || from == 43 && (to == 49 || to == 44);
   }

   /**
    * All four corners share sprite 43 and all four sides share sprite 42; tileRotation supplies
    * the turn.
    */
   private short tileToSprite(byte tile) {
      if(tile != 42 && tile != 47 && tile != 46 && tile != 43) {
         if(tile == 49 || tile == 48 || tile == 44 || tile == 45) {
            return 42;
         } else if(tile == 41) {
            return 41;
         } else {
            return 0;
         }
      }
      return 43;
   }

   /**
    * Degrees for drawTileRotated: 47 and 49 give 270, 43 and 45 give 180, 46 and 48 give 90, and
    * 42 and 44 use 0.
    */
   private int tileRotation(byte tile) {
      if(tile == 47 || tile == 49) {
         return 270;
      }
      if(tile == 43 || tile == 45) {
         return 180;
      }
      return tile != 46 && tile != 48?0:90;
   }
}
