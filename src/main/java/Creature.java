/*
 * A unit on a BattleMap with health, stamina and mana pools. It resolves melee hits, spells and
 * item use aimed at itself. onBumpAt is the entry point: it charges the initiator's mana by the
 * command's cost and sends the action to meleeAttack or castAreaEffect. castAreaEffect passes it
 * on to applyEffect for each target it finds, and onBumpAt then ends with checkDeath. Outcomes are
 * reported by writing label, colour and icon fields on the shared BattleMap and by spawning
 * sprites there. A lasting status keeps its sprite in pendingEffect, which clearStatus, revive and
 * death later replace or remove.
 */
import java.util.Random;

import javax.microedition.media.Manager;

public class Creature extends MapObject {
	/**
	 * Upper bounds for the three pools; the setters below clamp current values into zero up to
	 * these.
	 */
	public short maxHealth;
	public short maxStamina;
	public byte maxMana;
	public short health;
	public short stamina;
	public byte mana;
	public byte unitIndex;
	public byte accuracy;
	public byte damage;
	public byte armor;
	/**
	 * Turns left on the current status; attackNearby counts it down and calls clearStatus when it
	 * reaches zero.
	 */
	public byte statusTurns;
	public byte status;
	public byte bonus;
	/**
	 * Bit i set means the spell at SPELL_IDS[i] is known, as read by canCast.
	 */
	public byte spellMask;
	public byte range;
	public byte resistance;
	/**
	 * Sprite tied to a lasting status or to a dead friendly unit; applyEffect, clearStatus and
	 * checkDeath replace or remove it.
	 */
	public TimedSprite pendingEffect;
	/**
	 * The same map as the inherited map field, cast to BattleMap once so labels and counters can
	 * be written without casting.
	 */
	public BattleMap game;
	/**
	 * Object ids of spell templates, indexed by spellMask bit; spellIndex maps an id back to its
	 * slot.
	 */
	public static final byte[] SPELL_IDS = { 46, 43, 42, 44, 45, 49, 48, 47 };
	
	public Creature(short aId, TileMap aMap, byte aX, byte aY, boolean aViz) {
		super(aId, aMap, aX, aY, aViz);
		this.game = (BattleMap) aMap;
		this.pendingEffect = null;
		// All eight low flag bits start set.
		this.flags = (short)255;
	}
	
	public void onTick() {
		return;
	}
	
	/**
	 * Refills each pool through the clamping setters, zeroes the status count, then rebuilds the
	 * stat-driven flags.
	 */
	public void restoreStats() {
		this.setHealth(this.maxHealth);
		this.setStamina(this.maxStamina);
		this.setMana(this.maxMana);
		this.statusTurns = 0;
		this.refreshVision();
	}
	
	/**
	 * Rebuilds flag bits 32, 1, 2, 16, 4 and 8 from current stats, but does nothing while
	 * matchesFlags(512, 512) holds.
	 */
	public void refreshVision() {
		if (this.matchesFlags((short)512, (short)512)) return;
		this.applyFlags((short)32, (short)32);
		this.applyFlags((short)1, (short)1);
		this.applyFlags((short)2, (short)2);
		this.applyFlags((short)16, (short)16);
		// Flag 4 follows whether the unit has any stamina pool, and flag 8 follows whether its
		// range is above 1.
		if (this.maxStamina == 0) this.applyFlags((short)-5, (short)4);
		else this.applyFlags((short)4, (short)4);
		if (this.range <= 1) this.applyFlags((short)-9, (short)8);
		else this.applyFlags((short)8, (short)8);		
	}
	
	/**
	 * Clamps into zero up to maxHealth, so -5 gives 0 and maxHealth plus 3 gives maxHealth;
	 * setMana and setStamina follow the same rule.
	 */
	public void setHealth(short aVal) {
		if (aVal < 0) this.health = 0;
		else if (aVal > this.maxHealth) this.health = this.maxHealth;
		else this.health = aVal;
	}
	
	public void setMana(byte aVal) {
		if (aVal < 0) this.mana = 0;
		else if (aVal > this.maxMana) this.mana = this.maxMana;
		else this.mana = aVal;
	}
	
	public void setStamina(short aVal) {
		if (aVal < 0) this.stamina = 0;
		else if (aVal > this.maxStamina) this.stamina = this.maxStamina;
		else this.stamina = aVal;
	}
	
