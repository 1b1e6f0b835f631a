/*
 * Checks a record store against its file, kept under a fresh temporary folder for each test. The
 * layout asserted here is a change counter, a long the tests skip, the slot count, then for each
 * slot its byte length and bytes, with length -1 marking an empty slot. RecordStore.open returns
 * one cached store per name, so writes through either reference land in the same file.
 */
package javax.microedition.rms;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ses.j2em.Emulator;

public class RecordStoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void storesInATemporaryFolder() throws Exception {
        System.setProperty("j2em.store", folder.newFolder().getPath());
    }

    @Test
    public void recordsAreAddedSetAndKeptInTheStoreFile() throws Exception {
        assertNull(RecordStore.open("kept", false));
        // Opening with create set makes the store, but its file appears only once a record is
        // written.
        RecordStore rs = RecordStore.open("kept", true);
        File file = Emulator.getInstance().getStoreFile("kept");
        assertFalse(file.exists());
        // Offset 1 and length 2 store the bytes 1 and 2; ids start at 1.
        assertEquals(1, rs.addRecord(new byte[] {9, 1, 2}, 1, 2));
        assertEquals(2, rs.addRecord(new byte[] {3}, 0, 1));
        rs.setRecord(2, new byte[] {4, 5}, 0, 2);
        assertEquals(2, rs.getNumRecords());
        assertArrayEquals(new byte[] {4, 5}, rs.getRecord(2));

        DataInputStream in = new DataInputStream(new FileInputStream(file));
        // The counter counts changes: two adds and one set give 3.
        assertEquals(3, in.readInt());
        in.readLong();
        assertEquals(2, in.readInt());
        assertEquals(2, in.readInt());
        assertEquals(1, in.readByte());
        assertEquals(2, in.readByte());
        assertEquals(2, in.readInt());
        assertEquals(4, in.readByte());
        assertEquals(5, in.readByte());
        assertEquals(-1, in.read());
        in.close();
    }

    @Test
    public void aStoreReadFromItsFileReusesItsEmptySlotAndChecksIds() throws Exception {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(Emulator.getInstance().getStoreFile("slots")));
        out.writeInt(7);
        out.writeLong(0);
        out.writeInt(3);
        out.writeInt(1);
        out.writeByte(10);
        out.writeInt(-1);
        out.writeInt(1);
        out.writeByte(30);
        out.close();

        // The file holds slot 1 with 10, an empty slot 2 and slot 3 with 30, with the counter at
        // 7.
        RecordStore rs = RecordStore.open("slots", false);
        RecordStore again = RecordStore.open("slots", false);
        assertEquals(3, rs.getNumRecords());
        assertArrayEquals(new byte[] {30}, rs.getRecord(3));
        // An empty slot inside the range must fail with a plain RecordStoreException rather than
        // the InvalidRecordIDException used for ids outside 1 to the slot count. The subclass is
        // caught first to tell the two apart.
        try {
            rs.getRecord(2);
            fail("an empty slot has no record");
        } catch (InvalidRecordIDException e) {
            fail("an empty slot is in range");
        } catch (RecordStoreException expected) {
        }
        for (int id : new int[] {0, 4}) {
            try {
                rs.getRecord(id);
                fail("id " + id + " is out of range");
            } catch (InvalidRecordIDException expected) {
            }
        }
        try {
            rs.setRecord(4, new byte[1], 0, 1);
            fail("id 4 is out of range");
        } catch (InvalidRecordIDException expected) {
        }
        // A new record fills the empty slot 2, so only the next add extends the store to id 4.
        assertEquals(2, rs.addRecord(new byte[] {20}, 0, 1));
        assertEquals(4, again.addRecord(new byte[] {40}, 0, 1));
        assertEquals(4, rs.getNumRecords());

        DataInputStream in = new DataInputStream(new FileInputStream(Emulator.getInstance().getStoreFile("slots")));
        // The two adds raise the counter from 7 to 9.
        assertEquals(9, in.readInt());
        in.close();
    }
}
