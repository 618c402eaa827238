/*
 * Holds the game state: a three-byte header, the Inventory, and up to 115 raw level records. save
 * writes the header, the inventory bytes and then the non-null records, in index order, to a
 * RecordStore, and load reads them back in that same order and rebuilds the LevelMap. The
 * constructor publishes the object in the static instance field, which Creature2 and ItemSlots
 * use. Rewards go through announceFound: the experience waits in pendingExperience until the
 * reward dialog calls onEvent.
 */
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

public class GameSave implements Callback {
    /**
     * load places each record at the index given by its first byte, so that byte must be the
     * record's own index, below 115.
     */
    private byte[][] records;
    public byte[] header; // levelId, posX, posY
    public byte battleMapId;
    public short encounterId;
    /**
     * Set by announceFound, then paid and zeroed in onEvent, so each announcement pays its
     * experience only once.
     */
    private short pendingExperience;
    public static GameSave instance = null;
    public Inventory inventory;
    
    public GameSave() {
        pendingExperience = 0;
        instance = this;
        // Both arrays must exist before reset, which writes into each of them.
        records = new byte[115][];
        header = new byte[3];
        reset();
    }
    
    public void setRecord(byte index, byte[] data) {
        records[index] = data;
    }
    
    public byte[] getRecord(byte index) {
        return records[index];
    }
    
