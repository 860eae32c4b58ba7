/*
 * Reads skill records from /skill.dat into a table keyed by BattleGame.byteCache entries. Each
 * record keeps its cost, range, target type and cooldown, and findSkill looks a record up by id.
 */
package game.core;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class Skill
{
  short skillId;
  short mpCost;
  short range;
  byte targetType;
  long cooldownMs = 0L;
  static Hashtable skillTable;

  /**
   * Fields are stored as UTF strings and parsed; the ones not kept are still read to advance the
   * stream.
   */
  private Skill(DataInputStream dis) throws IOException
  {
    skillId = dis.readShort();
    dis.readUTF();
    dis.readUTF();
    Byte.parseByte(dis.readUTF());
    Byte.parseByte(dis.readUTF());
    Byte.parseByte(dis.readUTF());
    mpCost = Short.parseShort(dis.readUTF());
    Byte.parseByte(dis.readUTF());
    Byte.parseByte(dis.readUTF());
    Byte.parseByte(dis.readUTF());
    Byte.parseByte(dis.readUTF());
    range = Short.parseShort(dis.readUTF());
    Byte.parseByte(dis.readUTF());
    targetType = Byte.parseByte(dis.readUTF());
    // Seconds to ms: "3" gives 3000.
    cooldownMs = (Byte.parseByte(dis.readUTF()) * 1000);
  }

  static void loadSkills() {
    if (skillTable == null)
      skillTable = new Hashtable();
    else {
      skillTable.clear();
    }
    DataInputStream dis = null;
    try
    {
      dis = new DataInputStream(BattleGame.openResource("/skill.dat"));
      int count = dis.readByte();

      for (int i = 0; i < count; i++) {
        Skill skill = new Skill(dis);
        // If reading fails midway, the skills read so far stay in the table.
        skillTable.put(BattleGame.byteCache[skill.skillId], skill);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    try
    {
      dis.close();
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    System.gc();
  }

  public static Skill findSkill(byte id) {
    // Id 0 means no skill.
    return id == 0 ? null : (Skill)skillTable.get(BattleGame.byteCache[id]);
  }

  public final int getMpCost()
  {
    return mpCost;
  }

  public final byte getTargetType() {
    return targetType;
  }
}
