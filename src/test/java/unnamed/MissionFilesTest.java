/*
 * Reads mission files from the test classpath with MissionReader.readMission, clearing MissionData
 * before each read. The shipped files are checked for every language prefix and mission number.
 * Byte-edited copies of one mission must be refused. MissionReader's private section readers are
 * also run by reflection over hand-built byte sequences. No game is started, so the readers run
 * only against MissionData's static state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.junit.Test;

/** The shipped missions, read as the game reads them, and the streams MissionReader must refuse. */
public class MissionFilesTest {
    /**
     * The positions match the language indices that RulesTest expects (pt-BR 2, bn 3, ar 4).
     */
    static final String[] PREFIXES = {"ESP-", "ENG-", "BRA-", "BEN-", "ARA-"};

    /**
     * Copies the whole resource into a byte array, one byte at a time. If the resource is missing,
     * in is null and the first read throws.
     */
    static byte[] resource(String name) throws Exception {
        InputStream in = MissionFilesTest.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            out.write(b);
        }
        return out.toByteArray();
    }

    static boolean read(byte[] data) {
        // Clearing comes first because readMission refuses a stream while blocks from an earlier
        // mission are still set, as the last case of malformedStreamsAreRefused shows.
        MissionData.clear();
        return MissionReader.readMission(new DataInputStream(new ByteArrayInputStream(data)));
    }

    @Test
    public void everyShippedMissionReadsWholeInEveryLanguage() throws Exception {
        for (String prefix : PREFIXES) {
            for (int n = 1; n <= 10; n++) {
                String name = prefix + "mission" + n;
                ByteArrayInputStream in = new ByteArrayInputStream(resource("/" + name + ".mis"));
                MissionData.clear();
                assertTrue(name, MissionReader.readMission(new DataInputStream(in)));
                // available() on the byte array stream counts the unread bytes, so 0 means the
                // reader consumed the file exactly.
                assertEquals(name + " has bytes left over", 0, in.available());
                assertEquals(name + " uses its tileset's map", GameProgress.getTilesetId(n), MissionData.getLoadBlocks()[0].getMapId());
                InputStreamReader texts = new InputStreamReader(MissionFilesTest.class.getResourceAsStream("/" + name + ".txt"), "UTF-8");
                // The first line of the matching .txt file holds a number that must equal the
                // mission's target count.
                assertEquals(name + " has an objective per target", MissionData.getTargetCount(), Integer.parseInt(GameProgress.readLine(texts)));
            }
        }
    }

    @Test
    public void malformedStreamsAreRefused() throws Exception {
        byte[] mission = resource("/ENG-mission1.mis");
        // Byte 1 is taken as the separator. The scan starts at index 2 and steps two bytes at a
        // time. For example, if bytes 2 and 4 differ from it and byte 6 matches, end is 6.
        byte separator = mission[1];
        int end = 2;
        while (mission[end] != separator) {
            end += 2;
        }
        // The unedited copy must read, so each failure below comes from its one edited byte.
        assertTrue(read(mission));

        byte[] zeroCount = mission.clone();
        // Byte 3 set to zero stands for a section count of zero.
        zeroCount[3] = 0;
        assertFalse("a section with no blocks", read(zeroCount));

        byte[] noSeparator = mission.clone();
        // After the separator at end, byte end + 1 is a count n followed by n two-byte entries.
        // The byte just past them, where the closing separator belongs, is zeroed. For example,
        // with end 6 and n 3, index 14 changes.
        noSeparator[end + 2 + 2 * mission[end + 1]] = 0;
        assertFalse("a sequence not closed by the separator", read(noSeparator));

        byte[] truncated = new byte[mission.length - 3];
        System.arraycopy(mission, 0, truncated, 0, truncated.length);
        assertFalse("a stream that ends early", read(truncated));

        assertTrue(read(mission));
        // No clear before this read, so the blocks set by the previous read must make it fail.
        assertFalse("blocks still set from the last mission", MissionReader.readMission(new DataInputStream(new ByteArrayInputStream(mission))));
    }

    /**
     * The separator used in the hand-built sections below.
     */
    static final int S = 0x1f;

    /** Runs one of MissionReader's section readers over the bytes, with S as the separator. */
    static boolean section(String reader, int... bytes) throws Exception {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) bytes[i];
        }
        // The readers take only a stream, so the separator they compare against is set in
        // MissionReader's field before every run.
        GameDriver.set(MissionReader.class, "separator", (char) S);
        // call invokes the first declared method with that name, so the reader names used here
        // must not be overloaded.
        return (Boolean) GameDriver.call(MissionReader.class, reader, new DataInputStream(new ByteArrayInputStream(data)));
    }

    /**
     * The timeout turns a reader that keeps looping on an ended stream into a failure after 20
     * seconds instead of a hang.
     */
    @Test(timeout = 20000)
    public void brokenBlocksAreRefusedAndStreamsThatEndEarlyDoNotHang() throws Exception {
        // Each case clears MissionData and sets the matching count before its reader runs, so no
        // case sees blocks left by another.
        MissionData.clear();
        MissionData.setDialogCount(1);
        // The 'x' stands where, per the message, the separator after the second answer's code
        // belongs.
        assertFalse("a second answer with no separator after its code", section("readDialogBlocks", 2, S, 1, S, 'A', S, 2, 'x', 'B', S, 1, S));
        MissionData.clear();
        MissionData.setInfoCount(2);
        assertFalse("a car with no closing separator, then another block", section("readInfoBlocks", 'a', S, 0, 1, 0, 2, 0, 3, 'x', 'a', S));

        MissionData.clear();
        MissionData.setDialogCount(1);
        // These streams end partway through a block. The reader must return false; an exception
        // would reach the test through call as an error, not a failure.
        assertFalse("the end inside an answer", section("readDialogBlocks", 1, S, 1, S, 'A'));
        MissionData.clear();
        MissionData.setPhoneCount(1);
        assertFalse("the end inside a message", section("readPhoneBlocks", 21, S, 'H'));
        MissionData.clear();
        MissionData.setInfoCount(1);
        assertFalse("the end inside the content codes", section("readInfoBlocks", 'p'));
        // A whole-stream read that ends within the first four bytes.
        assertFalse("the end inside the header", read(new byte[] {1, S, 'd', 1}));
    }
}