	/**
	 * Acts only at zero or less health. A unit matching flag 256 stays on the map: it loses bit
	 * 32, lowers the friendly count and gets a sprite 39 kept as pendingEffect, which revive
	 * removes later. Any other unit lowers the hostile count and leaves the map.
	 */
	public void checkDeath() {
		if (this.health <= 0) {
			// A sprite held for a lasting status is handed to the map through addUnit before
			// pendingEffect is reused.
			if (this.pendingEffect != null) this.game.addUnit(pendingEffect);
			if (this.matchesFlags((short)256, (short)256)) {
				this.refreshVision();
				this.applyFlags((short)-33,(short)32);
				this.game.friendlyCount--;
				this.game.primaryIconId = this.occupant.iconId;
				this.game.label = "вы были Убиты!";
				this.game.labelColor = 0xFF0000;
				this.game.secondaryIconId = -1;
				this.pendingEffect = this.game.spawnUnit((short)39,this.column,this.row,(byte)-1);
			}
			else if (this.matchesFlags((short)-257,(short)256)) {
				this.game.hostileCount--;
				this.game.primaryIconId = this.occupant.iconId;
				this.game.label = "был УБИТ!";
				this.game.labelColor = 0xFF0000;
				this.game.secondaryIconId = -1;
				this.map.removeUnit(this);
			}
		}
	}
	
	/**
	 * Mana cost per command: 2 costs 4, 1 costs 5, and 0, 3 or any other value costs 3.
	 */
	public byte getActionCost(short aCmd) {
		if (aCmd == 2) return 4;
		else if (aCmd == 1) return 5;
		return 3;
	}
	
	public boolean attackNearby() {
		// isDefeated is sampled before mana changes, so the check below uses the state at entry.
		boolean wasDefeated = this.isDefeated();
		if (!this.matchesFlags((short)1,(short)1) & !this.matchesFlags((short)2,(short)2)) this.setMana((byte)0);
		// Mana is refilled and one status turn spent when mana is empty or the unit was not
		// defeated at entry; only then is true returned.
		if ((this.mana <= 0) || !wasDefeated) {
			this.setMana(this.maxMana);
			// A count already at zero is left alone, so clearStatus runs once when the status runs
			// out.
			if (this.statusTurns > 0) {
				this.statusTurns--;
				if (this.statusTurns == 0) this.clearStatus();
			}
			return true;
		}
		return false;		
	}
	
	/**
	 * Only status 3 and 4 carry a sprite: refreshVision restores the flags applyEffect cleared,
	 * and the sprite is taken off the map. Any other status value does nothing.
	 */
	public void clearStatus() {
		switch (this.status) {
			case 3:
			case 4: {
				this.refreshVision();
				this.map.removeUnit(this.pendingEffect);
				this.pendingEffect = null;
				break;
			}
		}
	}
	
	public boolean blocksMovement() {
		return (this.matchesFlags((short)1,(short)1));
	}
	
	/**
	 * Mask 544 is 512 plus 32, so bit 512 is part of this test as well as bit 32.
	 */
	public boolean isDefeated() {
		return (this.matchesFlags((short)32,(short)544));
	}
	
