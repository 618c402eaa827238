/**
 * A map object that removes itself from its map after a fixed number of clearState calls.
 */
public class TimedSprite extends MapObject {

    private byte ticksLeft;

    public boolean attackNearby() {
        return true;
    }

    public TimedSprite(short spriteId, TileMap map, byte x, byte y, byte ticks) {
        super(spriteId, map, x, y, true);
        ticksLeft = ticks;
        flags = 512;
    }

    /**
     * Starting from ticks = 2, the count goes 1, 0, −1, so removal happens on the third call. A
     * negative start is never removed.
     */
    public void clearState() {
        if (ticksLeft >= 0) {
            --ticksLeft;
            if (ticksLeft < 0) {
                map.removeUnit(this);
            }
        }
    }

}
