package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

/** Reads what the tests need straight from the data files, as the loaders lay them out. */
class LevelFile {
    /** The tile types of a level in /level.bin, as its run-length code gives them. */
    static byte[] tiles(int level) throws Exception {
        return read(level, null);
    }

    /** The start cell of a level in /level.bin. */
    static int startCell(int level) throws Exception {
        int[] start = new int[1];
        read(level, start);
        return start[0];
    }

    private static byte[] read(int level, int[] start) throws Exception {
        InputStream in = LevelFile.class.getResourceAsStream("/level.bin");
        // The header has 3 bytes per level, giving the level's offset in base 126. Bytes 1, 2 and
        // 3 give 15876 + 252 + 3 = 16131.
        in.skip(3 * (level - 1));
        in.skip(15876 * in.read() + 126 * in.read() + in.read());
        int width = 126 * in.read() + in.read();
        int rows = 126 * in.read() + in.read();
        in.read();
        // Every other row is one tile short. Width 10 with 5 rows gives 2 × 9 + 3 × 10 = 48 tiles.
        byte[] tiles = new byte[rows / 2 * (width - 1) + (rows - rows / 2) * width];
        int pos = 0;
        // Each byte is a gap of tiles left at 0, followed by one tile type. 126 only skips, so
        // longer gaps chain; 127 ends the map.
        for (int skip = in.read(); skip != 127; skip = in.read()) {
            pos += skip;
            if (skip != 126) {
                tiles[pos++] = (byte) in.read();
            }
        }
        if (start != null) {
            // The start cell follows the end mark, as two base-126 digits.
            start[0] = 126 * in.read() + in.read();
        }
        return tiles;
    }

    /** A hero's row of starting stats in /local.bin. */
    static byte[] heroStats(int hero) throws Exception {
        DataInputStream in = new DataInputStream(LevelFile.class.getResourceAsStream("/local.bin"));
        for (int n = in.readInt(); n > 0; n--) {
            in.readUTF();
        }
        in.skip(in.readInt());
        in.skip(2 * 5 * 2 + 8);
        in.skip(2 * 14 + 8);
        // Hero rows are 8 bytes each, so hero 2 starts 16 bytes into them.
        in.skip(8 + hero * 8);
        byte[] stats = new byte[8];
        in.readFully(stats);
        return stats;
    }
}
