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
    static final String[] PREFIXES = {"ESP-", "ENG-", "BRA-", "BEN-", "ARA-"};

    static byte[] resource(String name) throws Exception {
        InputStream in = MissionFilesTest.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            out.write(b);
        }
        return out.toByteArray();
    }

    static boolean read(byte[] data) {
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
                assertEquals(name + " has bytes left over", 0, in.available());
                assertEquals(name + " uses its tileset's map", GameProgress.getTilesetId(n), MissionData.getLoadBlocks()[0].getMapId());
                InputStreamReader texts = new InputStreamReader(MissionFilesTest.class.getResourceAsStream("/" + name + ".txt"), "UTF-8");
                assertEquals(name + " has an objective per target", MissionData.getTargetCount(), Integer.parseInt(GameProgress.readLine(texts)));
            }
        }
    }

    @Test
    public void malformedStreamsAreRefused() throws Exception {
        byte[] mission = resource("/ENG-mission1.mis");
        byte separator = mission[1];
        int end = 2;
        while (mission[end] != separator) {
            end += 2;
        }
        assertTrue(read(mission));

        byte[] zeroCount = mission.clone();
        zeroCount[3] = 0;
        assertFalse("a section with no blocks", read(zeroCount));

        byte[] noSeparator = mission.clone();
        noSeparator[end + 2 + 2 * mission[end + 1]] = 0;
        assertFalse("a sequence not closed by the separator", read(noSeparator));

        byte[] truncated = new byte[mission.length - 3];
        System.arraycopy(mission, 0, truncated, 0, truncated.length);
        assertFalse("a stream that ends early", read(truncated));

        assertTrue(read(mission));
        assertFalse("blocks still set from the last mission", MissionReader.readMission(new DataInputStream(new ByteArrayInputStream(mission))));
    }
}
