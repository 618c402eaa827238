import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes the game's data files, src/main/resources/res/*.res, from the readable tables beside it
 * (objects.txt, quests.txt, strings.txt, maps.txt) in the layouts ResourceLoader reads. Run from
 * the project root: java data/ResGen.java
 *
 * A table row is whitespace-separated and "# " starts a comment line; '_' in a name stands for a
 * space; a list is written [1,2,3].
 * Field layouts: b byte, s short, B byte list, S short list, P list of (short id, byte count)
 * pairs; a list is stored as its count byte, then its items.
 */
public class ResGen {
  /**
   * Both paths are relative to the working directory, so the tool must run from the project root.
   */
  static final Path IN = Paths.get("data");
  static final Path OUT = Paths.get("src/main/resources/res");

  // Object bodies by kind (ResourceLoader.loadObject); a kind missing here has an empty body.
  static final Map<Integer, String> OBJECT_LAYOUTS = Map.of(
      2, "bbs", 3, "s", 4, "bbbbbsss", 5, "bbbbs", 6, "bbbbs",
      7, "PsS", 8, "bsbB", 9, "bsbbbssbb", 10, "bb", 11, "sssssbsbSsB");
  static final String SHOP_LAYOUT = "bS"; // kind 8 of level 1: the level, then its stock
  // Quest bodies by category (ResourceLoader.loadQuest), then reward, reward ids and stage strings.
  static final Map<Integer, String> QUEST_LAYOUTS = Map.of(0, "bS", 1, "bs", 2, "s");
  static final String QUEST_TAIL = "sSssss";

  public static void main(String[] args) throws IOException {
    // The output directory is made first, since every writer saves into it.
    Files.createDirectories(OUT);
    writeObjects();
    writeQuests();
    writeStrings();
    writeMaps();
  }

  /**
   * Only a line starting with "# " at its first column is a comment; an indented "# " line or "#x"
   * becomes a row. Rows are trimmed and split on runs of whitespace.
   */
  static List<String[]> rows(String file) throws IOException {
    List<String[]> rows = new ArrayList<>();
    for (String line : Files.readAllLines(IN.resolve(file), StandardCharsets.UTF_8)) {
      if (!line.isBlank() && !line.startsWith("# ")) rows.add(line.trim().split("\\s+"));
    }
    return rows;
  }

  /**
   * Writes row[from..] by layout, one field per letter; the field count must match exactly or it
   * throws, naming the layout and the row. Numbers are not range-checked: writeByte keeps the low
   * 8 bits, writeShort the low 16. Example: P field "[17,1,18,2]" writes count 2, short 17, byte
   * 1, short 18, byte 2, seven bytes in all.
   */
  static void put(DataOutputStream out, String layout, String[] row, int from) throws IOException {
    if (row.length - from != layout.length()) {
      throw new IllegalArgumentException("fields for " + layout + ": " + String.join(" ", row));
    }
    for (char c : layout.toCharArray()) {
      String field = row[from++];
      if (c == 'b') out.writeByte(Integer.parseInt(field));
      else if (c == 's') out.writeShort(Integer.parseInt(field));
      else {
        // The first and last characters, the brackets, are dropped; "[]" gives a count of 0.
        String inner = field.substring(1, field.length() - 1);
        String[] items = inner.isEmpty() ? new String[0] : inner.split(",");
        // A P list counts pairs, so its item count is halved.
        out.writeByte(c == 'P' ? items.length / 2 : items.length);
        for (int i = 0; i < items.length; i++) {
          int value = Integer.parseInt(items[i]);
          if (c == 'B' || (c == 'P' && i % 2 == 1)) out.writeByte(value);
          else out.writeShort(value);
        }
      }
    }
  }

  /**
   * A length byte, then UTF-16 chars of two bytes each; the 127 limit keeps the length a
   * non-negative byte. Example: "Волк1" takes 1 + 5 * 2 = 11 bytes.
   */
  static void putChars(DataOutputStream out, String text) throws IOException {
    if (text.length() > 127) throw new IllegalArgumentException("longer than 127: " + text);
    out.writeByte(text.length());
    out.writeChars(text);
  }

  static void save(String name, ByteArrayOutputStream bytes) throws IOException {
    Files.write(OUT.resolve(name), bytes.toByteArray());
  }

  // id icon kind name fields...
  static void writeObjects() throws IOException {
    List<String[]> rows = rows("objects.txt");
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(file);
    out.writeShort(rows.size());
    for (String[] row : rows) {
      int kind = Integer.parseInt(row[2]);
      // The body goes to its own buffer so its size can be written ahead of it: id short, size
      // short, then body.
      ByteArrayOutputStream record = new ByteArrayOutputStream();
      DataOutputStream body = new DataOutputStream(record);
      body.writeByte(Integer.parseInt(row[1]));
      putChars(body, row[3].replace('_', ' '));
      body.writeByte(kind);
      String layout = OBJECT_LAYOUTS.getOrDefault(kind, "");
      // row[4] is the first field after the name; a kind 8 row whose level is 1 takes the shop
      // layout.
      if (kind == 8 && row[4].equals("1")) layout = SHOP_LAYOUT;
      put(body, layout, row, 4);
      out.writeShort(Integer.parseInt(row[0]));
      out.writeShort(record.size());
      record.writeTo(out);
    }
    save("objects.res", file);
  }

