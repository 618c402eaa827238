/*
 * Drives a computer-controlled map unit whose stats come from a monster record and a weapon
 * record. Both constructors copy those records into the inherited Creature fields through
 * initFromRecords, which then calls restoreStats. Each call to attackNearby that the base class
 * does not handle counts a tick, and every fifth one runs a turn: tryAttack looks for a spell from
 * game.unitSlots to use, and when none fits, advance attacks a target in weapon range or walks
 * toward one through moveTo. The last cell and last goal persist between moveTo calls so the unit
 * avoids stepping straight back. Many branches give up by setting mana to zero.
 */
import java.util.Random;

/**
 * A map unit whose stats come from an ItemRecord (monster) and an Equipment (weapon);
 * lastCol/lastRow/lastGoalColumn/lastGoalRow remember the previous step so movement avoids stepping
 * straight back.
 */
public class BoardUnit extends Creature {
   public ItemRecord monster;
   public Equipment weapon;
   /**
    * Counts calls to attackNearby that the base class did not handle; it resets to 0 on reaching
    * 5, so it stays within 0..4 between calls.
    */
   private byte tickCount;
   private byte lastCol;
   private byte lastRow;
   /**
    * Goal cell of the previous moveTo; stepping back to lastCol/lastRow is only avoided while the
    * goal stays the same.
    */
   private byte lastGoalColumn;
   private byte lastGoalRow;

   /**
    * Looks up the monster by id, then its weapon by monster.weaponId, so both records must load before
    * initFromRecords runs.
    */
   public BoardUnit(short id, TileMap map, byte col, byte row) {
      super(id, map, col, row, false);
      this.lastCol = col;
      this.lastRow = row;
      this.monster = (ItemRecord)ResourceLoader.loadObject(id, false);
      this.weapon = (Equipment)ResourceLoader.loadObject(this.monster.weaponId, false);
      this.initFromRecords();
   }

   /**
    * Takes the records as given and replaces the occupant set by initFromRecords with a fresh
    * UnitType built from the monster's id, icon, name and kind.
    */
   public BoardUnit(short id, TileMap map, byte col, byte row, ItemRecord monster, Equipment weapon) {
      super(id, map, col, row, false);
      this.lastCol = col;
      this.lastRow = row;
      this.monster = monster;
      this.weapon = weapon;
      // initFromRecords sets occupant to the monster record, so the assignment below must come
      // after it or it would be overwritten.
      this.initFromRecords();
      this.occupant = new UnitType(monster.typeId, monster.iconId, monster.name.toCharArray(), monster.kind);
   }

   /**
    * Maxima are set before restoreStats so it refills from them; note that the stamina maximum
    * comes from magic and the mana maximum from actionPoints.
    */
   private void initFromRecords() {
      this.occupant = this.monster;
      this.maxHealth = this.monster.health;
      this.maxStamina = this.monster.magic;
      this.maxMana = this.monster.actionPoints;
      this.accuracy = this.monster.accuracy;
      this.damage = this.weapon.damage;
      this.range = this.weapon.range;
      // Armor is speed plus tier, so speed 3 and tier 2 give 5; the byte cast wraps sums above
      // 127.
      this.armor = (byte)(this.monster.speed + this.monster.tier);
      this.bonus = this.monster.bonus;
      this.spellMask = this.monster.spellMask;
      this.resistance = this.monster.tier;
      // The mask -257 as a short has every bit set except 256, and it is paired with the value
      // 256.
      this.applyFlags((short)-257, (short)256);
      this.restoreStats();
   }

   /**
    * Returns true when the base class handled the call or when the unit ends its turn for lacking
    * flag 32; otherwise only every fifth call acts, and the result is false even after acting.
    */
   public boolean attackNearby() {
      if(super.attackNearby()) {
         return true;
      } else {
         ++this.tickCount;
         if(this.tickCount == 5) {
            this.tickCount = 0;
            if(!this.matchesFlags((short)32, (short)32)) {
               // Without flag 32 the unit spends its mana and reports true, so no attack or move
               // is tried.
               this.setMana((byte)0);
               return true;
            }
            if(!this.tryAttack()) {
               this.advance();
            }
         }
         return false;
      }
   }

