/*
 * Reads game data from packed resource files: maps, typed object records, string lists and quest
 * records. Maps, objects and single quests share one reader scheme. A static stream stays open
 * between calls, and its index holds the id after the last record returned. A request for that id
 * or a higher one reads on from there, while a lower id or any earlier miss reopens the file. Each
 * record has an id and size header and is skipped by size when the id does not match. Failures are
 * caught and reported as null.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class ResourceLoader {
	/**
	 * Readers kept open across calls, each left just past the last record it returned.
	 */
	private static DataInputStream mapStream = null;
	private static DataInputStream objectStream = null;
	private static DataInputStream questStream = null;
	/**
	 * Id after the last record returned, or Integer.MAX_VALUE after a miss, which forces a reopen.
	 */
	private static int mapIndex = 0;
	private static int objectIndex = 0;
	private static int questIndex = 0;
	/**
	 * Record counts from each file's header, read when the file is opened.
	 */
	private static int mapCount, objectCount, questCount;
	
	/**
	 * The header is one count byte; each record is a byte id, a short size and size bytes of data.
	 * After map 3, a request for 5 reads on from map 4, while a request for 2 reopens the file.
	 */
	public static byte[] loadMap(byte aMap) {
		byte[] result = null;
		try {
			if ((mapStream == null) || (mapIndex > aMap)) {				
				if (mapStream != null) mapStream.close();
				mapStream = new DataInputStream(System.out.getClass().getResourceAsStream("/res/maps.res"));
				mapCount = mapStream.readByte();
			}
			// Until the map is found the position is unknown, so a miss reopens the file next time.
			mapIndex = Integer.MAX_VALUE;
			byte mapId = 0;
			short mapSize = 0;
			for (byte i = 0; i < mapCount; i++) {
				mapId = mapStream.readByte();
				mapSize = mapStream.readShort();
				if (mapId == aMap) {
					result = new byte[mapSize];
					mapStream.read(result,0,mapSize);
					mapIndex = mapId + 1;
					return result;
				}
				else mapStream.skipBytes(mapSize);
			}
		} catch (Exception e) {}
		return result;	
	}
	
	/**
	 * The header is a short count. Each record has a short id and short size, then a class byte, a
	 * name-length byte, that many two-byte chars and a category byte, then a body laid out by
	 * category. With aBasicInfo only these common fields are kept and the body is skipped.
	 * Otherwise the category picks the subclass and its fields.
	 */
	public static UnitType loadObject(short aID, boolean aBasicInfo) {
		UnitType tmp = null;
		short tmpId = 0, tmpSize = 0;
		byte tmpClass = 0, tmpNameLen = 0;
		try {
			if ((objectStream == null) || (objectIndex > aID)) {				
				if (objectStream != null) objectStream.close();
				objectStream = new DataInputStream(System.out.getClass().getResourceAsStream("/res/objects.res"));
				objectCount = objectStream.readShort();
			}	
			// Until the object is found the position is unknown, so a miss reopens the file next time.
			objectIndex = Integer.MAX_VALUE;
			short entry = 0;
			for (; entry <  objectCount; entry++) {
				tmpId = objectStream.readShort();
				tmpSize = objectStream.readShort();
				if (tmpId == aID) break;
				else objectStream.skipBytes(tmpSize);
			}
			// The requested object is not in the file
			if (entry >= objectCount) return tmp;
			tmpClass = objectStream.readByte();
			tmpNameLen = objectStream.readByte();
			char[] tmpName = new char[tmpNameLen];
			for (int i = 0; i <  tmpNameLen; i++) tmpName[i] = objectStream.readChar();
			byte tmpCategory = objectStream.readByte();
			// Set before the body is read, so a later request for a higher id continues from just
			// after this record.
			objectIndex = aID + 1;
			if (aBasicInfo) {				
				// Bytes read after the size are 2 plus 1 plus 2 per char; with a 4-char name and
				// size 20 that is 11, so 9 are skipped.
				objectStream.skipBytes(tmpSize - (2+1+(2*tmpNameLen)));
				tmp = new UnitType(tmpId,tmpClass,tmpName,tmpCategory);
			} 
			else {
				// Each case reads its category's fields in file order; unknown categories yield a
				// plain UnitType.
				switch (tmpCategory) {
					case 2: {
						tmp = new TileInfo(tmpId,tmpClass,tmpName,tmpCategory);
						((TileInfo) tmp).spellId = objectStream.readByte();
						((TileInfo) tmp).power = objectStream.readByte();
						((TileInfo) tmp).price = objectStream.readShort();
						break;
					}
					case 3: {
						tmp = new VariantUnitType(tmpId,tmpClass,tmpName,tmpCategory);
						((VariantUnitType) tmp).amount = objectStream.readShort();
						break;
					}
					case 4: {
						tmp = new UnitTemplate(tmpId,tmpClass,tmpName,tmpCategory);
						((UnitTemplate) tmp).effect = objectStream.readByte();
						((UnitTemplate) tmp).power = objectStream.readByte();
						((UnitTemplate) tmp).cost = objectStream.readByte();
						((UnitTemplate) tmp).firstRing = objectStream.readByte();
						((UnitTemplate) tmp).lastRing = objectStream.readByte();
						((UnitTemplate) tmp).targetFlags = objectStream.readShort();
						((UnitTemplate) tmp).targetMask = objectStream.readShort();
					((UnitTemplate) tmp).spriteId = objectStream.readShort();
						break;
					}
					case 5: {
						tmp = new Equipment(tmpId,tmpClass,tmpName,tmpCategory);
						((Equipment) tmp).range = objectStream.readByte();
						((Equipment) tmp).damage = objectStream.readByte();
						((Equipment) tmp).stat = objectStream.readByte();
						((Equipment) tmp).bonus = objectStream.readByte();
						((Equipment) tmp).price = objectStream.readShort();
						break;
					}
					case 6: {
						tmp = new StatRecord(tmpId,tmpClass,tmpName,tmpCategory);
						((StatRecord) tmp).slot = objectStream.readByte();
						((StatRecord) tmp).armor = objectStream.readByte();
						((StatRecord) tmp).stat = objectStream.readByte();
						((StatRecord) tmp).bonus = objectStream.readByte();
						((StatRecord) tmp).price = objectStream.readShort();
						break;
					}
					case 7: {
						tmp = new Artifact(tmpId,tmpClass,tmpName,tmpCategory);
						// A byte count, then that many short id and byte count pairs, a short
						// experience, a byte loot count and that many short loot ids.
						byte tmpSlots = objectStream.readByte();
						((Artifact) tmp).monsterIds = new short[tmpSlots];
						((Artifact) tmp).monsterCounts = new byte[tmpSlots];
						for (int i = 0; i < tmpSlots; i++) {
							((Artifact) tmp).monsterIds[i] = objectStream.readShort();
							((Artifact) tmp).monsterCounts[i] = objectStream.readByte();
						}
						((Artifact) tmp).experience = objectStream.readShort();
						tmpSlots = objectStream.readByte();
						((Artifact) tmp).lootIds = new short[tmpSlots];
						for (int i = 0; i < tmpSlots; i++) ((Artifact) tmp).lootIds[i] = objectStream.readShort();
						break;
					}
					case 8: {
						tmp = new CharacterRecord(tmpId,tmpClass,tmpName,tmpCategory);
						((CharacterRecord) tmp).level = objectStream.readByte();
						// Level 1 carries a stock list of short ids; any other level carries a
						// dialog id, a locked byte and byte quest ids.
						if (((CharacterRecord) tmp).level == 1) {
							byte triLen = objectStream.readByte();
							((CharacterRecord) tmp).stock = new short[triLen];
							for (int j = 0; j < triLen; j++) {
								((CharacterRecord) tmp).stock[j] = objectStream.readShort();
							}
						}
						else {
							((CharacterRecord) tmp).dialogId = objectStream.readShort();
							((CharacterRecord) tmp).locked = objectStream.readByte() != 0;
							byte triLen = objectStream.readByte();
							((CharacterRecord) tmp).questIds = new byte[triLen];
							for (int j = 0; j < triLen; j++) {
								((CharacterRecord) tmp).questIds[j] = objectStream.readByte();
							}
						}
						break;
					}
					case 9: {
						tmp = new ItemRecord(tmpId,tmpClass,tmpName,tmpCategory);
						((ItemRecord) tmp).tier = objectStream.readByte();
						((ItemRecord) tmp).weaponId = objectStream.readShort();
						((ItemRecord) tmp).accuracy = objectStream.readByte();
						((ItemRecord) tmp).speed = objectStream.readByte();
						((ItemRecord) tmp).bonus = objectStream.readByte();
						((ItemRecord) tmp).health = objectStream.readShort();
						((ItemRecord) tmp).magic = objectStream.readShort();
						((ItemRecord) tmp).actionPoints = objectStream.readByte();
						((ItemRecord) tmp).spellMask = objectStream.readByte();
						break;
					}
					case 10: {
						tmp = new Gate(tmpId,tmpClass,tmpName,tmpCategory);
						((Gate) tmp).questId = objectStream.readByte();
						((Gate) tmp).requiresKey = (objectStream.readByte() != 0);
						break;
					}
					case 11: {
						tmp = new DataRecord(tmpId,tmpClass,tmpName,tmpCategory);
						((DataRecord) tmp).stats = new short[5];
						for (int i = 0; i < 5; i++) {
							((DataRecord) tmp).stats[i] = objectStream.readShort();
						}
						((DataRecord) tmp).level = objectStream.readByte();
						((DataRecord) tmp).experience = objectStream.readShort();
						((DataRecord) tmp).spellMask = objectStream.readByte();
						byte tmpSlots = objectStream.readByte();
						((DataRecord) tmp).worn = new short[tmpSlots];
						for (int i = 0; i < tmpSlots; i++) ((DataRecord) tmp).worn[i] = objectStream.readShort();
						((DataRecord) tmp).dialogId = objectStream.readShort();
						tmpSlots = objectStream.readByte();
						((DataRecord) tmp).questIds = new byte[tmpSlots];
						for (int i = 0; i < tmpSlots; i++) ((DataRecord) tmp).questIds[i] = objectStream.readByte();
						break;
					}
					default: tmp = new UnitType(tmpId,tmpClass,tmpName,tmpCategory); break;
				}
			}
		} catch (NullPointerException e) {
		} catch (Exception e) {}
		return tmp;	
	}
	
	/**
	 * Strings are split over files of 45 ids each, so id 100 opens strings2.res because 100/45 is
	 * 2. After a header short it scans up to 45 id and size headers. The matched body is a chain
	 * of entries, each a byte item id, a byte length and that many chars. It returns the head of
	 * the list, or null on a miss or error.
	 */
	public static ListNode loadStrings(short aID) {
		ListNode result = null, iterator = null;
		short tmpId = 0, tmpSize = 0, tmpCount = 0;
		byte tmpLen = 0, localFile = 0;
		try {
			localFile = (byte)(aID / 45);
			DataInputStream stringStream = new DataInputStream(System.out.getClass().getResourceAsStream("/res/strings" + localFile + ".res"));
			stringStream.readShort();
			short entry = 0;
			for (; entry < 45; entry++) {
				tmpId = stringStream.readShort();
				tmpSize = stringStream.readShort();
				if (tmpId == aID) break;
				else stringStream.skipBytes(tmpSize);
			}
			if (entry >= 45) {
				stringStream.close();
				return null;
			}
			iterator = new ListNode();
			result = iterator;
			while (true) {
				iterator.itemId = (short)stringStream.readByte();
				tmpLen = stringStream.readByte();
				char tmpChar[] = new char[tmpLen];
				for (int z = 0; z < tmpLen; z++) {
					tmpChar[z] = stringStream.readChar();
				}
				iterator.text = new String(tmpChar);
				// Each entry uses 2 header bytes plus 2 per char; entries of 10 and 8 bytes end a
				// body of size 18 after the second one.
				tmpCount += 2 + (tmpLen*2);
				// The loop stops only on an exact total, so a total that never equals the size
				// reads on to end of file and returns null through the catch.
				if (tmpCount != tmpSize) iterator.next = new ListNode();
				else break;	
				iterator = iterator.next;
			}
			stringStream.close();
			return result;
		} catch (Exception e) {}
		return null;
	}

	/**
	 * Builds one Effect per quest record in file order, holding only its leading condition. Each
	 * record's size byte is counted down by the bytes read, and the rest, the reward and text
	 * fields that loadQuest reads, is skipped.
	 */
	public static Effect[] loadQuests() {
		try {
			DataInputStream stringStream = new DataInputStream(System.out.getClass().getResourceAsStream("/res/quests.res"));
			byte total = stringStream.readByte();
			Effect[] result = new Effect[total];
			for (byte i = 0; i < total; i++) {
				// The quest id byte is discarded; the result keeps file order instead.
				stringStream.readByte();
				byte tmpLen = stringStream.readByte();
				Effect tmp = new Effect();
				tmp.category = stringStream.readByte();
				switch(tmp.category) {
					case 0: {
						tmp.subtype = stringStream.readByte();
						tmp.duration = stringStream.readByte();
						tmp.extraValues = new short[tmp.duration];
						for (byte j = 0; j < tmp.extraValues.length; j++) {
							tmp.extraValues[j] = stringStream.readShort();
						}
						// Category, subtype and duration bytes plus 2 per value: duration 3
						// consumes 3 plus 6, 9 bytes.
						tmpLen -= (byte)(3+(tmp.duration*2));
						break;
					}
					case 1: {
						tmp.subtype = stringStream.readByte();
						tmp.value = stringStream.readShort();
						// Category, subtype and a short make 4 bytes.
						tmpLen -= 4;
						break;
					}
					case 2: {
						tmp.value = stringStream.readShort();
						// Category and a short make 3 bytes.
						tmpLen -= 3;
						break;
					}
				}
				stringStream.skipBytes(tmpLen); 
				result[i] = tmp;
			}
			stringStream.close();
			return result;
		} catch (NullPointerException e) {
		} catch (Exception e) {}
		return null;
	}
	
	/**
	 * Same reopen-or-continue scheme as loadMap, but the count, id and size are all single bytes,
	 * so a size above 127 reads as negative. It reads the condition, then reward experience,
	 * reward ids and four text ids.
	 */
	public static Encounter loadQuest(byte aID) {
		try {
			if ((questStream == null) || (questIndex > aID)) {				
				if (questStream != null) questStream.close();
				questStream = new DataInputStream(System.out.getClass().getResourceAsStream("/res/quests.res"));
				questCount = questStream.readByte();
			}
			// Until the quest is read the position is unknown, so a miss reopens the file next time.
			questIndex = Integer.MAX_VALUE;
			short tmpSize = 0;
			byte localId = 0;
			byte entry = 0;
			for (; entry < questCount; entry++) {
				localId = questStream.readByte();
				tmpSize = questStream.readByte();
				if (localId == aID) break;
				else questStream.skipBytes(tmpSize);
			}
			// The requested quest is not in the file
			if (entry >= questCount) return null;
			Encounter result = new Encounter();
			result.category = questStream.readByte();
			switch(result.category) {
				case 0: {
					result.subtype = questStream.readByte();
					result.duration = questStream.readByte();
					result.extraValues = new short[result.duration];
					for (byte i = 0; i < result.extraValues.length; i++) {
						result.extraValues[i] = questStream.readShort();
					}
					break;
				}
				case 1: {
					result.subtype = questStream.readByte();
					result.value = questStream.readShort();
					break;
				}
				case 2: {
					result.value = questStream.readShort();
					break;
				}
			}
			// Common tail read after the category-specific part, whatever the category.
			result.rewardExperience = questStream.readShort();
			byte tmpLen = questStream.readByte();
			result.rewardIds = new short[tmpLen];
			for (byte j = 0; j < tmpLen; j++) {
				result.rewardIds[j] = questStream.readShort();
			}
			result.inspectId = questStream.readShort();
			result.talkId = questStream.readShort();
			result.takeId = questStream.readShort();
			result.useId = questStream.readShort();
			// Only a complete read moves the index forward; any exception leaves it at its maximum
			// so the next call reopens the file.
			questIndex = aID + 1;
			return result;
		} catch (Exception e) {}
		return null;
	}	
}
