/*
 * Loads a street map from bundled resources when the MIDlet is built and keeps it in memory for
 * the canvas started in startApp. The constructor restores two settings bytes from a record store.
 * It then reads street headers from a summary resource and numbered street files, and finally
 * reads per-city segment files. Each segment is attached to its street and also bucketed into an
 * 8x8 spatial grid. Array sizes come from counts read before the segments, and running counters
 * fill the arrays, so the files' counts must agree exactly.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MobileMap extends MIDlet {

    // Standard UI commands
    public static final Command exitCmd = new Command("Выход", Command.BACK, 2);
    public static final Command backCmd = new Command("Назад", Command.BACK, 2);
    public static final Command searchCmd = new Command("Поиск", Command.SCREEN, 1);
    public static final Command objectsCmd = new Command("Объекты", Command.SCREEN, 1);
    public static final Command metroCmd = new Command("Станции метро", Command.SCREEN, 1);
    public static final Command selectCmd = new Command("Выбрать", Command.SCREEN, 1);
    public static final Command settingsCmd = new Command("Настройки", Command.SCREEN, 1);
    public static final Command saveCmd = new Command("Сохранить", Command.SCREEN, 1);
    public static final Command generalCmd = new Command("Общий план", Command.SCREEN, 2);
    public static final Command helpCmd = new Command("Помощь", Command.SCREEN, 3);
    public static final Command aboutCmd = new Command("О программе", Command.SCREEN, 4);

    // Lower-cases the Cyrillic capitals А..Я only
    public static String toLower(String text) {
      char[] chars = text.toCharArray();

      for(int index = 0; index < chars.length; ++index) {
         // Adding 32 maps 1040..1071 onto 1072..1103, so 1040 becomes 1072; Ё and Latin capitals
         // are left unchanged.
         if(chars[index] >= 1040 && chars[index] <= 1071) {
            chars[index] += 32;
         }
      }

      return String.valueOf(chars);
   }

    /**
     * Indexed by the street number that each segment refers to; each Street holds its own
     * segments.
     */
    public Street[] streets;
    /**
     * grid[cx][cy] holds each segment whose bounding box touches that cell, so a segment spanning
     * several cells appears in each of them.
     */
    public Segment[][][] grid;
    public int cityCount;
    public int[] cityObjectCounts;
    public int type8Count;
    /**
     * Indices into streets of type-8 entries, capped at 150; later ones are dropped. type7Indices
     * does the same for type 7 with a cap of 40.
     */
    public int[] type8Indices;
    public int type7Count;
    public int[] type7Indices;
    /**
     * Persisted as record 1 (showMetro) and record 2 (entryZoom) of the "Settings" store.
     */
    public byte showMetro = 0;
    public byte entryZoom = 0;

    // Binary search: index of the first entry whose name is not less than the given one
    public final int findStreet(String name) {
        int low = 0;
        int high = this.streets.length;
        while(low < high) {
            int mid = (low + high) / 2;
            if(name.compareTo(this.streets[mid].name) > 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }

        // Result ranges from 0 to streets.length, and the caller must check bounds and exact
        // equality. Example with names a, c and query b: mid 1 gives high 1, mid 0 gives low 1, so
        // it returns 1.
        return high;
    }

    public final int saveSettings() {
        try {
            byte[] buffer = new byte[1];
            RecordStore store = RecordStore.openRecordStore("Settings", true);

            try {
                buffer[0] = this.showMetro;
                // Records are added in order, so on a new store the first add gets ID 1 and the
                // second gets ID 2.
                if(store.getNumRecords() >= 1) {
                    store.setRecord(1, buffer, 0, buffer.length);
                } else {
                    store.addRecord(buffer, 0, buffer.length);
                }

                buffer[0] = this.entryZoom;
                if(store.getNumRecords() >= 2) {
                    store.setRecord(2, buffer, 0, buffer.length);
                } else {
                    store.addRecord(buffer, 0, buffer.length);
                }
            } finally {
                // Closing in finally releases the store even when a write throws; errors are
                // printed and the result is 1 either way.
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return 1;
    }

    public final int loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("Settings", true);
            if(store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                if(record != null) {
                    this.showMetro = record[0];
                }

                // With only one record present, entryZoom keeps its current value.
                if(store.getNumRecords() >= 2) {
                    record = store.getRecord(2);
                    if(record != null) {
                        this.entryZoom = record[0];
                    }
                }
            } else {
                // An empty store gets defaults that are written back at once.
                this.showMetro = 1;
                this.entryZoom = 2;
                this.saveSettings();
            }

            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return 1;
    }

    public MobileMap() throws Exception {
        this.loadSettings();
        this.type7Indices = new int[40];
        this.type7Count = 0;
        this.type8Indices = new int[150];
        this.type8Count = 0;
        // str.map supplies the street count, then 64 cell sizes and the city count. It stays open
        // while the street files are read.
        DataInputStream mapStream = new DataInputStream(this.getClass().getResourceAsStream("/str.map"));
        int streetCount = mapStream.readShort();
        this.streets = new Street[streetCount];
        int entriesInFile = 0;
        int fileNumber = 1;
        DataInputStream streetStream = new DataInputStream(this.getClass().getResourceAsStream("/str" + fileNumber + ".map"));

        for(int i = 0; i < streetCount; ++i) {
            // Street entries are split into files of 300 each
            if(entriesInFile >= 300) {
                ++fileNumber;
                streetStream.close();
                streetStream = new DataInputStream(this.getClass().getResourceAsStream("/str" + fileNumber + ".map"));
                entriesInFile = 0;
            }

            ++entriesInFile;
            Street street = new Street();
            // Each street entry is a segment count, a name length, the name bytes, then a type
            // byte. The segment array is sized here and filled later through segmentFill.
            street.segments = new Segment[streetStream.readShort()];
            byte nameLength = streetStream.readByte();
            byte[] nameBytes = new byte[nameLength];

            for(int j = 0; j < nameLength; ++j) {
                nameBytes[j] = streetStream.readByte();
            }

            byte type = streetStream.readByte();
            // Names are stored lower-cased, so queries passed to findStreet should go through
            // toLower too.
            street.name = toLower(Cp1251.decode(nameBytes));
            street.type = type;
            this.streets[i] = street;
            if(type == 7) {
                if(this.type7Count < 40) {
                    ++this.type7Count;
                    this.type7Indices[this.type7Count - 1] = i;
                }
            } else if(type == 8 && this.type8Count < 150) {
                ++this.type8Count;
                this.type8Indices[this.type8Count - 1] = i;
            }
        }

        streetStream.close();
        this.grid = new Segment[8][8][];

        for(int i = 0; i < 8; ++i) {
            for(int j = 0; j < 8; ++j) {
                // Reads 64 shorts in order, each giving the exact number of segments that cell
                // will receive.
                this.grid[i][j] = new Segment[mapStream.readShort()];
            }
        }

        this.cityCount = mapStream.readByte();
        this.cityObjectCounts = new int[this.cityCount];
        int[][] cellFill = new int[8][8];
        short[] segmentFill = new short[streetCount];

        for(int city = 0; city < this.cityCount; ++city) {
            // On the first city this closes str.map, and after that it closes the previous city
            // file.
            mapStream.close();
            mapStream = new DataInputStream(this.getClass().getResourceAsStream("/city" + city + ".map"));
            int objectCount = mapStream.readShort();
            this.cityObjectCounts[city] = objectCount;

            for(int k = 0; k < objectCount; ++k) {
                Segment segment = new Segment();
                segment.street = mapStream.readShort();
                // Segments land in their street in file order across all cities.
                this.streets[segment.street].segments[segmentFill[segment.street]++] = segment;
                segment.city = (byte)city;
                // Masking makes the count unsigned, from 0 to 255.
                int pointCount = mapStream.readByte() & 255;
                segment.xs = new short[pointCount];
                segment.ys = new short[pointCount];
                int minX = Integer.MAX_VALUE;
                int minY = Integer.MAX_VALUE;
                int maxX = Integer.MIN_VALUE;
                int maxY = Integer.MIN_VALUE;

                for(int p = 0; p < pointCount; ++p) {
                    // Coordinates are read unsigned (0..65535) for the bounding box. Stored back
                    // as short, values above 32767 show as negative, so readers of xs/ys need to
                    // mask with 65535.
                    int x = mapStream.readShort() & 65535;
                    int y = mapStream.readShort() & 65535;
                    if(x < minX) {
                        minX = x;
                    }

                    if(x > maxX) {
                        maxX = x;
                    }

                    if(y < minY) {
                        minY = y;
                    }

                    if(y > maxY) {
                        maxY = y;
                    }

                    segment.xs[p] = (short)x;
                    segment.ys[p] = (short)y;
                }

                // Each grid cell covers 8192 units of the 16-bit coordinate range
                int cellMinX = minX >>> 13;
                int cellMaxX = maxX >>> 13;
                int cellMinY = minY >>> 13;
                int cellMaxY = maxY >>> 13;

                // Example: minX 8000 and maxX 17000 give cells 0 through 2, since 8000>>>13 is 0
                // and 17000>>>13 is 2.
                for(int cx = cellMinX; cx <= cellMaxX; ++cx) {
                    for(int cy = cellMinY; cy <= cellMaxY; ++cy) {
                        this.grid[cx][cy][cellFill[cx][cy]++] = segment;
                    }
                }
            }
        }

    }

    public final void startApp() {
        // The canvas receives this MIDlet, and no reference to it is kept here.
        new MapCanvas(this);
    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void pauseApp() {
    }

    public void quit() {
        // notifyDestroyed tells the platform the MIDlet has ended, and destroyApp is not called as
        // part of it.
        this.notifyDestroyed();
    }

}