   /**
    * Returns true once an action was issued, even if the target refused it and mana was zeroed,
    * and false when the caller should fall back to advance.
    */
   private boolean tryAttack() {
      if(!this.matchesFlags((short)4, (short)4)) {
         return false;
      } else if(this.getActionCost((short)1) > this.mana) {
         return false;
      } else if(this.maxHealth / 4 > this.health && this.canCast((byte)0)) {
         if(!this.onBumpAt(this, (short)1, (short)0)) {
            this.setMana((byte)0);
         }
         return true;
      } else {
         Random random = new Random();
         // The absolute value of nextInt() % 10 lies in 0..9, so about one turn in ten skips the
         // spell search and lets advance run.
         if(Math.abs(random.nextInt() % 10) == 1) {
            return false;
         } else {
            byte[] actions = new byte[8];
            Creature[] targets = new Creature[8];
            Creature[] found = new Creature[8];
            byte count = 0;
            // Actions 0..6 are tried in order and at most one target is kept per action, so count
            // stays below 8, within the array size.
            for(byte action = 0; action < 7; ++action) {
               if(this.canCast(action)) {
                  UnitTemplate slot = game.unitSlots[action];
                  int targetMask = 800;
                  int targetFlags;
                  // Actions 0, 5 and 6 search with targetFlags 0 and the rest with 288, all under
                  // mask 800.
                  if(action == 0 | action == 5 | action == 6) {
                     targetFlags = 0;
                  } else {
                     targetFlags = 288;
                  }
                  byte hits = this.map.collectTargetsInRange(this.column, this.row, slot.firstRing, slot.lastRing, (short)targetFlags, (short)targetMask, found, (byte)8);
                  for(int hit = 0; hit < hits; ++hit) {
                     // & binds tighter than |, so each action is paired with its own test. Actions
                     // 0 and 6 need the target under three quarters health (maxHealth 20 gives 15,
                     // so health 14 qualifies). Action 5 needs the target not to match flags 3,
                     // action 4 needs flag 1, action 3 needs flag 2, and actions 1 and 2 accept
                     // any hit. The first qualifying hit ends the scan for that action.
                     if((action == 0 | action == 6) & found[hit].maxHealth * 3 / 4 > found[hit].health
                           | action == 5 & !found[hit].matchesFlags((short)3, (short)3)
                           | action == 4 & found[hit].matchesFlags((short)1, (short)1)
                           | action == 3 & found[hit].matchesFlags((short)2, (short)2) | action == 2 | action == 1) {
                        actions[count] = action;
                        targets[count] = found[hit];
                        ++count;
                        break;
                     }
                  }
               }
            }
            if(count == 0) {
               return false;
            } else {
               // Picks one collected action at random; taking the absolute value keeps the index
               // within 0..count-1.
               byte chosen = (byte)Math.abs(random.nextInt() % count);
               if(!targets[chosen].onBumpAt(this, (short)1, actions[chosen])) {
                  this.setMana((byte)0);
               }
               return true;
            }
         }
      }
   }

   /**
    * Attacks a target within range, else walks toward the nearest reachable one.
    */
   private void advance() {
      Creature[] targets = new Creature[4];
      int targetFlags = 288;
      int targetMask = 800;
      byte found;
      // A range-1 unit checks only the four adjacent cells, while longer weapons search rings 1
      // through range; either way at most one target is collected.
      if(this.range == 1) {
         found = this.map.collectAdjacentTargets(this.column, this.row, (short)targetFlags, (short)targetMask, targets, (byte)1);
      } else {
         found = this.map.collectTargetsInRange(this.column, this.row, (byte)1, this.range, (short)targetFlags, (short)targetMask, targets, (byte)1);
      }
      if(found > 0) {
         // Mode 2 is used for ranged attacks (range above 1), mode 0 for adjacent attacks.
         if(!targets[0].onBumpAt(this, this.range > 1 ? (short)2 : (short)0, (short)0)) {
            this.setMana((byte)0);
         }
      } else {
         // When this flag test holds, the unit gives up its turn instead of searching the whole
         // map.
         if(this.matchesFlags((short)-2, (short)1)) {
            this.setMana((byte)0);
            return;
         }
         // Using the larger of width and height as the outer ring reaches every cell of the map,
         // and up to four candidate targets are gathered.
         byte reachable = this.map.collectTargetsInRange(this.column, this.row, (byte)1, (byte)Math.max(this.map.mapWidth, this.map.mapHeight), (short)targetFlags, (short)targetMask, targets, (byte)4);
         if(reachable > 0) {
            if(this.range == 1) {
               int targetColumn = -1;
               int targetRow = -1;
               // Melee units aim for a free cell next to a target, four per target, ordered east,
               // west, south, north.
               byte[][] cells = new byte[reachable * 4][2];
               for(byte target = 0; target < reachable; ++target) {
                  cells[target * 4 + 0][0] = (byte)(targets[target].column + 1);
                  cells[target * 4 + 0][1] = targets[target].row;
                  cells[target * 4 + 1][0] = (byte)(targets[target].column - 1);
                  cells[target * 4 + 1][1] = targets[target].row;
                  cells[target * 4 + 2][0] = targets[target].column;
                  cells[target * 4 + 2][1] = (byte)(targets[target].row + 1);
                  cells[target * 4 + 3][0] = targets[target].column;
                  cells[target * 4 + 3][1] = (byte)(targets[target].row - 1);
               }
               byte bestDistance = 100;
               byte bestIndex = -1;
               for(byte cell = 0; cell < reachable * 4; ++cell) {
                  // Cells off the map or blocked are skipped, and the strict < keeps the earliest
                  // cell on ties. Example: a unit at (1,1) with a target at (4,1) gives cells
                  // (5,1), (3,1), (4,2), (4,0) with distances 4, 2, 4, 4, so (3,1) wins.
                  if(cells[cell][0] >= 0 & cells[cell][1] >= 0 & cells[cell][0] < this.map.mapWidth
                        & cells[cell][1] < this.map.mapHeight && !this.map.isBlocked(cells[cell][0], cells[cell][1])) {
                     byte distance = this.map.manhattanDistance(cells[cell][0], cells[cell][1], this.column, this.row);
                     if(distance < bestDistance) {
                        bestIndex = cell;
                        bestDistance = distance;
                     }
                  }
               }
               if(bestIndex >= 0) {
                  this.moveTo(cells[bestIndex][0], cells[bestIndex][1]);
               } else {
                  this.setMana((byte)0);
               }
            } else {
               // Ranged units head straight for the first target's own cell; moveTo takes only one
               // step toward it.
               this.moveTo(targets[0].column, targets[0].row);
            }
         } else {
            this.setMana((byte)0);
         }
      }
   }

