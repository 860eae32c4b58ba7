/*
 * Loads item records from a packed binary resource into a shared static table and works out each
 * item's attack and defense from a base value plus a weighted bonus. loadItems reads a one-byte
 * count and then builds each record with the private constructor. The constructor reads fields in
 * a fixed order. Lookups go through the same BattleGame.byteCache key that loading used.
 */
package game.core;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class ItemData
{
	private ItemData(DataInputStream stream) throws IOException {
		
		typeId = stream.readShort();
		name = stream.readUTF();
		// Fields that are read but not kept must still be consumed, so that the next field and the
		// next record start at the right stream offset.
		stream.readByte();
		category = stream.readByte();
		stream.readShort();
		stream.readByte();
		stream.readByte();		
		stream.readUTF();
		stream.readShort();
		attackBase = stream.readShort();
		defenseBase = stream.readShort();
		stream.readShort();
		stream.readShort();
		stream.readShort();
		stream.readShort();
		stream.readShort();
		attackBonus = stream.readShort();
		defenseBonus = stream.readShort();
		stream.readShort();
		stream.readByte();
		stream.readByte();
		stream.readByte();
	}
	
	public static void loadItems() {
		DataInputStream stream = new DataInputStream(BattleGame.openResource("/item.dat"));
		
		try {
			// The count is a signed byte, so a stored value above 127 reads as negative and the
			// loop never runs.
			byte count = stream.readByte();
			byte index = 0;
			
			while (index < count) {
				ItemData item = new ItemData(stream);
				// The key is the cached object for typeId, which must be a valid byteCache index.
				// A duplicate id replaces the earlier entry.
				itemsById.put(BattleGame.byteCache[item.typeId], item);
				index++;
			}
			
			stream.close();
		} catch (Exception e) {
			// Items read before a failure stay in the table.
			e.printStackTrace();
		}
	}
	
	public static int count() {
		return itemsById.size();
	}

	public static ItemData findById(byte id) {
		return (ItemData) itemsById.get(BattleGame.byteCache[id]);
	}
	
	public final String getName() {
		return name;
	}
	
	public final byte getCategory() {
		return category;
	}
	
	public final int getAttack() {
		// The bonus weighs 8 per point, for example base 10 and bonus 3 give 10 + 24 = 34.
		return this.attackBase + this.attackBonus * 8;
	}	
	
	public final short getDefense() {
		// The bonus weighs 6 per point, for example base 10 and bonus 3 give 28, narrowed back to
		// short.
		return (short)(this.defenseBase + this.defenseBonus * 6);
	}
	
	static Hashtable itemsById = new Hashtable();
	short typeId;
	String name;
	byte category;
	short attackBase;
	short defenseBase;
	short attackBonus;
	short defenseBonus;
	
}
