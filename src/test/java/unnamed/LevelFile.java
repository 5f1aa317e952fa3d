package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

/** Reads what the tests need straight from the data files, as the loaders lay them out. */
class LevelFile {
    /** The start cell of a level in /level.bin. */
    static int startCell(int level) throws Exception {
        InputStream in = LevelFile.class.getResourceAsStream("/level.bin");
        in.skip(3 * (level - 1));
        in.skip(15876 * in.read() + 126 * in.read() + in.read());
        in.skip(5);
        int skip;
        while ((skip = in.read()) != 127) {
            if (skip != 126) {
                in.read();
            }
        }
        return 126 * in.read() + in.read();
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
        in.skip(8 + hero * 8);
        byte[] stats = new byte[8];
        in.readFully(stats);
        return stats;
    }
}