	/**
	 * Sets the action label, rolls resistance for effects 1 to 4, applies the effect, then spawns
	 * its sprite. Any exception inside ends the call silently.
	 */
	public void applyEffect(UnitTemplate aAtk,byte aDC) {
		try {
		switch (aAtk.effect) {
			case 0:
			case 6: {
				this.game.label = "здоровья";
				break;
			}
			case 1:
			case 2: {
				this.game.label = "удары";
				break;
			}
			case 3:
			case 4:
			case 5: {
				this.game.label = "колдовать на";
				break;
			}
			case 7: {
				this.game.label = "revives";
				break;
			}
		}
		this.game.secondaryIconId = this.occupant.iconId;
		// Hostile effects can be resisted
		switch (aAtk.effect) {
			case 1:
			case 2:
			case 3:
			case 4: {
				Random rand = new Random();
				// Resisted when aDC minus resistance minus bonus plus a roll of 0 to 99 is
				// negative. With aDC 10, resistance 60 and bonus 5, rolls below 55 resist.
				if ((aDC - this.resistance - this.bonus + Math.abs(rand.nextInt() % 100)) < 0) {
					this.game.secondaryLabel = "resisted";
					this.game.labelColor = 0x0;
					this.game.spawnUnit((short)76,this.column,this.row,(byte)15);
					return;
				}
			}
		}
		// Passed as spawnUnit's last argument; statuses switch it to -1, which the code after the
		// switch uses to keep the sprite.
		byte actionSpeed = 15;
		switch (aAtk.effect) {
			case 0:
			case 6: {
				// Heal is aDC times power, so 4 and 5 give 20, capped at maxHealth by setHealth.
				short hpGained = (short)(aDC*aAtk.power);
				this.setHealth((short)(this.health + hpGained));
				((BattleMap)this.map).secondaryLabel =	"для" + hpGained + " Очки жизни"; 
				this.game.labelColor = 0xFF8000;
				break;
			} 
			case 1:
			case 2: {
				// Damage is aDC times power, floored at zero health by setHealth.
				short hpLost = (short)(aDC*aAtk.power);
				this.setHealth((short)(this.health - hpLost));
				((BattleMap)this.map).secondaryLabel =	"для" + hpLost + " Очки жизни"; 
				this.game.labelColor = 0xFF0000;
					break;
			}
			case 3: {
				((BattleMap)this.map).secondaryLabel =	"парализован";
				this.game.labelColor = 0x0000FF;
				// Clears flags 1, 2, 4, 8 and 16; clearStatus later rebuilds them through
				// refreshVision.
				this.applyFlags((short)-2,(short)1);
				this.applyFlags((short)-3,(short)2);
				this.applyFlags((short)-5,(short)4);
				this.applyFlags((short)-9,(short)8);
				this.applyFlags((short)-17,(short)16);
				// Paralysis lasts half the caster's value, rounded down, and at least one turn, since
				// a count of zero would never run out.
				this.statusTurns = (byte)Math.max(aDC/2, 1);
				this.status = 3;
				actionSpeed = -1;
				break;
			}
			case 4: {
				if (this.matchesFlags((short)1,(short)1)) {
					this.applyFlags((short)-2,(short)1);
					((BattleMap)this.map).secondaryLabel =	"rooted";
					this.game.labelColor = 0x0000FF;
					// Root lasts power plus aDC turns. It applies only while flag 1 is set, so
					// a unit already rooted or paralysed gets no new status and statusTurns is
					// left alone.
					this.statusTurns = (byte)(aAtk.power+aDC);
					this.status = 4;
					actionSpeed = -1;
				}
				break;
			}
			case 5: {
				((BattleMap)this.map).secondaryLabel =	"dispelled";
				((BattleMap)this.map).labelColor = 0x0000FF;
				this.clearStatus();
				this.game.addUnit(pendingEffect);
				this.pendingEffect = null;
				break;
			}
			case 7: {
				((BattleMap)this.map).secondaryLabel =	"оживление";
				this.game.labelColor = 0x0000FF;
				// Revive restores a percentage of max health: aDC times power percent. With
				// aDC 5, power 10 and maxHealth 80, that is 50 percent, so 40 health.
				this.setHealth((short)(aDC*aAtk.power*this.maxHealth/100));
				this.setStamina((short)(aDC*aAtk.power*this.maxStamina/100));
				this.setMana(this.maxMana);
				this.refreshVision();
				// Revive counts the unit back into the friendly side and removes the marker sprite
				// checkDeath left.
				this.game.friendlyCount++;
				this.map.removeUnit(this.pendingEffect);
				this.pendingEffect = null;
				break;
			}
		}
		TimedSprite tmpUnit = this.game.spawnUnit(aAtk.spriteId,this.column,this.row,actionSpeed);
		// Lasting effects keep their sprite until the status ends; it replaces an earlier one.
		if (actionSpeed == -1) {
			this.map.removeUnit(this.pendingEffect);
			this.pendingEffect = tmpUnit;
		}
		} catch (Exception e) {}
	}
	
	/**
	 * Runs an initiator's action on this unit: 0 and 2 are melee, 1 casts unitSlots[itemId] for
	 * stamina, and 3 uses an inventory item. Returns true once an action ran.
	 */
	public boolean onBumpAt(MapObject aInitiator,short aCmd,short itemId) {
		boolean result = false;
		Creature initiator = (Creature) aInitiator;
		// Command 0 between two units that both match flag 256 does nothing and costs no mana.
		if ((aCmd == 0) & initiator.matchesFlags((short)256,(short)256) & this.matchesFlags((short)256,(short)256)) return result;
		byte attackCost = this.getActionCost(aCmd);
		// Too little mana drains what is left and fails; 3 mana against a cost of 5 ends at 0.
		if (initiator.mana < attackCost) {
			initiator.setMana((byte)0);
			return result;
		} 
		else initiator.setMana((byte)(initiator.mana - attackCost));
		if (aCmd == 0) {
			// Command 0 strikes only when matchesFlags(-3, 2) fails for the initiator, yet it
			// still costs mana and returns true.
			if (!initiator.matchesFlags((short)-3,(short)2)) this.meleeAttack(initiator);
			result = true;
		}
		else if (aCmd == 1) {
			UnitTemplate tmp = this.game.unitSlots[itemId];
			initiator.setStamina((short)(initiator.stamina - tmp.cost));
			// The initiator's resistance value is used as the spell's strength.
			this.castAreaEffect(tmp,initiator.resistance,initiator);
			result = true;
		}
		else if (aCmd == 3) {
			TileInfo item = (TileInfo)ResourceLoader.loadObject(itemId,false);
			// The item leaves the inventory before its spell is cast, with the item's power as
			// strength.
			GameSave.instance.inventory.removeItem(itemId,false);
			// Item spells are found by the item's spellId among SPELL_IDS. An id that is not in
			// the list falls back to slot 0.
			UnitTemplate tmp = this.game.unitSlots[this.spellIndex(item.spellId)];
			this.castAreaEffect(tmp,item.power,initiator);
			result = true;
		}
		else if (aCmd == 2) {
			this.meleeAttack(initiator);
			result = true;
		}
		// Death is checked on every path that spent mana, including misses and resisted spells.
		this.checkDeath();
		return result;
	}
	