   /**
    * Moves one step toward the goal cell; each successful step costs one mana.
    */
   private void moveTo(byte goalColumn, byte goalRow) {
      // Without flag 1 the unit cannot move, and its turn ends.
      if(!this.matchesFlags((short)1, (short)1)) {
         this.setMana((byte)0);
      } else {
         byte[][] neighbours = new byte[4][2];
         int stepCount = 0;
         int skippedIndex = -1;
         Random random = new Random();
         neighbours[0][0] = (byte)(this.column + 1);
         neighbours[0][1] = this.row;
         neighbours[1][0] = (byte)(this.column - 1);
         neighbours[1][1] = this.row;
         neighbours[2][0] = this.column;
         neighbours[2][1] = (byte)(this.row + 1);
         neighbours[3][0] = this.column;
         neighbours[3][1] = (byte)(this.row - 1);
         boolean moved = false;
         // Retries until a step succeeds; a neighbour that moveUnit refuses is marked (-1,-1) and
         // left out of later rounds, so at most four attempts are made.
         while(!moved) {
            byte bestDistance = 100;
            byte bestIndex = -1;
            // From (3,3) toward (5,3), the neighbours east, west, south and north score 1, 3, 3
            // and 3, so the east step is chosen.
            for(byte index = 0; index < 4; ++index) {
               if(neighbours[index][0] != -1 || neighbours[index][1] != -1) {
                  byte distance = this.map.manhattanDistance(neighbours[index][0], neighbours[index][1], goalColumn, goalRow);
                  // The cell just left, while chasing the same goal, is only a fallback: it is
                  // taken when it is the first candidate seen, and any later neighbour with a
                  // distance under 100 replaces it.
                  if(this.lastCol == neighbours[index][0] & this.lastRow == neighbours[index][1] & this.lastGoalColumn == goalColumn & this.lastGoalRow == goalRow) {
                     if(bestIndex == -1) {
                        bestIndex = index;
                     }
                  } else if(bestDistance > distance) {
                     bestDistance = distance;
                     bestIndex = index;
                  } else if(bestDistance == distance && random.nextInt() % 2 == 0) {
                     bestIndex = index;
                  }
               }
            }
            if(bestIndex == -1) {
               this.setMana((byte)0);
               return;
            }
            byte oldColumn = this.column;
            byte oldRow = this.row;
            if(this.map.moveUnit(this, neighbours[bestIndex][0], neighbours[bestIndex][1])) {
               this.lastCol = oldColumn;
               this.lastRow = oldRow;
               // Each successful step costs one mana, and the old cell is remembered for the
               // back-step rule.
               --this.mana;
               moved = true;
            } else {
               neighbours[bestIndex][0] = -1;
               neighbours[bestIndex][1] = -1;
            }
         }
         // The goal is stored only after a step, so the back-step rule applies when the next call
         // targets the same goal.
         this.lastGoalColumn = goalColumn;
         this.lastGoalRow = goalRow;
      }
   }

   /**
    * Key codes that ScreenManager.handleKey passes to the cursor unit are ignored by this unit
    * type.
    */
   public void setMoveCode(byte code) {}
}
