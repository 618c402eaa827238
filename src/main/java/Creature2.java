/*
 * A map unit whose reaction to being bumped depends on its occupant's kind: 7 is an attacker, 8 a
 * character or merchant, 11 a recruit, 2, 3, 5 and 6 are items, 4 is a spell book and 10 is a
 * gate. onBump and onBumpAt open a TextDialog with this unit as its callback, and the reply comes
 * back through onEvent, which takes the item, opens the shop, pays a quest reward, starts the
 * battle or learns the spell. pendingQuest links the two steps: resolveQuestDialog sets it when a
 * quest is taken, and payQuestReward clears it once the reward is paid. Only a unit whose occupant
 * has typeId 0 moves or attacks, and each successful step records the cell it left in prevColumn
 * and prevRow, which GameSave reads back.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;

public class Creature2 extends MapObject {
    /**
     * Slot id whose reward is owed when the current dialog closes, or -1 for none. It is set only
     * in resolveQuestDialog and reset only in payQuestReward.
     */
    private byte pendingQuest;
    /**
     * Cell held before the last successful move. GameSave.storeState writes it when saveHeroPos is
     * true, and buildLevel seeds it from the save header.
     */
    public byte prevColumn;
    public byte prevRow;
    
    /**
     * The previous cell starts equal to the start cell, so a save made before any step still
     * records a cell the unit really stood on.
     */
    public Creature2(short itemId, TileMap world, byte startCol, byte startRow) {
        super(itemId, world, startCol, startRow, true);
        pendingQuest = -1;
        prevColumn = startCol;
        prevRow = startRow;
    }
    
    /**
     * The current cell is copied before super.move can relocate the unit, and it is recorded only
     * on success. A blocked step or a bump leaves prevColumn and prevRow unchanged.
     */
    public boolean move() {
        if (occupant.typeId == 0) {
            byte backupCol = column;
            byte backupRow = row;
            if (super.move()) {
                prevColumn = backupCol;
                prevRow = backupRow;
                return true;
            }
        }
        return false;
    }
    
    /**
     * The ring is searched with onBump first, so a hostile neighbour takes priority over talking
     * to or picking up anything next to it.
     */
    public boolean attackNearby() {
        if (occupant.typeId != 0) {
            return false;
        }
        
        boolean didAttack = false;
        byte hitCount;
        MapObject[] targets = new MapObject[8];
        // Collects up to 8 objects in the 1-cell ring around this creature. onBump is tried first,
        // and onBumpAt only under move code FIRE.
        hitCount = map.collectTargetsInRange(column, row, (byte)1, (byte)1, (short)0, (short)0, targets, (byte)8);
        
        // The search stops at the first target that reports a hit. Each call can open a dialog, so
        // at most one opens per call.
        byte i = 0;
        while (i < hitCount) {
            if (targets[i].onBump(this)) {
                didAttack = true;
                break;
            }
            i++;
        }
        
        // Takes part only when the bump pass found nothing and the stored code is FIRE.
        // MapObject.move leaves a non-direction code in place so that it can reach this check.
        if ((!didAttack) && (moveCode == Canvas.FIRE)) {
            i = 0;
            while (i < hitCount) {
                if (targets[i].onBumpAt(this, column, row)) {
                    didAttack = true;
                    break;
                }
                i++;
            }
        }
        
        // The move code is cleared even when nothing is hit, so one use of FIRE never repeats.
        moveCode = 0;
        return didAttack;
    }
    
    /**
     * Only kind 7 reacts. Closing the dialog runs the kind-7 branch of onEvent, which saves and
     * restarts the game. The three descending tones block the calling thread for about 200 + 200 +
     * 600 = 1000 ms, and any error from the tones or the sleeps is ignored.
     */
    public boolean onBump(MapObject other) {
        if (occupant.kind == 7) {
            ListNode msg = new ListNode();
            msg.text = "На вас напали : " + occupant.name + "!";
            
            new TextDialog(msg, this);
            
            try {
                Manager.playTone(52, 200, 90);
                Thread.sleep(200L);
                Manager.playTone(48, 200, 90);
                Thread.sleep(200L);
                Manager.playTone(46, 600, 90);
                Thread.sleep(600L);
            } catch (Exception e) {}

            return true;
        }
        return false;
    }
    
    /**
     * Picks the dialog for the current stage of the first unfinished slot in the chain. take also
     * records pendingQuest so that onEvent can pay out the reward. If no stage matches, the result
     * is null.
     */
    private ListNode resolveQuestDialog(byte[] slotIds) {
        ListNode dialogResult = null;
        // If every slot in the chain is consumed, firstAvailable returns the last id, so a
        // finished chain keeps showing that slot's use dialog.
        byte slotId = GameSave.instance.inventory.quests.firstAvailable(slotIds);
        
        // A slot moves through the stages fresh, viewed, taken and consumed. A fresh slot shows
        // inspectId and is marked opened. An opened slot that is not ready shows talkId. take is
        // tried only after both read-only checks fail, because a true result clears the slot. Once
        // cleared and ready, the slot shows useId.
        if (GameSave.instance.inventory.quests.isFresh(slotId)) {
            Encounter quest = ResourceLoader.loadQuest(slotId);
            dialogResult = ResourceLoader.loadStrings(quest.inspectId);
            GameSave.instance.inventory.quests.markOpened(slotId);
        } else if (GameSave.instance.inventory.quests.isViewed(slotId)) {
            Encounter quest = ResourceLoader.loadQuest(slotId);
            dialogResult = ResourceLoader.loadStrings(quest.talkId);
        } else if (GameSave.instance.inventory.quests.take(slotId)) {
            pendingQuest = slotId;
            Encounter quest = ResourceLoader.loadQuest(slotId);
            dialogResult = ResourceLoader.loadStrings(quest.takeId);
        } else if (GameSave.instance.inventory.quests.isConsumed(slotId)) {
            Encounter quest = ResourceLoader.loadQuest(slotId);
            dialogResult = ResourceLoader.loadStrings(quest.useId);
        }
        
        return dialogResult;
    }
    
    /**
     * Each handled kind opens one dialog and returns true. Any other kind returns false, so the
     * search in attackNearby moves on to the next target.
     */
    public boolean onBumpAt(MapObject other, short x, short y) {
        if (occupant.kind == 8) {
            CharacterRecord person = (CharacterRecord)ResourceLoader.loadObject(occupant.typeId, false);
            ListNode dialogResult = null;
            
            // A level-1 character is a merchant, and no quest dialog is resolved for it, so
            // pendingQuest stays -1 for merchants. This text sets checked, as the item and
            // spell-book prompts do. The gate notice leaves it false.
            if (person.level == 1) {
                dialogResult = new ListNode();
                dialogResult.text = "Добро пожаловать в Магазин.  Начнём торговать?постоянн.клиентам скидки";
                dialogResult.checked = true;
            } else if (person.questIds.length == 0) {
                dialogResult = ResourceLoader.loadStrings(person.dialogId);
                GameSave.instance.inventory.quests.markOpened((byte)occupant.typeId);
            } else {
                dialogResult = resolveQuestDialog(person.questIds);
            }
            
            new TextDialog(dialogResult, this);
            return true;
            
        } else if (occupant.kind == 11) {
            DataRecord recruit = (DataRecord)ResourceLoader.loadObject(occupant.typeId, false);
            ListNode dialogResult = null;
            
            if (recruit.questIds.length == 0) {
                dialogResult = ResourceLoader.loadStrings(recruit.dialogId);
                GameSave.instance.inventory.quests.markOpened((byte)occupant.typeId);
            } else {
                dialogResult = resolveQuestDialog(recruit.questIds);
            }
            
            new TextDialog(dialogResult, this);
            return true;
            
        } else if (occupant.kind == 2 || occupant.kind == 3 || occupant.kind == 5 || occupant.kind == 6) {
            ListNode confirm = new ListNode();
            // The take prompt is offered only below 20 items. onEvent checks the count again
            // before adding.
            if (GameSave.instance.inventory.countItems() < 20) {
                confirm.text = "Вы нашли : " + occupant.name + ". Взять это?";
                confirm.checked = true;
                
            } else {
                confirm.text = "У вас слишком много предметов.  Попробуйте снять некоторые предметы.\n";
            }
            
            new TextDialog(confirm, this);
            // The tones start after the dialog has been built and block for about 1200 ms.
            playFindSound();

            return true;
            
        } else if (occupant.kind == 4) {
            ListNode notice = new ListNode();
            notice.text = "Вы Нашли " + occupant.name + " Книга заклинаний. Изучить сейчас?";
            notice.checked = true;
            
            new TextDialog(notice, this);
            playFindSound();

            return true;
            
        } else if (occupant.kind == 10) {
            // checkPickup removes this gate once its quest condition holds.
            ListNode notice = new ListNode();
            notice.text = "Вы не можете пройти сюда.  Возращайтесь когда вам дадут квесты,которые надо выполн.в этой зоне...\n ";
            notice.checked = false;
            new TextDialog(notice, this);
            return true;
        }
        
        return false;
    }
    
    /**
     * Three rising tones of 300, 300 and 600 ms. Each sleep matches its tone's length so the tones
     * do not overlap.
     */
    public void playFindSound() {
        try {
            Manager.playTone(57, 300, 90);
            Thread.sleep(300L);
            Manager.playTone(62, 300, 90);
            Thread.sleep(300L);
            Manager.playTone(67, 600, 90);
            Thread.sleep(600L);
        } catch (Exception e) {}
    }
    
    /**
     * Runs when a dialog opened by this unit closes, and it dispatches on the same occupant kinds
     * as onBumpAt.
     */
    public void onEvent(String action, long param) {
        if ((occupant.kind == 2) || (occupant.kind == 3) || (occupant.kind == 5) || (occupant.kind == 6)) {
            // Param 0 means the dialog was confirmed. The unit leaves the map only when addItem
            // succeeds.
            if ((param == 0L) && (GameSave.instance.inventory.countItems() < 20)) {
                // The unit leaves the map only after addItem accepts it. activateTyped then uses
                // header[0] as the current map id to make matching category-1 slots ready.
                if (GameSave.instance.inventory.addItem(occupant.typeId, (byte)1)) {
                    map.removeUnit(this);
                    GameSave.instance.inventory.quests.activateTyped(GameSave.instance.header[0], occupant.typeId);
                }
            }
            return;
            
        } else if (occupant.kind == 8) {
            CharacterRecord person = (CharacterRecord)ResourceLoader.loadObject(occupant.typeId, false);
            // Param 0 on a merchant opens the shop. Any other reply, or any non-merchant, pays a
            // reward owed from the quest chain.
            if ((param == 0L) && (person.level == 1)) {
                ShopScreen shoppingScreen = new ShopScreen((byte)2);
                shoppingScreen.merchant = person;
                shoppingScreen.step();
            } else if (pendingQuest != -1) {
                payQuestReward(person.questIds);
            }
            
            // A locked character is removed after its dialog, whichever branch ran above.
            if (person.locked) {
                map.removeUnit(this);
            }
            return;
            
        } else if (occupant.kind == 11) {
            DataRecord recruit = (DataRecord)ResourceLoader.loadObject(occupant.typeId, false);
            // A recruit with no quests joins at once. With quests, it joins only when the owed
            // slot is the last id in its chain, and the reward is paid either way. For questIds
            // {3, 4}, pendingQuest 3 pays the reward and the recruit stays, while 4 adds the slot,
            // removes the unit and pays the reward.
            if ((pendingQuest == -1) & (recruit.questIds.length == 0)) {
                GameSave.instance.inventory.addSlot(occupant.typeId);
                map.removeUnit(this);
                
            } else if (pendingQuest != -1) {
                if (pendingQuest == recruit.questIds[recruit.questIds.length - 1]) {
                    GameSave.instance.inventory.addSlot(occupant.typeId);
                    map.removeUnit(this);
                }
                payQuestReward(recruit.questIds);
            }
            return;
            
        } else if (occupant.kind == 7) {
            // Saves, then rebuilds the game, with encounterId holding this enemy for the fanfare
            // after the restart.
            Main.instance.saveRecord((byte)0);
            // storeState(false) stores the cursor unit's current cell, not this unit's cell and
            // not prevColumn or prevRow. GameSave.playFanfare later reads encounterId to count the
            // win and show its loot.
            map.removeUnit(this);
            map.tileRenderer.reset();
            
            GameSave.instance.encounterId = occupant.typeId;
            GameSave.instance.battleMapId = ((LevelMap)map).battleMapId;
            GameSave.instance.storeState((LevelMap)map, false);
            Main.instance.restartGame();
            return;
            
        } else if ((occupant.kind == 4) && (param == 0L)) {
            // Only Да (param 0) learns the spell; Неа leaves the book on the map.
            UnitTemplate spell = (UnitTemplate)ResourceLoader.loadObject(occupant.typeId, false);
            GameSave.instance.applyLesson(spell);
            map.removeUnit(this);
            return;
        }
    }
    
    /**
     * Only the final slot of the chain marks the occupant's own typeId slot as opened.
     */
    private void payQuestReward(byte[] slotIds) {
        if (pendingQuest == slotIds[(slotIds.length - 1)]) {
            GameSave.instance.inventory.quests.markOpened((byte)occupant.typeId);
        }
        
        ((LevelMap)map).updateObjects();
        // The reward is loaded from pendingQuest before the reset, and the reset comes last so the
        // reward is paid only once. The experience is paid when the announcement dialog calls
        // GameSave.onEvent.
        Encounter quest = ResourceLoader.loadQuest(pendingQuest);
        GameSave.instance.announceFound(quest.rewardIds, quest.rewardExperience);
        pendingQuest = -1;
    }
    
    /**
     * A keyed gate opens only after its slot has been taken, which makes it consumed. A gate
     * without a key opens as soon as its slot is ready. No other kind reacts here.
     */
    public void checkPickup() {
        if (occupant.kind == 10) {
            Gate door = (Gate)ResourceLoader.loadObject(occupant.typeId, false);
            if ((door.requiresKey) && (GameSave.instance.inventory.quests.isConsumed(door.questId))) {
                map.removeUnit(this);
                return;
            } else if ((!door.requiresKey) && (GameSave.instance.inventory.quests.isReady(door.questId))) {
                map.removeUnit(this);
                return;
            }
        }
    }
}