  // id category fields... reward [reward ids] offer waiting reward-text after
  static void writeQuests() throws IOException {
    List<String[]> rows = rows("quests.txt");
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(file);
    // Count, id and body size are single bytes here, so a quest body must stay under 256 bytes.
    out.writeByte(rows.size());
    for (String[] row : rows) {
      int category = Integer.parseInt(row[1]);
      ByteArrayOutputStream record = new ByteArrayOutputStream();
      DataOutputStream body = new DataOutputStream(record);
      body.writeByte(category);
      // Only categories 0, 1 and 2 have a layout.
      put(body, QUEST_LAYOUTS.get(category) + QUEST_TAIL, row, 2);
      out.writeByte(Integer.parseInt(row[0]));
      out.writeByte(record.size());
      record.writeTo(out);
    }
    save("quests.res", file);
  }

  // id page | page ...   (file N holds ids N*45 .. N*45+44)
  static void writeStrings() throws IOException {
    // A TreeMap keyed by id / 45, so files come out in ascending order and lines keep their table
    // order. Example: id 97 goes to strings2.res, which holds 90 to 134.
    Map<Integer, List<String>> files = new TreeMap<>();
    for (String line : Files.readAllLines(IN.resolve("strings.txt"), StandardCharsets.UTF_8)) {
      if (line.isBlank() || line.startsWith("# ")) continue;
      // The split limit of 2 keeps the page text whole, spaces included.
      int id = Integer.parseInt(line.trim().split("\\s+", 2)[0]);
      files.computeIfAbsent(id / 45, n -> new ArrayList<>()).add(line.trim());
    }
    for (Map.Entry<Integer, List<String>> entry : files.entrySet()) {
      ByteArrayOutputStream file = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(file);
      out.writeShort(entry.getValue().size());
      for (String line : entry.getValue()) {
        String[] parts = line.split("\\s+", 2);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(record);
        // Each '|'-separated page is its own icon byte and text; pages are trimmed.
        for (String page : parts[1].split("\\|")) {
          body.writeByte(-1); // no icon
          putChars(body, page.trim());
        }
        out.writeShort(Integer.parseInt(parts[0]));
        out.writeShort(record.size());
        record.writeTo(out);
      }
      save("strings" + entry.getKey() + ".res", file);
    }
  }

  /**
   * "unit L id" names the object a letter stands for; "map id mode M fog F" or "arena id" starts a
   * map, its grid rows follow ('.' floor, '#' wall, '+' door; a letter is a unit on floor), then
   * "trigger col row map col row" lines.
   */
  static void writeMaps() throws IOException {
    Map<Character, Integer> units = new TreeMap<>();
    List<ByteArrayOutputStream> maps = new ArrayList<>();
    List<Integer> ids = new ArrayList<>();
    List<String> grid = new ArrayList<>();
    List<String[]> triggers = new ArrayList<>();
    String[] header = null;
    List<String[]> rows = rows("maps.txt");
    // The sentinel closes the last map, since a map is only encoded when the next header arrives.
    rows.add(new String[] {"end"});
    for (String[] row : rows) {
      if (row[0].equals("unit")) {
        // Letters are shared by all maps; a map sees every unit line read before the next header,
        // including ones after its grid.
        units.put(row[1].charAt(0), Integer.parseInt(row[2]));
      } else if (row[0].equals("trigger")) {
        triggers.add(row);
      } else if (row[0].equals("map") || row[0].equals("arena") || row[0].equals("end")) {
        if (header != null) {
          ids.add(Integer.parseInt(header[1]));
          maps.add(encodeMap(header, grid, triggers, units));
        }
        header = row;
        grid.clear();
        // Grid rows and triggers read before the first header are dropped here.
        triggers.clear();
      } else {
        // Only the first token of a grid line is used.
        grid.add(row[0]);
      }
    }
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(file);
    out.writeByte(maps.size());
    for (int i = 0; i < maps.size(); i++) {
      out.writeByte(ids.get(i));
      out.writeShort(maps.get(i).size());
      maps.get(i).writeTo(out);
    }
    save("maps.res", file);
  }

  static ByteArrayOutputStream encodeMap(String[] header, List<String> grid, List<String[]> triggers,
      Map<Character, Integer> units) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    ByteArrayOutputStream placed = new ByteArrayOutputStream();
    DataOutputStream unitOut = new DataOutputStream(placed);
    int count = 0;
    // Width is taken from the first grid row; each row is then written at its own length.
    out.writeByte(grid.get(0).length());
    out.writeByte(grid.size());
    for (int row = 0; row < grid.size(); row++) {
      for (int col = 0; col < grid.get(row).length(); col++) {
        char c = grid.get(row).charAt(col);
        // Unit letters and any other character are written as floor, 0.
        out.writeByte(c == '#' ? 6 : c == '+' ? 1 : 0);
        if (units.containsKey(c)) {
          unitOut.writeShort(units.get(c));
          // Placement: object id short, then column and row bytes.
          unitOut.writeByte(col);
          unitOut.writeByte(row);
          count++;
        }
      }
    }
    // An arena ends after its cells: no units, triggers, fog or mode.
    if (header[0].equals("map")) {
      out.writeByte(count);
      placed.writeTo(out);
      out.writeByte(triggers.size());
      for (String[] trigger : triggers) put(out, "bbbbb", trigger, 1);
      // The header is "map id mode M fog F", so header[5] is F and header[3] is M; fog is written
      // before mode.
      out.writeBoolean(header[5].equals("1"));
      out.writeByte(Integer.parseInt(header[3]));
    }
    return bytes;
  }
}