	/**
	 * Blocks the caller for 200 ms, the tone's length; errors from the audio call are ignored.
	 */
	private void playHitSound() {
		try {
			Manager.playTone(32,200,90);
			Thread.sleep(200);
		} catch (Exception e) {}
	}
	
	private void meleeAttack(Creature aAttacker) {
		Random rand = new Random();
		this.game.primaryIconId = aAttacker.occupant.iconId;
		this.game.secondaryIconId = this.occupant.iconId;
		// Hits when the attacker's roll, from 0 to accuracy minus 1, beats the target's roll, from
		// 0 to armor minus 1; ties miss.
		if (Math.abs(rand.nextInt() % aAttacker.accuracy) > Math.abs(rand.nextInt() % this.armor)) {
			// Damage is between half damage plus one and full damage. With damage 10, that is 6 to
			// 10; damage 1 deals 1.
			byte dmgLost = (byte)(Math.abs(rand.nextInt() % Math.max(aAttacker.damage/2, 1)) + (aAttacker.damage/2) + 1);
			this.setHealth((short)(this.health - dmgLost));
			this.game.label = "удары"; 
			this.game.secondaryLabel =	"для" + dmgLost + " Очки жизни";
			this.game.labelColor = 0xFF0000;
			// Only survivors get the hit sprite; a lethal hit is left to checkDeath in the caller.
			if (this.health > 0) this.game.spawnUnit((short)40,this.column,this.row,(byte)15);
			playHitSound();
		}
		else {
			this.game.label = "атаки"; 
			this.game.secondaryLabel =	"мимо";
			this.game.labelColor = 0x0;
			this.game.spawnUnit((short)76,this.column,this.row,(byte)15);
		}
	}
	
	/**
	 * Effects 6 and 1 spread: collectTargetsInRange gathers up to 9 units using bound 8 with flags
	 * 288 under mask 800 for effect 6, or bound 1 with 32 under 544 for effect 1. Each one gets
	 * applyEffect, and effect 1 skips the attacker. Every other effect hits only this unit.
	 */
	private void castAreaEffect(UnitTemplate aAtk,byte aDC, MapObject aAttacker) {
		this.game.primaryIconId = aAttacker.occupant.iconId;
		// Area effects reach every matching unit around this one
		if ((aAtk.effect == 6) || (aAtk.effect == 1)) {
			int arrLen, maskA, maskB;
			if (aAtk.effect == 6) {
				arrLen = 8;
				maskA = 288;
				maskB = 800;
			} 
			else {
				arrLen = 1;
				maskA = 32;
				maskB = 544;
			}
			MapObject array[] = new MapObject[9];
			byte actual = this.map.collectTargetsInRange(this.column,this.row,(byte)0,(byte)arrLen,(short)maskA,(short)maskB,array,(byte)9);
			for (int i = 0; i < actual; i++) {
				if ((aAtk.effect == 1) && (array[i] == aAttacker)) continue;
				((Creature)array[i]).applyEffect(aAtk,aDC);
			}
			// y walks columns and x walks rows, one either side of this unit, drawing 9 sprites.
			for (int y = this.column - 1; y <= (this.column + 1); y++) {
				for (int x = this.row - 1 ; x <= (this.row + 1); x++) this.game.spawnUnit(aAtk.spriteId,(byte)y,(byte)x,(byte)20);
			}
		}
		else this.applyEffect(aAtk,aDC);
	}

	/**
	 * With spellMask 5, binary 101, slots 0 and 2 are known; the template is loaded from resources
	 * on every call to read its cost.
	 */
	public boolean canCast(byte aId) {
		// Bit aId of spellMask marks the spell as known, and its cost is the stamina cost.
		if (((this.spellMask >> aId) & 1 ) != 1) return false;
		UnitTemplate tmp = (UnitTemplate)ResourceLoader.loadObject(SPELL_IDS[aId],false);
		if (tmp.cost > this.stamina) return false;
		return true;
	}
	
	/**
	 * Linear search; an unknown id gives 0, the same as the first id, 46.
	 */
	public int spellIndex(int aVal) {
		for (int i = 0; i < 8; i++) {
			if (SPELL_IDS[i] == aVal) return i;
		}
		return 0;
	}
}
