/*
 * Parses a binary mission stream into the static fields of MissionData. readMission reads one byte
 * it does not keep, then the byte used as the separator for the rest of the stream. It stores that
 * byte in a static field that readSeparatorFlag and every text loop compare against, so
 * readMission must run before the block readers. It then reads a header of section counts and the
 * mission sequence. Next it calls the dialog, phone, target, load and info readers in that order,
 * stopping at the first that returns false. Texts are read byte by byte and decoded as UTF-8.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;

final class MissionReader {

    /**
     * Delimiter byte for the current stream, set by readMission from the stream's second byte. A
     * text can never contain this byte, because each text loop stops at its first occurrence.
     */
    private static char separator;

    private MissionReader() {
    }

    /*#############################################################
    ##############################################################
    #############################################################
    Methods to get tokens from stream
    #############################################################
    ##############################################################
    #############################################################*/
    private static int readInt(DataInputStream file) {
        // Big-endian: the first byte read becomes the top eight bits, so bytes 0x00, 0x00, 0x01,
        // 0x2C give 300. At end of stream read returns -1, whose all-ones bits, once ORed in, make
        // the answer -1.
        int answer = 0;
        try {
            answer = answer | (file.read() << 24);
            answer = answer | (file.read() << 16);
            answer = answer | (file.read() << 8);
            answer = answer | file.read();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return answer;
        }
    }

    public static short readShort(DataInputStream file) {
        // Two bytes, high byte first, cast to a signed short: 0x01, 0x02 give 258, and 0xFF, 0xFE
        // give -2. Target X and Y are read this way.
        short answer = 0;
        try {
            answer = (short) (answer | (file.read() << 8));
            answer = (short) (answer | file.read());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return answer;
        }
    }

    public static char readChar(DataInputStream file) {
        int read;
        try {
            read = file.read();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed read yields 0, which is the same value a zero byte gives.
            return (char) 0;
        } catch (Throwable t) {
            return (char) 0;
        }
        // Every real byte stays in 0..255. End of stream (-1) becomes (char) -1, that is 0xFFFF,
        // which is the value the text loops test for.
        return (char) read;
    }

    /*#############################################################
    ##############################################################
    #############################################################
    methods to load diferent kinds of data
    #############################################################
    ##############################################################
    #############################################################*/
    public static boolean readSeparatorFlag(DataInputStream missionFile) {
        try {
            // read returns 0..255 or -1, so end of stream never equals the separator and gives
            // false. The byte is consumed in either case.
            return missionFile.read() == MissionReader.separator;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Per dialog the stream holds: a line count byte and a separator. Then, for each line, a code
     * byte, a separator and a text closed by the separator. After the lines come a selected-code
     * byte and a separator. A zero dialog count, or blocks already set, returns false before
     * anything is read, and readMission treats that as failure. The loops stop at the first
     * missing separator, leaving later blocks null.
     */
    private static boolean readDialogBlocks(DataInputStream missionFile) {
        char done = 0;
        boolean hasSep = MissionData.getDialogCount() != 0 && MissionData.getDialogBlocks() == null;
        if (hasSep) {
            //Dialog texts loading
            MissionData.setDialogBlocks(new RecordTable[MissionData.getDialogCount()]);
        }
        for (int i = 0; i < MissionData.getDialogCount() && hasSep; i++) {
            char lines = MissionReader.readChar(missionFile);
            MissionData.getDialogBlocks()[i] = new RecordTable(lines);
            // Assignment, not comparison: the separator after the line count decides whether the
            // lines are read.
            if (hasSep = MissionReader.readSeparatorFlag(missionFile)) {
                for (int j = 0; j < lines && hasSep; j++) {

                    //Number of choice
                    MissionData.getDialogBlocks()[i].putCode(j, (byte) MissionReader.readChar(missionFile));

                    //Separator token
                    hasSep = MissionReader.readSeparatorFlag(missionFile);

                    //Dialog options
                    String buff = "";
                    // Nothing read yet, so a missing separator above is not taken for this
                    // text's closing one.
                    done = (char) -1;

                    while (hasSep) {
                        // The closing separator is consumed but not added to the text. A stream
                        // that ends reads as (char) -1 from then on, which ends the text too.
                        hasSep = (done = MissionReader.readChar(missionFile)) != MissionReader.separator && done != (char) -1;
                        if (hasSep) {
                            buff += done;
                        }
                    }
                    // The line loop continues only if the text ended on a separator; end of stream
                    // stops it, after the partial text below is still stored.
                    hasSep = done == MissionReader.separator;

                    // Each char holds one raw byte (0..255), so casting back to byte restores the
                    // stream's bytes exactly. The UTF-8 decode can then join a multi-byte sequence
                    // into one character, which appending chars one by one would keep apart.
                    try {
                        byte bytes[] = new byte[buff.length()];
                        for (int k = 0; k < bytes.length; k++) {
                            bytes[k] = (byte) buff.charAt(k);
                        }
                        MissionData.getDialogBlocks()[i].putValue(j, new String(bytes, "UTF-8"));

                    } catch (UnsupportedEncodingException ex) {
                        System.out.println("Wrong encoding format");
                        ex.printStackTrace();
                    }
                }
                if (hasSep) {
                    // The selected code follows the last line's closing separator and is itself
                    // followed by one separator.
                    MissionData.getDialogBlocks()[i].setSelectedCode((byte) MissionReader.readChar(missionFile));
                    hasSep = MissionReader.readSeparatorFlag(missionFile);
                } else {
                    System.out.println("Error reading dialog substructure.");
                }
            } else {
                System.out.println("Error getting number of lines in dialog.");
            }
        }
        return hasSep;
    }

    /**
     * Per phone block: a type byte, a separator, then a text closed by the separator. As with
     * dialogs, a zero count or already-set blocks returns false at once.
     */
    private static boolean readPhoneBlocks(DataInputStream missionFile) {
        char done = 0;
        boolean hasSep = MissionData.getPhoneCount() != 0 && MissionData.getPhoneBlocks() == null;
        if (hasSep) {
            //Phone texts
            MissionData.setPhoneBlocks(new PhoneBlock[MissionData.getPhoneCount()]);
        }
        for (int i = 0; i < MissionData.getPhoneCount() && hasSep; i++) {
            //New Block
            MissionData.getPhoneBlocks()[i] = new PhoneBlock();

            //Type
            MissionData.getPhoneBlocks()[i].setType((byte) MissionReader.readChar(missionFile));

            // Assignment: the separator after the type byte decides whether the text is read.
            if (hasSep = MissionReader.readSeparatorFlag(missionFile)) {
                String buff = "";

                while (hasSep) {
                    hasSep = (done = MissionReader.readChar(missionFile)) != MissionReader.separator && done != (char) -1;
                    if (hasSep) {
                        buff += done;
                    }
                }
                // If the stream ends before a closing separator, hasSep is false; the partial text
                // is still decoded and stored, and then the block loop stops.
                hasSep = done == MissionReader.separator;

                try {
                    byte bytes[] = new byte[buff.length()];
                    for (int k = 0; k < bytes.length; k++) {
                        bytes[k] = (byte) buff.charAt(k);
                    }
                    MissionData.getPhoneBlocks()[i].setText((new String(bytes, "UTF-8")));

                } catch (UnsupportedEncodingException ex) {
                    System.out.println("Wrong encoding format");
                    ex.printStackTrace();
                }
                if (!hasSep) {
                    System.out.println("Error reading phone text.");
                }
            } else {
                System.out.println("Error getting phone text type");
            }
        }
        return hasSep;
    }

    /**
     * Fixed-size records: X and Y as two-byte shorts, a radius byte, a four-byte duration and a
     * type byte, then a separator, so each target takes 10 bytes plus the separator. Only that
     * trailing separator is checked.
     */
    private static boolean readTargetBlocks(DataInputStream missionFile) {
        boolean hasSep = MissionData.getTargetCount() != 0 && MissionData.getTargetBlocks() == null;
        if (hasSep) {
            //Target loading
            MissionData.setTargetBlocks(new TargetBlock[MissionData.getTargetCount()]);
        }
        for (int i = 0; i < MissionData.getTargetCount() && hasSep; i++) {
            MissionData.getTargetBlocks()[i] = new TargetBlock();

            //Target X
            MissionData.getTargetBlocks()[i].setX(MissionReader.readShort(missionFile));

            //Target Y
            MissionData.getTargetBlocks()[i].setY(MissionReader.readShort(missionFile));

            //Radius
            MissionData.getTargetBlocks()[i].setRadius((byte) MissionReader.readChar(missionFile));

            //Duration
            MissionData.getTargetBlocks()[i].setDuration(MissionReader.readInt(missionFile));

            //Type
            MissionData.getTargetBlocks()[i].setType((byte) MissionReader.readChar(missionFile));
            hasSep = MissionReader.readSeparatorFlag(missionFile);
        }
        if (!hasSep) {
            System.out.println("Error reading target information");
        }
        return hasSep;
    }

    /**
     * Each record is three single bytes (map id, X, Y), each cast to byte so 200 becomes -56,
     * followed by a separator.
     */
    private static boolean readLoadBlocks(DataInputStream missionFile) {
        boolean hasSep = MissionData.getLoadCount() != 0 && MissionData.getLoadBlocks() == null;
        if (hasSep) {
            //Loads loading
            MissionData.setLoadBlocks(new MapLoadBlock[MissionData.getLoadCount()]);
        }
        for (int i = 0; i < MissionData.getLoadCount() && hasSep; i++) {
            MissionData.getLoadBlocks()[i] = new MapLoadBlock();

            //Map ID
            MissionData.getLoadBlocks()[i].setMapId((byte) MissionReader.readChar(missionFile));

            //X
            MissionData.getLoadBlocks()[i].setX((byte) MissionReader.readChar(missionFile));

            //Y
            MissionData.getLoadBlocks()[i].setY((byte) MissionReader.readChar(missionFile));
            hasSep = MissionReader.readSeparatorFlag(missionFile);
        }
        if (!hasSep) {
            System.out.println("Error reading loading information");
        }
        return hasSep;
    }

    /**
     * Each info block starts with a code string closed by the separator. Each letter then calls
     * one GameDataLoader method on the same stream, in the letters' order, so "ap" loads car data
     * and then player data. A letter other than a, c, e or p, or a loader returning false, ends
     * the loop and makes the method return false.
     */
    private static boolean readInfoBlocks(DataInputStream missionFile) {
        char done = 0;
        boolean hasSep = MissionData.getInfoCount() != 0 && MissionData.getInfoBlocks() == null;
        if (hasSep) {
            //Gameinfo loading
            MissionData.setInfoBlocks(new GameDataLoader[MissionData.getInfoCount()]);
        }
        for (int i = 0; i < MissionData.getInfoCount() && hasSep; i++) {
            String buff = "";
            while (hasSep) {
                hasSep = (done = MissionReader.readChar(missionFile)) != MissionReader.separator && done != (char) -1;
                if (hasSep) {
                    buff += done;
                }
            }
            if (hasSep = done == MissionReader.separator) {
                MissionData.getInfoBlocks()[i] = new GameDataLoader();
                // An empty code string, meaning two separators in a row, creates a loader that
                // reads nothing.
                for (int j = 0; j < buff.length() && hasSep; j++) {
                    switch (buff.charAt(j)) {
                        case 'a':
                            hasSep = MissionData.getInfoBlocks()[i].loadCarInfo(missionFile);
                            break;
                        case 'c':
                            hasSep = MissionData.getInfoBlocks()[i].loadCitizenInfo(missionFile);
                            break;
                        case 'e':
                            hasSep = MissionData.getInfoBlocks()[i].loadEnemies(missionFile);
                            break;
                        case 'p':
                            hasSep = MissionData.getInfoBlocks()[i].loadPlayerInfo(missionFile);
                            break;
                        default:
                            hasSep = false;
                            break;
                    }
                }
            } else {
                System.out.println("Error reading info's content code");
            }
        }
        return hasSep;
    }

    /*#############################################################
    ##############################################################
    #############################################################
    Mission reading
    #############################################################
    ##############################################################
    #############################################################*/
    static boolean readMission(DataInputStream missionFile) {
        // Stream layout: a discarded byte, the separator byte, a header of letter/count pairs
        // closed by the separator, the mission sequence, then the five block sections. Returns
        // true only if every part ends with a separator where one is expected.
        char ok;
        // This first byte is overwritten by the header loop before it is ever used.
        char done = MissionReader.readChar(missionFile);
        boolean hasSep = false;
        MissionReader.separator = MissionReader.readChar(missionFile);
        do {
            // Each header entry is a code letter and, for d, p, t, l or i, one count byte. For
            // example 'd', 3, 't', 2, separator sets three dialogs and two targets. Other letters
            // are skipped with no count byte. A count byte equal to the separator is taken as a
            // count, not as the end.
            hasSep = (done = MissionReader.readChar(missionFile)) != MissionReader.separator && done != (char) -1;
            switch (done) {
                case 'd'://Dialogs
                    MissionData.setDialogCount(MissionReader.readChar(missionFile));
                    break;
                case 'p': //Phone texts
                    MissionData.setPhoneCount(MissionReader.readChar(missionFile));
                    break;
                case 't': //Targets
                    MissionData.setTargetCount(MissionReader.readChar(missionFile));
                    break;
                case 'l': //Load blocks
                    MissionData.setLoadCount(MissionReader.readChar(missionFile));
                    break;
                case 'i': //Info
                    MissionData.setInfoCount(MissionReader.readChar(missionFile));
                    break;
                default:
                    break;
            }
        } while (hasSep);

        // The loop exits when the separator is read or the stream ends; only the first is a
        // normal exit.
        if (hasSep = done == MissionReader.separator) {
            // Sequence: a length byte, then that many pairs of bytes stored as first and second,
            // then a separator.
            MissionData.missionSequence = new MissionSequence(MissionReader.readChar(missionFile));
            for (int i = 0; i < MissionData.missionSequence.getLength(); i++) {
                MissionData.missionSequence.setFirst(i, (byte) MissionReader.readChar(missionFile));
                MissionData.missionSequence.setSecond(i, (byte) MissionReader.readChar(missionFile));
            }

            if (!(hasSep = (ok = MissionReader.readChar(missionFile)) == MissionReader.separator)) {
                System.out.println("Error getting mission secuence. "
                        + "Last token read: " + ok);
            }
        } else {
            System.out.println("Error while getting mission secuence parts. "
                    + "Last token read: " + done);
        }

        if (hasSep == false) {
            System.out.println("Error getting mission secuence");
            return false;
        }
        //dialogue loading
        if (!MissionReader.readDialogBlocks(missionFile)) {
            System.out.println("Error getting dialog blocks");
            return false;
        }
        //Phone texts loading
        if (!MissionReader.readPhoneBlocks(missionFile)) {
            System.out.println("Error getting phone blocks");
            return false;
        }
        //Targets loading
        if (!MissionReader.readTargetBlocks(missionFile)) {
            System.out.println("Error getting target blocks");
            return false;
        }
        //Loads loading
        if (!MissionReader.readLoadBlocks(missionFile)) {
            System.out.println("Error getting map load blocks");
            return false;
        }

        //Gameinfo loading
        if (!MissionReader.readInfoBlocks(missionFile)) {
            System.out.println("Error getting information blocks");
            return false;
        }
        return true;
    }
}
