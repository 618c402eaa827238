/*
 * Turns a PlayerStats record into a battle unit and runs its key-driven turn. onTick derives every
 * combat value from the stats and the weapon. It runs once in the constructor and again whenever
 * it is called. Choosing a command either fills the shared targets buffer and sets pendingAction,
 * or opens a menu screen. After that, attackNearby sends key codes to executeSelected until FIRE
 * applies the action or a GAME key cancels it by zeroing targetCount. Status text is written to
 * the game's label fields.
 */
import javax.microedition.lcdui.Canvas;

public class CombatUnit extends Creature implements Callback {
    /**
     * Source of every derived combat value. Its template also becomes this unit's occupant.
     */
    private PlayerStats stats;
    /**
     * Holds nine entries, the same limit passed to each collectTargetsInRange call. It is filled
     * by chooseTargets or by the strike branch of performAction.
     */
    private Creature[] targets;
    /**
     * A nonzero count puts the unit in target-selection mode; attackNearby checks it first on each
     * step.
     */
    private byte targetCount;
    private byte selectedIndex;
    /**
     * Action code passed to onBumpAt: 1 for a spell, 2 for a strike, 3 for an item.
     */
    private byte pendingAction;
    /**
     * Only chooseTargets writes this field. The strike branch leaves whatever value was stored
     * last.
     */
    private short attackPower;
     
    public CombatUnit(short typeId, BattleMap map, PlayerStats stats, byte column, byte row) {
        super(typeId, map, column, row, false);
        this.stats = stats;
        // The occupant is the stats template, so the skip message in performAction shows the
        // template's icon.
        this.occupant = this.stats.template;
        this.targets = new Creature[9];
        this.targetCount = 0;
        applyFlags((short)256, (short)256);
        // The derived maxima are set before restoreStats is called.
        onTick();
        restoreStats();
    }
     
    public void onTick() {
        // Stat indices follow PlayerStats.statNames: 3 is hit points and 4 is magic points.
        maxHealth = this.stats.getStat(3);
        maxStamina = this.stats.getStat(4);
        // Integer halving, so stat 1 of 15 gives 7. Mana is spent one per move and compared
        // against action costs.
        maxMana = (byte)(this.stats.getStat(1)/2);
        // For example, stat 1 of 12, stat 0 of 10 and level 3 give 12 + 5 + 3 = 20.
        accuracy = (byte)(this.stats.getStat(1) + this.stats.getStat(0)/2 + this.stats.level);
        Equipment weapon = this.stats.getWeapon();
        // Weapon damage is scaled by stat 0 in tenths. A weapon of 6 with stat 0 of 15 gives 90 /
        // 10 = 9.
        damage = (byte)(weapon.damage*this.stats.getStat(0)/10);
        range = weapon.range;
        // For example, stat 1 of 12 and total armour of 10 give 4 + 2 = 6.
        armor = (byte)(this.stats.getStat(1)/3 + this.stats.getTotalArmor()/4);
        bonus = (byte)this.stats.getStat(2);
        spellMask = stats.abilityFlags;
        // Level 3 with stat 2 of 16 gives 3 + 8 / 4 = 5. Because Java division truncates toward
        // zero, stat 2 of 5 adds -3 / 4 = 0.
        resistance = (byte)(this.stats.level + (this.stats.getStat(2)-8)/4);
        // Current health and stamina are passed back through the setters now that the maxima may
        // have changed.
        setHealth(health);
        setStamina(stamina);
        refreshVision();
    }
     
    /**
     * Highlights the current target, then handles the move: UP/LEFT and DOWN/RIGHT cycle the
     * selection with wrap-around, GAME_A..GAME_D cancel, and FIRE applies the pending action to the
     * target.
     */
    public void executeSelected() {
        BattleMap m = (BattleMap) map;
        // Marks the old target's cell dirty so it is redrawn without the highlight.
        if (m.selectedUnit != null) { // deselect previous target
            map.markDirty(m.selectedUnit.column, m.selectedUnit.row);
        }
        // selectedIndex must stay below targetCount; whichever code fills targets also resets it
        // to 0.
        Creature target = targets[selectedIndex];
        m.selectedUnit = target;
        // setView moves the camera only when the target lies outside the view.
        m.setView(target.column, target.row);
         
        if (moveCode == Canvas.UP || moveCode == Canvas.LEFT) {
            // With 3 targets, index 2 wraps to 0.
            selectedIndex = (byte)((selectedIndex + 1) % targetCount);
            moveCode = 0;
        } else if (moveCode == Canvas.DOWN || moveCode == Canvas.RIGHT) {
            // Adding targetCount keeps the operand non-negative, because Java's % can return a
            // negative value. With 3 targets, index 0 goes to 2.
            selectedIndex = (byte)((selectedIndex - 1 + targetCount) % targetCount);
            moveCode = 0;
        } else if (moveCode == Canvas.GAME_A || moveCode == Canvas.GAME_B || moveCode == Canvas.GAME_C || moveCode == Canvas.GAME_D) {
            // Cancelling only zeroes the count, which ends selection mode; moveCode is not cleared
            // here.
            targetCount = 0;
        } else if (moveCode == Canvas.FIRE) {
            m.selectedUnit = null;
            // The target is found by its unitIndex in the map's units and receives the action code
            // and the stored power.
            map.units[target.unitIndex].onBumpAt(this, (short)pendingAction, attackPower);
            targetCount = 0;
            moveCode = 0;
        }
    }
     
