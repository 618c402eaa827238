/*
 * Runs a menu screen whose behaviour depends on the phase given to the constructor. Phase 0 shows
 * a party member's stats, phase 1 lets a member manage items, phase 2 is a merchant's buy and sell
 * shop, phase 3 lists castable spells, phase 4 lists usable items, and phase 5 shows a key help
 * page. step builds the first menu, and every later choice arrives through onEvent. onEvent
 * dispatches on screenState, which the last show method set, and on the chosen label or row index.
 * Rows map back to game data through itemIds, indexMap and counts, which each list rebuild
 * refills. Gold, inventory and party slots are read from and written to
 * GameSave.instance.inventory.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ShopScreen implements Callback {
    /**
     * Chooses which menus this screen offers; it is fixed for the screen's life.
     */
    private byte phase;
    /**
     * Records which menu is on screen so onEvent knows how to read the next selection: 1 party, 2
     * stats, 3 item list, 4 buy/sell, 5 item actions, 6 item types, 7 item details, 8 spells, 9
     * usable items, 10 help.
     */
    private byte screenState;
    
    private PlayerStats member;
    private TextMenu menu;
    private Displayable display;
    private Command defaultOption = new Command("", Command.BACK, 2);
    public CharacterRecord merchant;
    /**
     * Inventory kind that the item lists show: 5 for weapons, 6 for armour, 2 for other items.
     */
    private byte activeFilter;
    /**
     * Must be set before step is called in phases 3 and 4, because those menus and their
     * selections read hero.game and call hero.chooseTargets.
     */
    public CombatUnit hero;
    /**
     * Row-to-item map for the current list, where entry i belongs to row i+1 because row 0 is
     * Назад. Its meaning changes with the list: shop stock, sellable stacks, equipment rows or
     * usable items.
     */
    private short[] itemIds;
    /**
     * Row-to-slot map for the spell menu, with one entry for each of the eight spell slots.
     */
    private short[] indexMap;
    private UnitType selected;
    private boolean equipped;
    /**
     * Stack sizes in the sell list, kept in the same order as itemIds.
     */
    private byte[] counts;
    private short pendingItem;
    /**
     * Item and stack size remembered while the Всё / 1 quantity choice is on screen, because that
     * submenu has no rows of its own to map back.
     */
    private byte pendingCount;
    private boolean buying;

    
    public ShopScreen(byte phase) {
        this.phase = phase;
        this.screenState = 0;
        this.menu = new TextMenu(this);
        this.display = Display.getDisplay(Main.instance).getCurrent();
        this.indexMap = new short[8];
    }

    /**
     * Opens the first menu for the phase. The result is false only when phase 3 or 4 finds nothing
     * to list; every other phase returns true.
     */
    public boolean step() {
        if (this.phase == 2) {
            this.showBuySell();
        } else {
            if (this.phase == 3) {
                return this.showSpellMenu();
            }
            if (this.phase == 4) {
                return this.showUsableItems();
            }
            if (this.phase == 5) {
                this.showHelp();
            } else {
                this.showParty();
            }
        }
        return true;
    }

    /**
     * Rows are picked by label for fixed entries such as Назад and by index for data rows. Since
     * Назад is always added first, index minus one is the position in itemIds or indexMap.
     */
    public void onEvent(String label, long index) {
        if (this.screenState == 1) {
            if (label.equals("Назад")) {
                Main.instance.showMenu();
            } else {
                // Index minus one is used directly as the party slot number.
                this.member = GameSave.instance.inventory.slots[(int)index - 1];
                if (this.phase == 1) {
                    this.showItemTypes();
                } else if (this.phase == 0) {
                    this.showStats();
                    // Set after showStats because showStats does not set screenState itself, so
                    // the next event at state 2 returns to the party list.
                    this.screenState = 2;
                }
            }
        } else if (this.screenState == 2) {
            this.showParty();
        } else if (this.screenState == 6) {
            if (label.equals("Назад")) {
                // In the shop, leaving the kind selection goes back to buy/sell rather than to the
                // party.
                if (this.phase == 2) {
                    this.showBuySell();
                } else {
                    this.showParty();
                }
            } else {
                if (label.equals("Оружие")) {
                    this.activeFilter = 5;
                } else if (label.equals("Броня")) {
                    this.activeFilter = 6;
                } else if (label.equals("Другое")) {
                    this.activeFilter = 2;
                }
                this.showTradeList();
            }
        } else if (this.screenState == 4) {
            if (label.equals("Назад")) {
                ScreenManager.instance.setScreen(null);
            } else {
                // Buying skips the kind selection and lists the merchant's stock at once. Selling
                // goes through showItemTypes so that activeFilter is chosen first.
                this.buying = label.equals("Купить");
                if (this.buying) {
                    this.showTradeList();
                } else {
                    this.showItemTypes();
                }
            }
        } else if (this.screenState == 3) {
            if (label.equals("Назад")) {
                // Back from a list goes to buy/sell only when the list was the merchant's stock;
                // sell lists and equipment lists return to the kind selection.
                if (this.phase == 2 && this.buying) {
                    this.showBuySell();
                } else {
                    this.showItemTypes();
                }
            } else if (label.equals("Всё")) {
                this.trade(this.pendingItem, this.pendingCount);
            } else if (label.equals("1")) {
                this.trade(this.pendingItem, (byte)1);
            } else {
                int i = (int)index - 1;
                if (this.phase == 2) {
                    if (this.buying) {
                        short price = this.getItemPrice(this.itemIds[i]);
                        // A purchase costing more than the gold on hand does nothing at all, and
                        // the list stays as it is.
                        if (price <= GameSave.instance.inventory.gold) {
                            GameSave.instance.inventory.gold -= price;
                            GameSave.instance.inventory.addItem(this.itemIds[i], (byte)1);
                            this.showGold();
                            // The list is shown again without a reset: showGold only updates the
                            // title with the new total, and screenState stays 3.
                            this.menu.show();
                        }
                    } else if (this.counts[i] > 1) {
                        this.menu.reset();
                        this.showGold();
                        this.menu.addWrapped("Всё", -1);
                        this.menu.addWrapped("1", -1);
                        this.pendingItem = this.itemIds[i];
                        this.pendingCount = this.counts[i];
                        this.menu.show();
                    } else {
                        this.trade(this.itemIds[i], (byte)1);
                    }
                } else {
                    // Equipped rows were drawn with a leading '*' by showTradeList, which is how
                    // they are told apart from inventory rows here.
                    this.equipped = label.charAt(0) == '*';
                    this.selected = ResourceLoader.loadObject(this.itemIds[i], false);
                    this.showItemActions();
                }
            }
        } else if (this.screenState == 5) {
            if (label.equals("Назад")) {
                this.showTradeList();
            } else if (label.equals("Одеть")) {
                this.member.equipItem(this.selected, true);
                this.showTradeList();
            } else if (label.equals("Снять")) {
                this.member.discardItem(this.selected);
                this.showTradeList();
            } else if (label.equals("Выкинуть")) {
                // An equipped item is cleared from the member's slot; otherwise the inventory
                // entry is removed.
                if (this.equipped) {
                    this.member.clearSlot(this.selected);
                } else {
                    GameSave.instance.inventory.removeItem(this.selected.typeId, true);
                }
                this.showTradeList();
            } else if (label.equals("Детали")) {
                this.showItemDetails();
            }
        } else {
            // The details page offers nothing to choose, so any event returns to the item's action
            // menu.
            if (this.screenState == 7) {
                this.showItemActions();
                return;
            }
            if (this.screenState == 8) {
                if (index == 0) {
                    // Row 0 is Назад, and passing null to chooseTargets cancels the spell choice.
                    this.hero.chooseTargets(null, null);
                } else {
                    // indexMap maps the shown row back to the spell slot, since showSpellMenu
                    // skips spells that cannot be cast.
                    UnitTemplate spell = this.hero.game.unitSlots[this.indexMap[(int)index - 1]];
                    this.hero.chooseTargets(spell, null);
                }
                ScreenManager.instance.setScreen(null);
            } else if (this.screenState == 9) {
                if (index == 0) {
                    this.hero.chooseTargets(null, null);
                } else {
                    // Each usable item names its spell through spellId, which is resolved to a
                    // slot before targets are chosen.
                    TileInfo item = this.hero.game.findUsableItem(this.itemIds[(int)index - 1]);
                    int n = this.hero.spellIndex(item.spellId);
                    UnitTemplate spell = this.hero.game.unitSlots[n];
                    this.hero.chooseTargets(spell, item);
                }
                ScreenManager.instance.setScreen(null);
            } else if (this.screenState == 10) {
                // The help page closes on any event, and no action is chosen.
                this.hero.chooseTargets(null, null);
                ScreenManager.instance.setScreen(null);
            }
        }
    }

    // Sells the given item for a fifth of its price per unit.
    private void trade(short itemId, byte count) {
        // Integer division happens before the multiply, so the fraction per unit is dropped. For
        // example, a price of 53 with a count of 3 gives 53/5 = 10, then 10*3 = 30 gold.
        GameSave.instance.inventory.gold += this.getItemPrice(itemId) / 5 * count;
        // The second argument tells removeItem whether more than one unit was sold; the 1 choice
        // and single stacks pass false.
        GameSave.instance.inventory.removeItem(itemId, count > 1);
        this.showTradeList();
    }

    private void showGold() {
        this.menu.setTitle("Пара золот.монет: " + GameSave.instance.inventory.gold, 47);
    }

    /**
     * Lists every stat with its current value, followed by the base value in brackets when they
     * differ. For example, a current 12 with a base 10 shows as ": 12(10)" after the stat name.
     */
    private void showStats() {
        this.menu.reset();
        this.menu.setMode(true, true);
        this.menu.addWrapped(this.member.template.name, this.member.template.iconId);
        for (int i = 0; i < PlayerStats.statNames.length; ++i) {
            short s = this.member.getStat(i);
            String string = PlayerStats.statNames[i] + ": " + s;
            if (s != this.member.getBaseStat(i)) {
                string = string + "(" + this.member.getBaseStat(i) + ")";
            }
            this.menu.addWrapped(string, -1);
        }
        this.menu.addWrapped("Очки опыта: " + this.member.experience, -1);
        this.menu.addWrapped("Уровень: " + this.member.level, -1);
        this.menu.addWrapped("Золото: " + GameSave.instance.inventory.gold, -1);
        this.menu.show();
    }

    private void showParty() {
        this.menu.reset();
        this.menu.addWrapped("Назад", -1);
        // Only the first four inventory slots are read, and empty ones are skipped.
        for (int i = 0; i < 4; ++i) {
            PlayerStats partyMember = GameSave.instance.inventory.slots[i];
            if (partyMember == null) continue;
            this.menu.addWrapped(partyMember.template.name, partyMember.template.iconId);
        }
        this.screenState = 1;
        this.menu.show();
    }

    private void showItemTypes() {
        this.menu.reset();
        this.menu.addWrapped("Назад", -1);
        this.menu.addWrapped("Оружие", -1);
        this.menu.addWrapped("Броня", -1);
        this.menu.addWrapped("Другое", -1);
        this.screenState = 6;
        this.menu.show();
    }

    private void showBuySell() {
        this.menu.reset();
        this.showGold();
        this.menu.addWrapped("Назад", -1);
        this.menu.addWrapped("Купить", -1);
        this.menu.addWrapped("Продать", -1);
        this.screenState = 4;
        this.menu.show();
    }

    /**
     * Returns false without showing the menu when no spell can be cast. screenState is still set
     * to 8 first.
     */
    private boolean showSpellMenu() {
        this.menu.reset();
        this.menu.setTitle("Наложить Заклинание", -1);
        this.menu.addWrapped("Назад", -1);
        int shown = 0;
        // Loops over all eight slots so that indexMap, which also has eight entries, can hold
        // every castable spell. For example, if only slots 0 and 3 can be cast, rows 1 and 2 map
        // to indexMap[0]=0 and indexMap[1]=3.
        for (int slot = 0; slot < 8; ++slot) {
            UnitTemplate spell = this.hero.game.unitSlots[slot];
            if (!this.hero.canCast(spell.effect)) continue;
            this.menu.addWrapped(spell.name, spell.iconId);
            this.indexMap[shown] = (short)slot;
            ++shown;
        }
        this.screenState = 8;
        if (shown == 0) {
            return false;
        }
        this.menu.show();
        return true;
    }

    /**
     * Lists only inventory entries of type 2 that the map recognises as usable items. Returns
     * false, leaving the menu unshown, when there are none.
     */
    private boolean showUsableItems() {
        this.menu.reset();
        short[] items = GameSave.instance.inventory.itemIds;
        // Sized to the whole inventory so every usable entry fits; only the first shown entries
        // are filled.
        this.itemIds = new short[items.length];
        this.menu.setTitle("Исп.предмет", -1);
        this.menu.addWrapped("Назад", -1);
        int shown = 0;
        for (int n = 0; n < items.length; ++n) {
            TileInfo item;
            // The checks run in order: findUsableItem is called only for non-empty kind 2 entries,
            // and its result is assigned to item inside the condition.
            if (items[n] == 0 || GameSave.instance.inventory.itemKinds[n] != 2 || (item = this.hero.game.findUsableItem(items[n])) == null) continue;
            this.menu.addWrapped(item.name, item.iconId);
            this.itemIds[shown] = items[n];
            ++shown;
        }
        this.screenState = 9;
        if (shown == 0) {
            return false;
        }
        this.menu.show();
        return true;
    }

    /**
     * Builds a fixed text page that sets state 10, so any selection on it ends the screen as
     * handled in onEvent.
     */
    private void showHelp() {
        this.menu.reset();
        this.menu.setMode(true, false);
        this.menu.addWrapped("1 - Пропуск хода", -1);
        this.menu.addWrapped("3 - Наложить чары", -1);
        this.menu.addWrapped("7 - Удар", -1);
        this.menu.addWrapped("9 - Использовать предметы", -1);
        this.menu.addWrapped("Указатели - Двигаться/Атаковать", -1);
        this.screenState = 10;
        this.menu.show();
    }

    /**
     * Rebuilds the list for the current phase and activeFilter. The shop builds either the
     * merchant's stock or the sellable inventory, and other phases build the member's equipped
     * items followed by matching inventory items.
     */
    private void showTradeList() {
        this.menu.reset();
        this.menu.setMode(false, true);
        this.menu.addWrapped("Назад", -1);
        if (this.phase == 2) {
            TileImages tileImages = TileImages.instance;
            this.showGold();
            if (this.buying) {
                // The shop stock comes from the merchant, which must be set before
                // buying begins.
                this.itemIds = new short[this.merchant.stock.length];
                for (int i = 0; i < this.itemIds.length; ++i) {
                    this.itemIds[i] = this.merchant.stock[i];
                    UnitType unitType = ResourceLoader.loadObject(this.itemIds[i], true);
                    String string = unitType.name + " [" + this.getItemPrice(this.itemIds[i]) + " GP]";
                    this.menu.addWrapped(string, unitType.iconId);
                }
                tileImages.init();
            } else {
                // The sell list packs matching inventory entries into the first n rows, so itemIds
                // and counts line up with the rows shown rather than with inventory positions.
                int n = 0;
                this.itemIds = new short[GameSave.instance.inventory.itemIds.length];
                this.counts = new byte[GameSave.instance.inventory.itemIds.length];
                for (int i = 0; i < GameSave.instance.inventory.itemIds.length; ++i) {
                    if (GameSave.instance.inventory.itemIds[i] == 0 || GameSave.instance.inventory.itemKinds[i] != this.activeFilter) continue;
                    this.itemIds[n] = GameSave.instance.inventory.itemIds[i];
                    UnitType unitType = ResourceLoader.loadObject(this.itemIds[n], true);
                    String string = unitType.name;
                    if (GameSave.instance.inventory.itemCounts[i] > 1) {
                        string = string + "(" + GameSave.instance.inventory.itemCounts[i] + ")";
                    }
                    this.counts[n] = GameSave.instance.inventory.itemCounts[i];
                    // The shown sell price uses the same price/5 per unit as trade. For example, a
                    // price of 53 is listed as [10 GP].
                    string = string + " [" + this.getItemPrice(this.itemIds[n]) / 5 + " GP]";
                    this.menu.addWrapped(string, unitType.iconId);
                    ++n;
                }
            }
        } else {
            int n = 0;
            // Sized for the equipped slots plus the whole inventory, so both loops below always
            // fit.
            this.itemIds = new short[this.member.equippedSlots.length + GameSave.instance.inventory.itemIds.length];
            TileImages tileImages = TileImages.instance;
            // Slot 0 holds the weapon, the remaining slots hold armour.
            for (int i = 0; i < this.member.equippedSlots.length; ++i) {
                // Kind 5 shows only slot 0 and kind 6 only the later slots. Kind 2 shows no
                // equipped items at all.
                if (this.member.equippedSlots[i] != 0 && (this.activeFilter == 5 && i == 0 || this.activeFilter == 6 && i > 0)) {
                    UnitType equippedItem = ResourceLoader.loadObject(this.member.equippedSlots[i], true);
                    this.menu.addWrapped("*" + equippedItem.name, equippedItem.iconId);
                    this.itemIds[n] = this.member.equippedSlots[i];
                    ++n;
                }
            }
            for (int i = 0; i < GameSave.instance.inventory.itemIds.length; ++i) {
                if (GameSave.instance.inventory.itemIds[i] == 0 || GameSave.instance.inventory.itemKinds[i] != this.activeFilter) continue;
                UnitType storedItem = ResourceLoader.loadObject(GameSave.instance.inventory.itemIds[i], true);
                String label = storedItem.name;
                if (GameSave.instance.inventory.itemCounts[i] > 1) {
                    label = label + "(" + GameSave.instance.inventory.itemCounts[i] + ")";
                }
                this.menu.addWrapped(label, storedItem.iconId);
                this.itemIds[n] = GameSave.instance.inventory.itemIds[i];
                ++n;
            }
        }
        // State 3 is shared by shop lists and equipment lists; onEvent tells them apart by phase
        // and buying.
        this.screenState = 3;
        this.menu.show();
    }

    /**
     * Returns the price used for buying and selling. It is read from a different field for each
     * kind: the weapon price for kind 5, the armour price for kind 6, and the item price for anything else, which is cast to
     * TileInfo.
     */
    private short getItemPrice(short itemId) {
        UnitType item = ResourceLoader.loadObject(itemId, false);
        if (item.kind == 5) {
            return ((Equipment)item).price;
        } else if (item.kind == 6) {
            return ((StatRecord)item).price;
        } else return ((TileInfo)item).price;
    }

    /**
     * Kind 2 items get no equip or unequip entry. Other kinds get Снять if the row was equipped,
     * or Одеть if it was not.
     */
    private void showItemActions() {
        this.menu.reset();
        this.menu.setTitle(this.selected.name, this.selected.iconId);
        this.menu.addWrapped("Назад", -1);
        this.menu.addWrapped("Детали", -1);
        if (this.selected.kind != 2) {
            if (this.equipped) {
                this.menu.addWrapped("Снять", -1);
            } else {
                this.menu.addWrapped("Одеть", -1);
            }
        }
        this.menu.addWrapped("Выкинуть", -1);
        this.screenState = 5;
        this.menu.show();
    }

    private void showItemDetails() {
        this.menu.reset();
        this.menu.setMode(true, false);
        // Setting state 7 here means any selection on the details page returns to showItemActions.
        this.screenState = 7;
        this.menu.addWrapped(this.selected.name, this.selected.iconId);
        // For kind 2, the linked spell is loaded through spellId so its name can be shown next to
        // the item's power.
        if (this.selected.kind == 2) {
            UnitType unitType = ResourceLoader.loadObject(((TileInfo)this.selected).spellId, true);
            this.menu.addWrapped("Закл: " + unitType.name, -1);
            this.menu.addWrapped("Сила: " + ((TileInfo)this.selected).power, -1);
        } else if (this.selected.kind == 5) {
            this.menu.addWrapped("Урон: " + ((Equipment)this.selected).damage, -1);
            this.menu.addWrapped("Радиус действия,т.е скольк шагов: " + ((Equipment)this.selected).range, -1);
            if (((Equipment)this.selected).stat != 0) {
                // A stat of zero means there is no bonus; otherwise the value minus one
                // indexes statNames.
                this.menu.addWrapped(PlayerStats.statNames[((Equipment)this.selected).stat - 1] + " +" + ((Equipment)this.selected).bonus, -1);
            }
        } else if (this.selected.kind == 6) {
            this.menu.addWrapped("Защита: " + ((StatRecord)this.selected).armor, -1);
            if (((StatRecord)this.selected).stat != 0) {
                this.menu.addWrapped(PlayerStats.statNames[((StatRecord)this.selected).stat - 1] + " +" + ((StatRecord)this.selected).bonus, -1);
            }
        }
        this.menu.show();
    }
}
