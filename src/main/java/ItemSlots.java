/*
 * Tracks quest slots from ResourceLoader.loadQuests with two flag arrays. A slot that is present
 * but not opened is fresh. One that is opened but not ready is viewed. One that is present and
 * ready can be taken, and take removes it. One that is removed and ready is consumed. Slots become
 * ready through advanceCounter for category 0, which counts down duration, activateTyped for
 * category 1 on a given map, and activateByCode for category 2. save and load share one layout:
 * three bitmaps (ready, opened, present) followed by the durations of the category-0 slots still
 * present.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class ItemSlots {
    /**
     * A null entry marks a taken slot.
     */
    private Effect[] slots;
    private boolean[] ready;
    private boolean[] opened;
    
    public ItemSlots() {
        // The number of slots fixes the length of both flag arrays and of every saved bitmap.
        slots = ResourceLoader.loadQuests();
        
        ready = new boolean[slots.length];
        opened = new boolean[slots.length];
        for (byte i = 0; i < slots.length; i++) {
            ready[i] = false;
            opened[i] = false;
        }
    }
    
    /**
     * Bit 0 of each byte holds the lowest index, with eight slots per byte. With 10 slots, each
     * bitmap is 2 bytes, and the second byte uses only bits 0 and 1. Any exception, such as a
     * stream that ends early, stops reading and keeps the values already in place.
     */
    public void load(DataInputStream buffer) {
        try {
            int index = 0;
            while (index < slots.length) {
                byte status = buffer.readByte();
                int bit = 0;
                while ((bit < 8) && (index != slots.length)) {
                    if ((status & (1 << bit)) == 0) {
                        ready[index] = false;
                    } else {
                        ready[index] = true;
                    }
                    index++;
                    bit++;
                }
            }

            index = 0;
            while (index < slots.length) {
                byte status = buffer.readByte();
                int bit = 0;
                while ((bit < 8) && (index != slots.length)) {
                    if ((status & (1 << bit)) == 0) {
                        opened[index] = false;
                    } else {
                        opened[index] = true;
                    }
                    index++;
                    bit++;
                }
            }

            // The presence bitmap can only clear slots. A clear bit removes the slot, and a set
            // bit leaves the entry as it already was.
            index = 0;
            while (index < slots.length) {
                byte status = buffer.readByte();
                int bit = 0;
                while ((bit < 8) && (index != slots.length)) {
                    if ((status & (1 << bit)) == 0) {
                        slots[index] = null;
                    }
                    index++;
                    bit++;
                }
            }

            // Must follow the presence bitmap. save writes durations only for present category-0
            // slots, and this test picks the same slots only after the null entries have been
            // applied.
            for (index = 0; index < slots.length; ++index) {
                if ((slots[index] != null) && (slots[index].category == 0)) {
                    slots[index].duration = buffer.readByte();
                }
            }
        } catch (Exception e) {}
    }
    
    public void save(DataOutputStream buffer) {
        try {
            int index = 0;
            while (index < slots.length) {
                byte status = 0;
                int bit = 0;
                while ((bit < 8) && (index != slots.length)) {
                    if (ready[index]) {
                        status = (byte)(status | (1 << bit));
                    }
                    index++;
                    bit++;
                }
                buffer.writeByte(status);
            }

            index = 0;
            while (index < slots.length) {
                byte status = 0;
                int bit = 0;
                while ((bit < 8) && (index != slots.length)) {
                    if (opened[index]) {
                        status = (byte)(status | (1 << bit));
                    }
                    index++;
                    bit++;
                }
                buffer.writeByte(status);
            }

            index = 0;
            while (index < slots.length) {
                byte status = 0;
                int bit = 0;
                while ((bit < 8) && (index != slots.length)) {
                    if (slots[index] != null) {
                        status = (byte)(status | (1 << bit));
                    }
                    index++;
                    bit++;
                }
                buffer.writeByte(status);
            }

            // One byte is written for each present category-0 slot, in index order.
            for (index = 0; index < slots.length; ++index) {
                if ((slots[index] != null) && (slots[index].category == 0)) {
                    buffer.writeByte(slots[index].duration);
                }
            }
        } catch (Exception e) {}
    }
    
    public boolean isFresh(byte eventId) {
        if (slots[eventId] == null) return false;
        if (opened[eventId]) return false;
        return true;
    }
    
    public void markOpened(byte eventId) {
        opened[eventId] = true;
    }
    
    public boolean isViewed(byte eventId) {
        if (slots[eventId] == null) return false;
        if (!opened[eventId]) return false;
        if (ready[eventId]) return false;
        return true;
    }
    
    /**
     * This is the only method that removes a slot. It succeeds only when the slot is both present
     * and ready.
     */
    public boolean take(byte eventId) {
        boolean result = (slots[eventId] != null) && ready[eventId];
        if (result) {
            slots[eventId] = null;
        }
        return result;
    }
    
    public boolean isConsumed(byte eventId) {
        if (slots[eventId] != null) return false;
        if (!ready[eventId]) return false;
        return true;
    }
    
    /**
     * Presence is not checked, so a slot that has been taken still counts as ready. Gates without
     * a key rely on this.
     */
    public boolean isReady(byte eventId) {
        return ready[eventId];
    }
    
    /**
     * Only the first category-0 slot on this map whose extraValues contain value is counted down,
     * and it becomes ready when duration reaches exactly 0. With a duration of 3, the third
     * matching call marks it ready.
     */
    public void advanceCounter(byte mapId, short value) {
        for (byte slotIndex = 0; slotIndex < slots.length; slotIndex++) {
            if (slots[slotIndex] != null && slots[slotIndex].category == 0 && slots[slotIndex].subtype == mapId) {
                for (byte i = 0; i < slots[slotIndex].extraValues.length; i++) {
                    if (slots[slotIndex].extraValues[i] == value) {
                        if (--slots[slotIndex].duration == 0) {
                            ready[slotIndex] = true;
                            ((LevelMap)ScreenManager.instance.world).updateObjects();
                        }
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Only the first category-1 slot on the given map whose value equals value is made ready.
     */
    public void activateTyped(byte mapId, short value) {
        for (byte slotIndex = 0; slotIndex < slots.length; slotIndex++) {
            if (slots[slotIndex] != null && slots[slotIndex].category == 1 && slots[slotIndex].subtype == mapId) {
                if (slots[slotIndex].value == value) {
                    ready[slotIndex] = true;
                    ((LevelMap)ScreenManager.instance.world).updateObjects();
                    return;
                }
            }
        }
    }
    
    /**
     * Unlike the other two, this search is not limited to a map.
     */
    public void activateByCode(short code) {
        for (byte slotIndex = 0; slotIndex < slots.length; slotIndex++) {
            if (slots[slotIndex] != null && slots[slotIndex].category == 2) {
                if (slots[slotIndex].value == code) {
                    ready[slotIndex] = true;
                    ((LevelMap)ScreenManager.instance.world).updateObjects();
                    return;
                }
            }
        }
    }
    
    /**
     * Returns the first id that is not consumed. For {3, 4} with 3 consumed, it returns 4. If all
     * are consumed, it returns the last id. Callers in Creature2 pass only non-empty arrays.
     */
    public byte firstAvailable(byte[] eventIds) {
        int i = 0;
        while (i < eventIds.length) {
            if (!isConsumed(eventIds[i])) {
                return eventIds[i];
            }
            i++;
        }
        return eventIds[eventIds.length - 1];
    }
}