    public void chooseTargets(UnitTemplate source, TileInfo item) {
        if (source == null) return;
        // Ring distances run from source.firstRing up to source.lastRing.
        targetCount = map.collectTargetsInRange(column, row, source.firstRing, source.lastRing, source.targetFlags, source.targetMask, targets, (byte)9);
        // On success the label reads "choose a target for" plus the source name.
        if (targetCount > 0) {
            game.primaryIconId = 114;
            game.label = "Выберите цель для " + source.name;
            game.secondaryLabel = "";
            game.labelColor = 0;
            selectedIndex = 0;
        } else {
            game.primaryIconId = 114;
            game.label = "Нет найденных целей для  " + source.name;
            // No targets leaves targetCount at 0, so attackNearby never enters selection for this
            // source.
            game.secondaryLabel = "";
            game.labelColor = 0;
        }
        // Without an item, the power comes from the source's effect, its spell slot.
        if (item == null)
            this.attackPower = source.effect;
        else
            this.attackPower = item.typeId;
    }
     
    /**
     * Dispatches the menu codes: GAME_A skips the turn and clears mana, GAME_B casts, GAME_C
     * strikes, GAME_D uses an item, FIRE opens screen 5; exceptions are swallowed and it always
     * returns 1.
     */
    public byte performAction() {
        try {
            if (moveCode == Canvas.GAME_A) {
                game.primaryIconId = occupant.iconId;
                game.label = "пропустить";
                game.secondaryIconId = -1;
                game.secondaryLabel = "";
                game.labelColor = 0;
                // Skipping spends all remaining mana.
                setMana((byte)0);
                moveCode = 0;
            } else if (moveCode == Canvas.GAME_B) {
                // Casting needs flag bit 4 and enough mana to pay the cost of action 1.
                if (matchesFlags((short)4, (short)4) && getActionCost((short)1) <= mana) {
                    pendingAction = 1;
                    ShopScreen spellMenu = new ShopScreen((byte)3);
                    spellMenu.hero = this;
                    // A false result from step means the spell list had nothing to show.
                    if (!spellMenu.step()) {
                        game.primaryIconId = 114;
                        game.label = "Нет чар для колдования";
                        game.secondaryIconId = -1;
                        game.secondaryLabel = "";
                        game.labelColor = 0;
                    }
                } else {
                    game.primaryIconId = 114;
                    if (!matchesFlags((short)4, (short)4))
                        game.label = "Невозможно наложить чары";
                    else
                        game.label = "Не достаточно Очков Передвижения.";
                    game.secondaryIconId = -1;
                    game.secondaryLabel = "";
                    game.labelColor = 0;
                }
                moveCode = 0;
            } else if (moveCode == Canvas.GAME_C) {
                // Striking needs flag bit 8 and enough mana to pay the cost of action 2. The mana
                // shortage is reported as lacking movement points.
                if (matchesFlags((short)8, (short)8) && getActionCost((short)2) <= mana) {
                    game.primaryIconId = -1;
                    game.label = "Ударить..";
                    game.secondaryIconId = -1;
                    game.secondaryLabel = "";
                    game.labelColor = 0;
                    // The strike reaches rings 1..range, the weapon range set in onTick.
                    targetCount = map.collectTargetsInRange(column, row, (byte)1, range, (short)0, (short)768, targets, (byte)9);
                    // The first collected target, the one closest in ring order, is selected
                    // first.
                    selectedIndex = 0;
                    pendingAction = 2;
                } else {
                    game.primaryIconId = 114;
                    if (!matchesFlags((short)8, (short)8))
                        game.label = "Невозможно ударить";
                    else
                        game.label = "Не достаточно Очков Передвижения.";
                    game.secondaryIconId = -1;
                    game.secondaryLabel = "";
                    game.labelColor = 0;
                }
                moveCode = 0;
            } else if (moveCode == Canvas.GAME_D) {
                // Using an item needs flag bit 16 and enough mana to pay the cost of action 3.
                if (matchesFlags((short)16, (short)16) && getActionCost((short)3) <= mana) {
                    pendingAction = 3;
                    ShopScreen itemMenu = new ShopScreen((byte)4);
                    itemMenu.hero = this;
                    if (!itemMenu.step()) {
                        game.primaryIconId = 114;
                        game.label = "Нет предметов для использования";
                        game.secondaryIconId = -1;
                        game.secondaryLabel = "";
                        game.labelColor = 0;
                    }
                } else {
                    game.primaryIconId = 114;
                    if (!matchesFlags((short)16, (short)16))
                        game.label = "Невозможно использов.предметы";
                    else
                        game.label = "Не достаточно Очков Передвижения.";
                    game.secondaryIconId = -1;
                    game.secondaryLabel = "";
                    game.labelColor = 0;
                }
                moveCode = 0;
            } else if (moveCode == Canvas.FIRE) {
                ShopScreen helpMenu = new ShopScreen((byte)5);
                helpMenu.hero = this;
                helpMenu.step();
                moveCode = 0;
            }
        } catch (Exception ex) { }
        // The caller always gets 1, whichever branch ran.
        return 1;
    }
     
    public boolean attackNearby() {
        // The parent's handling takes precedence; when it reports true, nothing else runs this
        // step.
        if (super.attackNearby())
            return true;
        // Selection mode comes first. Otherwise a successful move costs one mana, and a failed
        // move falls through to the command menu.
        if (targetCount > 0)
            executeSelected();
        else if (move())
            mana--;
        else
            performAction();
        return false;
    }
     
    /**
     * Ignores every event; the body only satisfies the Callback interface.
     */
    public void onEvent(String event, long data) {
    }
}
