/*
 * Holds a tile grid read from packed map data, the objects placed on it, and a scrolling view
 * window of 18-pixel tiles. isWalkable and isBlocked test both tile codes and unit positions.
 * Target queries scan the units array either by square rings around a point or by orthogonal
 * adjacency. redrawState is -1 for a full redraw and -2 for none. Any other value is the left edge
 * of a dirty rectangle that markDirty grows together with dirtyMaxX, dirtyMinY and dirtyMaxY.
 * loadMap must run first, since it creates tiles and sets the map size and screen offsets.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TileMap {
     
    // World vars
    public TileImages tileRenderer;
    public byte[][] tiles;            // Tile types in the map
    public byte redrawState;
    public byte dirtyMaxX;
    public byte dirtyMinY;
    public byte dirtyMaxY;
    /**
     * May contain null entries. buildUnitGrid stores indices into this array.
     */
    public MapObject[] units;
    /**
     * The camera follows this unit in refreshView.
     */
    public MapObject cursorUnit;
    public byte mapHeight;            // in tiles
    public byte mapWidth;             // in tiles
    public byte viewX = 0;        // view (upper left corner of screen) in tiles
    public byte viewY = 0;        // view (upper left corner of screen) in tiles
    /**
     * Pixel offsets that centre the drawn area on the canvas; set by computeOffsets.
     */
    public byte offsetX = 0;
    public byte offsetY = 0;
    public byte mapId;                // Id of the map
    public byte viewWidth;            // in tiles 
    public byte viewHeight;        // in tiles
     
    public TileMap(byte mapId, byte width, byte height) {
        this.mapId = mapId;
        this.viewWidth = width;
        this.viewHeight = height;
    }
     
    /**
     * Find a position on the map not occupied by a blocking tile or unit
     */
    public void pickRandomCell(byte[] dest, byte x1, byte x2, byte y1, byte y2) {
        Random rnd = new Random();
        byte x = 0, y = 0;
        do {
            // The absolute remainder falls in 0 to n-1, so x1 = 2 and x2 = 5 give 2 to 4. Requires
            // x2 > x1 and y2 > y1. The loop only ends once an unblocked cell is drawn.
            x = (byte)(x1 + Math.abs(rnd.nextInt() % (x2 - x1)));
            y = (byte)(y1 + Math.abs(rnd.nextInt() % (y2 - y1)));
        }
        while (isBlocked(x, y));
        dest[0] = x;
        dest[1] = y;
    }
     
    public byte collectTargets(byte x, byte y, byte range, short flagValue, short flagMask, MapObject[] out, byte outPos, byte outSize) {
        for (int i = 0; i < units.length; i++)
            if (units[i] != null && units[i].matchesFlags(flagValue, flagMask)) {
                byte dx = (byte)Math.abs(units[i].column-x);
                byte dy = (byte)Math.abs(units[i].row-y);
                // Keeps only units exactly on the square ring of this radius. With range 2, offset
                // (2,1) qualifies and (1,1) does not, so no unit is reported for two different
                // rings.
                if ((dx == range || dy == range) && dx <= range && dy <= range) {
                    out[outPos++] = units[i];
                    if (outPos == outSize)
                        return outPos;
                }
            }
        return outPos;
    }
         
    public byte collectTargetsInRange(byte x, byte y, byte start, byte end, short flagValue, short flagMask, MapObject[] out, byte outSize) {
        byte count = 0;
        // Rings are scanned from start to end, so nearer targets fill the buffer first and the
        // scan stops once it is full.
        for (byte i = start; i <= end; i++) {
            count = collectTargets(x, y, i, flagValue, flagMask, out, count, outSize);
            if (count == outSize)
                break;
        }
        return count;
    }
     
    public byte collectAdjacentTargets(byte x, byte y, short flagValue, short flagMask, MapObject[] out, byte outSize) {
        byte count = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].matchesFlags(flagValue, flagMask)) {
                byte cx = units[i].column;
                byte cy = units[i].row;
                // Only the four orthogonal neighbours count; diagonal cells do not.
                if ((cy==y && (cx==x-1 || cx==x+1)) || (cx==x && (cy==y-1 || cy==y+1))) {
                    out[count++] = units[i];
                    if (count == outSize)
                        return count;
                }
            }
        }
        return count;
    }
     
    /**
     * Remove unit from a list of units on this map
     */
    public void removeUnit(MapObject unit) {
        if (unit == null)
            return;
        // The cell is marked dirty while the unit's position is still known.
        markDirty(unit.column, unit.row);
        // Units of kind 9 also cover the tile above them.
        if (unit.occupant.kind == 9)
            markDirty(unit.column, (byte)(unit.row-1));
        // Only the first slot holding this unit is cleared.
        for (byte i = 0; i < units.length; i++)
            if (units[i] == unit)
                {units[i] = null; return;}
    }
     
    public boolean isBlocked(byte x, byte y) {
        // Tile bytes are signed; this maps them to 0 to 255, so -56 becomes 200.
        short tile = (short) ((tiles[y][x] + 256) % 256);
        // Codes 0 to 5, 8 and 9 are passable; codes 6 to 83 and anything above 83 block.
        if (tile >= 6 && tile <= 83 && (tile != 8 && tile !=9) ) return true;
        if (tile > 83) return true;
         
        //Check tiles for units
        for (int i=0; i< units.length; i++) {
            if (units[i] != null && x == units[i].column && y == units[i].row)
                return true;
        }
         
        return false;
    }
     
    /**
     * Check if coordinates are in the player's view.
     */
    public boolean isInView(byte x, byte y) {
        if (x >= viewX + viewWidth || x < viewX || y >= viewY + viewHeight || y < viewY)
            return false;
        return true;
    }
     
    public void setRedrawState(boolean full) {
        if (full)
            redrawState = -1;
        else
            redrawState = -2;
    }
     
    public void repaint(Canvas canvas) {
        // Both remaining branches render and flush the same way.
        if (redrawState == -2) // if set to NOT redraw, do not
            return;

        Main.canvas.render();

        if (redrawState == -1)
            Main.canvas.flushGraphics();
        else
            {Main.canvas.flushGraphics();}
    }
 
   public void refreshView() {
        // The map view is not updated while another screen is shown. Any exception leaves the view
        // as it was.
        if (ScreenManager.instance.getScreen() != null) {
            return;
        }
        try {
            updateUnits();
            scrollCamera(cursorUnit.column, cursorUnit.row);
        } catch(Exception ex) {
        }
    }
         
    private void updateUnits() {
         
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null) units[i].clearState();
        }
    }
     
    public byte manhattanDistance(byte x1, byte y1, byte x2, byte y2) {
         
        // For example, (1,2) to (4,0) gives 3 + 2 = 5.
        return (byte)(Math.abs(x1-x2)+Math.abs(y1-y2));
    }
     
    public boolean isWalkable(byte x, byte y) {
        // Principal map walkability test, true if (x, y) coordinates can be entered.
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight)
            return false;
        if (isBlocked(x, y))
            return false;
        return true;
    }
     
    public boolean moveUnit(MapObject u, byte toX, byte toY) {
        if ( !isWalkable(toX, toY) ) {
            return false;
        }
        // Both the old and the new cell are marked for redraw.
        markDirty(u.column, u.row);
        u.column = toX;
        u.row = toY;
        markDirty(u.column, u.row);
        return true;
    }
     
    public boolean scrollCamera(byte posX, byte posY) {
        boolean screenScrolled = false;
        // Keeps a two-tile margin, moving at most one tile per axis per call. With viewX 0 and
        // width 10, position 8 scrolls to viewX 1. viewX never passes mapWidth minus viewWidth.
        if (posX >= viewX + viewWidth - 2 && viewX < mapWidth - viewWidth) {
            viewX++;
            screenScrolled = true;
        } else if (posX <= viewX + 2 - 1 && viewX > 0) {
            viewX--;
            screenScrolled = true;
        }
        if (posY >= viewY + viewHeight - 2 && viewY < mapHeight - viewHeight) {
            viewY++;
            screenScrolled = true;
        } else if (posY <= viewY + 2 - 1 && viewY > 0) {
            viewY--;
            screenScrolled = true;
        }
        if (screenScrolled) setRedrawState(true);
        return screenScrolled;
    }
     
    public void markDirty(byte x, byte y) {
        // Cells left of or above the view are ignored.
        byte dx = (byte)(x-viewX), dy = (byte)(y-viewY);
        if (dx < 0 || dy < 0)
            return;
        // A pending full redraw already covers every cell.
        if (redrawState == -1)
            return;
        if (redrawState == -2) {
            // The first dirty cell starts a one-cell rectangle. Marking (3,4) and then (5,2) gives
            // x 3 to 6 and y 2 to 5, with the upper bounds exclusive.
            redrawState = dx;
            dirtyMaxX = (byte)(dx+1);
            dirtyMinY = dy;
            dirtyMaxY = (byte)(dy+1);
        } else {
            if (dx < redrawState)
                redrawState = dx;
            if (dx+1 > dirtyMaxX)
                dirtyMaxX = (byte)(dx+1);
            if (dy < dirtyMinY)
                dirtyMinY = dy;
            if (dy+1 > dirtyMaxY)
                dirtyMaxY = (byte)(dy+1);
        }
    }
         
    public void setView(byte x, byte y) {
            // Jumps only when x leaves the view, then clamps. With a map 20 wide, a view 10 wide
            // and x 17, viewX becomes 10.
            if (x >= viewX + viewWidth) {
                viewX = x;
                viewX = (byte) Math.min(viewX, mapWidth - viewWidth);
            }
            else if (x <= viewX - 1) {
                viewX = x;
                viewX = (byte)Math.max(viewX, 0);
            }
        if (y >= viewY + viewHeight) {
                viewY = y;
                viewY = (byte)Math.min(viewY, mapHeight - viewHeight);
            }
            else if (y <= viewY - 1) {
                viewY = y;
                viewY = (byte)Math.max(viewY, 0);
            }
    }
         
    public byte[] loadMap() {
        byte[] data = ResourceLoader.loadMap(mapId);
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        byte[] buf = null;
        try {
            // Format: a width byte, a height byte, then the tiles row by row. Any remaining bytes
            // are returned, or null when there are none.
            byte sizeX = dis.readByte();
            byte sizeY = dis.readByte();
            tiles = new byte[sizeY][sizeX];
            for (int y = 0; y < sizeY; y++) for (int x = 0; x < sizeX; x++)
                tiles[y][x] = dis.readByte();
            mapHeight = (byte)tiles.length;
             mapWidth = (byte)tiles[0].length;
            if (dis.available() > 0) {
                buf = new byte[dis.available()];
                dis.readFully(buf);
            }
            // Offsets depend on the map size, so they are computed after it is known.
            computeOffsets();
            return buf;
        } catch(IOException ex) { };
        return buf;
    }
     
    private void computeOffsets() {
        // A screen 176 pixels wide with a view 9 tiles wide gives (176 - 162) / 2 = 7. A map
        // narrower than the view is centred by its own width.
        if (mapWidth < viewWidth) offsetX = (byte) ((Main.canvas.getWidth() - mapWidth * 18) / 2);
        else offsetX = (byte) ((Main.canvas.getWidth() - viewWidth * 18) / 2);
        if (mapHeight < viewHeight) offsetY = (byte) ((Main.canvas.getHeight() - mapHeight * 18) / 2);
        else offsetY = (byte) ((Main.canvas.getHeight() - viewHeight * 18) / 2);
    }
         
    public void onTick() {
    }
     
    public void drawBorders(Graphics g) {
        if (redrawState == -2)
            return;
        g.setColor(0);
        int height = Main.canvas.getHeight();
        int width = Main.canvas.getWidth();
        // Paints black bars around the drawn area: top, left, right and bottom.
        g.fillRect(0, 0, width + 1, offsetY);
        g.fillRect(0, 0, offsetX, height + 1);
        g.fillRect(offsetX + Math.min(mapWidth, viewWidth) * 18, 0, width + 1, height + 1);
        g.fillRect(0, offsetY + Math.min(mapHeight, viewHeight) * 18, width + 1, height + 1);
    }
     
    public void render(Graphics g) {
        if (tileRenderer == null)
            tileRenderer = new TileImages();
        if (redrawState != -2)
            drawBorders(g);
    }
     
    public void drawCell(Graphics g, int x, int y, byte[][] unitsMap) {
        // tiles is indexed [y][x], but the unit grid is view-relative and indexed [x][y]. Any unit
        // icon is drawn over the tile.
        tileRenderer.drawSprite(g, tiles[y][x], (x - viewX) * 18 + offsetX, (y - viewY) * 18 + offsetY);
        if (unitsMap[x - viewX][y - viewY] != -1)
            tileRenderer.drawTile(g, units[unitsMap[x - viewX][y - viewY]].getIconId(), (x - viewX) * 18 + offsetX, (y - viewY) * 18 + offsetY);
    }
     
    public byte[][] buildUnitGrid(short flagValue, short flagMask) {
        // An entry of -1 means no visible unit. When two units share a cell, the later index wins.
        // Indices are stored as bytes.
        byte[][] unitsMap = new byte[viewWidth][viewHeight];
        for (int x = 0; x < viewWidth; x++) {
            for (int y = 0; y < viewHeight; y++) {
                unitsMap[x][y] = -1;
            }
        }
         
        for (int i = 0; i < units.length; i++) {
            MapObject u = units[i];
            if (u != null && u.matchesFlags(flagValue, flagMask) && isInView(units[i].column, units[i].row))
                unitsMap[units[i].column-viewX][units[i].row-viewY] = (byte)i;
        }
        return unitsMap;
    }
}
