/*
 * Base class for map units. It holds a cell, an occupant type loaded from resources, a move code
 * that move consumes, and 16 flag bits. move either steps to a neighbouring cell or bumps whatever
 * is there. Its handlers return false or do nothing, so behaviour comes from subclasses such as
 * Creature2.
 */
import javax.microedition.lcdui.Canvas;

public class MapObject implements Callback {
    public byte column;
    public byte row;
    public TileMap map;
    public UnitType occupant;
    public short flags;
    /**
     * A Canvas game-action code set by setMoveCode and cleared by move, or by
     * Creature2.attackNearby.
     */
    public byte moveCode;
    private byte ticks;
    
    /**
     * occupant is loaded only when loadData is true, and otherwise it stays null.
     */
    public MapObject(short itemId, TileMap world, byte startCol, byte startRow, boolean loadData) {
        column = startCol;
        row = startRow;
        ticks = 0;
        map = world;
        if (loadData) {
            occupant = ResourceLoader.loadObject(itemId, true);
        }
        moveCode = 0;
        flags = 0;
    }
    
    public void setMoveCode(byte code) {
        moveCode = code;
    }
    
    /**
     * Codes LEFT, RIGHT, UP and DOWN step one cell that way. Any other code leaves the object in
     * place. The code is cleared before the move is tried.
     */
    public boolean move() {
        byte targetCol = column;
        byte targetRow = row;
        if (moveCode == Canvas.LEFT) {
            targetCol = (byte)(column - 1);
        } else if (moveCode == Canvas.RIGHT) {
            targetCol = (byte)(column + 1);
        } else if (moveCode == Canvas.UP) {
            targetRow = (byte)(row - 1);
        } else if (moveCode == Canvas.DOWN) {
            targetRow = (byte)(row + 1);
        }
        
        // Only the four direction codes clear moveCode. Any other code, such as FIRE, stays in
        // place for a later attackNearby.
        if ((targetCol != column) || (targetRow != row)) {
            moveCode = 0;
            // If the step is refused, the code falls through to bumping whatever stands on the
            // target cell.
            if (blocksMovement() && map.moveUnit(this, targetCol, targetRow)) {
                return true;
            }
            
            MapObject[] hitTargets = new MapObject[1];
            // At most one object on the target cell receives onBumpAt, and move still reports
            // false.
            if (map.collectTargetsInRange(targetCol, targetRow, (byte)0, (byte)0, (short)0, (short)512, hitTargets, (byte)1) > 0) {
                hitTargets[0].onBumpAt(this, (short)0, (short)0);
            }
        }
        return false;
    }
    
    public boolean blocksMovement() {
        return true;
    }
    
    public void clearState() {
    }
    
    public short getIconId() {
        return occupant.iconId;
    }
    
    public boolean attackNearby() {
        return false;
    }
    
    public boolean onBump(MapObject sender) {
        return false;
    }
    
    public boolean onBumpAt(MapObject sender, short col, short row) {
        return false;
    }
    
    public void onEvent(String action, long param) {
    }
    
    /**
     * Only the bits set in the mask are replaced. Flags 1010 with mask 0110 and value 0100 give
     * 1000 | 0100 = 1100.
     */
    public void applyFlags(short flagValue, short flagMask) {
        flags = (short)((flags & ~flagMask) | (flagValue & flagMask));
    }
    
    /**
     * Only the masked bits are compared, so a mask of 0 always matches.
     */
    public boolean matchesFlags(short flagValue, short flagMask) {
        short maskedSelf = (short)(flags & flagMask);
        short maskedValue = (short)(flagValue & flagMask);
        return (maskedSelf == maskedValue);
    }
    
    public void checkPickup() {
    }
    
    public boolean isDefeated() {
        return false;
    }
}