    /**
     * Returns false when a record could not be written, so the caller knows the slot is partial.
     */
    public boolean save(RecordStore recordStore) {
        // Discard records from the start up to the boundary index that matches the current level
        byte i = 0;
        // Example: with header[0] = 30, the clauses for 16 and 26 hold, but the stop at i == 26
        // applies because 30 < 34, so records 0 to 25 are cleared. A level below 16 clears
        // nothing, and a level of 75 or more clears all 115.
        while ((i < records.length) && (header[0] >= 16) && ((header[0] >= 26) || (i != 16)) && ((header[0] >= 34) || (i != 26)) && ((header[0] >= 43) || (i != 34)) && ((header[0] >= 50) || (i != 43)) && ((header[0] >= 55) || (i != 50)) && ((header[0] >= 65) || (i != 55)) && ((header[0] >= 75) || (i != 65))) {
            records[i] = null;
            i++;
        }
        
        try {
            // load expects the header at record id 1 and the inventory at id 2, which holds when
            // the store is empty before saving.
            recordStore.addRecord(header, 0, 3);
            byte[] inventoryBytes = inventory.toBytes();
            recordStore.addRecord(inventoryBytes, 0, inventoryBytes.length);

            for (i = 0; i < records.length; i++) {
                if (records[i] != null) {
                    recordStore.addRecord(records[i], 0, records[i].length);
                }
            }
            // Any exception, such as a full store, returns false after whatever records were
            // already added.
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    public LevelMap load(RecordStore recordStore) {
        try {
            // reset runs first, so any record index missing from the store stays null.
            reset();
            
            byte[] headerData = recordStore.getRecord(1);
            // The level is built from the stored bytes, and that same array then becomes the
            // header.
            LevelMap level = buildLevel(headerData);
            header = headerData;
            
            inventory.fromBytes(recordStore.getRecord(2));
            
            // Records are read from id 3 through getNumRecords, so their ids must run without
            // gaps.
            for (int i = 3; i <= recordStore.getNumRecords(); i++) {
                byte[] recordData = recordStore.getRecord(i);
                records[recordData[0]] = recordData;
            }
            
            level.enter();
            return level;
        } catch (Exception e) {
            // Any failure returns null. The reset above has already replaced the in-memory state.
            return null;
        }
    }
    
    /**
     * Rebuilds the level from the current header without reading storage, which suits the state
     * left by storeState.
     */
    public LevelMap resumeGame() {
        LevelMap level = buildLevel(header);
        level.enter();
        return level;
    }
    
    private LevelMap buildLevel(byte[] headerData) {
        // Each cell is 18 pixels square. A 240 by 320 screen gives 13 columns (240 / 18 = 13.3)
        // and 17 rows (320 / 18 = 17.7).
        byte cellCount = (byte)(Main.canvas.getWidth() / 18);
        byte rowCount = (byte)(Main.canvas.getHeight() / 18);
        LevelMap level = new LevelMap(headerData[0], cellCount, rowCount);
        level.loadMap();
        
        // The previous cell is set to the same cell, so a storeState(true) made before any step
        // keeps this position. The cast requires the cursor unit to be a Creature2.
        level.cursorUnit.column = headerData[1];
        level.cursorUnit.row = headerData[2];
        ((Creature2)level.cursorUnit).prevColumn = headerData[1];
        ((Creature2)level.cursorUnit).prevRow = headerData[2];
        return level;
    }
    
    /**
     * The default header is map 0 at column 1, row 3, with a new Inventory whose first slot has
     * been started.
     */
    public void reset() {
        for (byte i = 0; i < records.length; i++) {
            records[i] = null;
        }
        
        inventory = new Inventory();
        inventory.startFirstSlot();
        
        header[0] = 0;
        header[1] = 1;
        header[2] = 3;
    }
    
    /**
     * With saveHeroPos, the cell before the last step is stored, not the current cell.
     */
    public void storeState(LevelMap level, boolean saveHeroPos) {
        header[0] = level.mapId;
        
        if (saveHeroPos) {
            header[1] = ((Creature2)level.cursorUnit).prevColumn;
            header[2] = ((Creature2)level.cursorUnit).prevRow;
        } else {
            header[1] = level.cursorUnit.column;
            header[2] = level.cursorUnit.row;
        }
        
        level.saveState();
    }
    
    /**
     * The tones take about 200 + 200 + 200 + 400 = 1000 ms. announceFound has already set up the
     * experience, which is paid when its dialog closes.
     */
    public void playFanfare() {
        // Counts the encounter toward category-0 slots of the current level before the reward
        // is shown.
        inventory.quests.advanceCounter(header[0], encounterId);
        
        Artifact encounter = (Artifact) ResourceLoader.loadObject(encounterId, false);
        announceFound(encounter.lootIds, encounter.experience);
        
        try {
            Manager.playTone(64, 200, 90);
            Thread.sleep(200L);
            Manager.playTone(68, 200, 90);
            Thread.sleep(200L);
            
            Manager.playTone(78, 200, 90);
            Thread.sleep(200L);
            
            Manager.playTone(76, 400, 90);
            Thread.sleep(400L);
        } catch (Exception e) {}
    }
    
    /**
     * The experience is stored before any dialog is shown, because the payout happens in onEvent.
     * Two ordinary items give their names separated by a comma and ending in a period.
     */
    public void announceFound(short[] itemIds, short experience) {
        pendingExperience = experience;
        
        if (itemIds.length != 0) {
            ListNode text = new ListNode();
            text.text = "Вы Нашли : ";
            
            for (int i = 0; i < itemIds.length; i++) {
                UnitType item = ResourceLoader.loadObject(itemIds[i], false);
                // A spell book hands off to applyLesson and returns at once, so no ids after it
                // are processed. Its dialog still pays the experience through onEvent.
                if (item.kind == 4) {
                    applyLesson((UnitTemplate)item);
                    return;
                }
                
                inventory.addItem(itemIds[i], (byte)1);
                // Each added item also makes ready any matching category-1 slot on the current
                // map.
                instance.inventory.quests.activateTyped(instance.header[0], itemIds[i]);
                
                text.text = text.text + item.name;
                if (i == itemIds.length - 1) {
                    text.text = text.text + ".";
                } else {
                    text.text = text.text + ", ";
                }
            }
            
            new TextDialog(text, this);
        } else {
            // With no items, no dialog is shown, so onEvent is called directly to pay the
            // experience.
            onEvent("", 0L);
        }
    }
    
    /**
     * Ends by opening a dialog with this object as its callback, so pending experience is paid
     * when that dialog closes.
     */
    public void applyLesson(UnitTemplate spell) {
        ListNode msg = new ListNode();
        
        // Which of the four slot groups gets opened depends on the type id, using its effect as
        // the slot index. Other ids open nothing and print "null learnt".
        if (spell.typeId == 42 || spell.typeId == 44 || spell.typeId == 45) {
            msg.text = "Оран";
            inventory.slots[0].setFlag(spell.effect);
        } else if (spell.typeId == 43) {
            msg.text = "Оран и физбан";
            inventory.slots[0].setFlag(spell.effect);
            inventory.slots[3].setFlag(spell.effect);
        } else if (spell.typeId == 46 || spell.typeId == 49) {
            msg.text = "Кара";
            inventory.slots[1].setFlag(spell.effect);
        } else if (spell.typeId == 47 || spell.typeId == 48) {
            msg.text = "Кара и фризби";
            inventory.slots[1].setFlag(spell.effect);
            inventory.slots[3].setFlag(spell.effect);
        }
        
        msg.text = msg.text + " learnt " + spell.name + ".";
        new TextDialog(msg, this);
    }
    
    /**
     * The action and the param are ignored. Only a non-zero pending amount is awarded.
     */
    public void onEvent(String action, long param) {
        if (pendingExperience != 0) {
            inventory.awardExperience(pendingExperience);
            pendingExperience = 0;
        }
    }
}
