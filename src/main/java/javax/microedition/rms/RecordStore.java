/*
 * Keeps named record stores in memory and writes each one to a file supplied by the emulator. open
 * looks first in a static map, then in the file through load, then creates an empty store when
 * asked, and caches whatever it finds. Record ids start at 1 and map onto list positions.
 * addRecord and setRecord both end in save, which rewrites the whole file: an int version, a long
 * timestamp, an int slot count, then for each slot an int length and its bytes.
 */
package javax.microedition.rms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.ses.j2em.Emulator;

/**
 * Record store kept in memory and written to its file after every change.
 */
public final class RecordStore {

    /**
     * Holds the stores opened so far, keyed by name; open looks here before reading the file.
     */
    private static Map stores = new HashMap();

    private String record_store_name;
    /**
     * Starts at 0 for a new store, is restored by load, and is increased by one on each save.
     */
    private int    version;
    private long   lastModified;
    private boolean isOpen;

    /** Stored records — index 0 ↔ recordId 1, etc. null = empty slot. */
    private ArrayList records;  // ArrayList<byte[]|null>

    /**
     * A new store starts empty and open, and nothing is written until the first save.
     */
    private RecordStore( String name ) {
        record_store_name = name;
        records           = new ArrayList();
        isOpen            = true;
        lastModified      = System.currentTimeMillis();
        version           = 0;
    }

    private void checkOpen() throws RecordStoreNotOpenException {
        if ( !isOpen ) throw new RecordStoreNotOpenException();
    }

    /**
     * Version and timestamp are bumped before writing so the file holds the new values. I/O errors
     * are printed and not passed to the caller, so addRecord and setRecord still return normally.
     */
    private void save() {
        lastModified = System.currentTimeMillis();
        version++;

        File f = Emulator.getInstance().getStoreFile( record_store_name );
        DataOutputStream dos = null;
        try {
            // Missing parent directories are created before the output stream is opened.
            f.getParentFile().mkdirs();
            dos = new DataOutputStream( new FileOutputStream( f ) );
            dos.writeInt(  version );
            dos.writeLong( lastModified );
            int n = records.size();
            dos.writeInt( n );
            for ( int i = 0; i < n; i++ ) {
                byte[] rec = (byte[]) records.get( i );
                if ( rec != null ) {
                    dos.writeInt( rec.length );
                    dos.write( rec );
                } else {
                    // Length -1 marks an empty slot.
                    dos.writeInt( -1 );
                }
            }
            dos.close();
        } catch ( FileNotFoundException e ) {
            e.printStackTrace();
        } catch ( IOException e ) {
            e.printStackTrace();
        } finally {
            // Closes the stream when a write threw before the close inside the try block was
            // reached.
            try { if ( dos != null ) dos.close(); } catch ( IOException e ) { }
        }
    }

    /**
     * Returns null when the file does not exist. If reading fails part way, the store built so far
     * is still returned with the records read up to that point.
     */
    private static RecordStore load( String name ) {
        File f = Emulator.getInstance().getStoreFile( name );
        RecordStore rs = null;
        FileInputStream fis = null;
        if ( f.exists() ) {
            try {
                fis = new FileInputStream( f );
                rs = new RecordStore( name );
                DataInputStream dis = new DataInputStream( fis );
                rs.version      = dis.readInt();
                rs.lastModified = dis.readLong();
                int count       = dis.readInt();
                rs.records.ensureCapacity( count );
                for ( int i = 0; i < count; i++ ) {
                    int len = dis.readInt();
                    byte[] rec = null;
                    if ( len != -1 ) {
                        rec = new byte[ len ];
                        dis.readFully( rec );
                    }
                    rs.records.add( rec );
                }
                dis.close();
            } catch ( FileNotFoundException e ) {
                // record store does not exist — rs stays null
            } catch ( IOException e ) {
                e.printStackTrace();
            } finally {
                try { if ( fis != null ) fis.close(); } catch ( IOException e ) { }
            }
        }
        return rs;
    }

    /**
     * The cache is checked before the file, so a second open of the same name returns the same
     * instance. For example, open("s", false) with no file returns null and caches nothing, while
     * open("s", true) caches an empty store.
     */
    public static RecordStore open( String name, boolean create ) {
        RecordStore rs = (RecordStore) stores.get( name );
        if ( rs == null )
            rs = load( name );
        if ( rs == null && create )
            rs = new RecordStore( name );
        if ( rs != null )
            stores.put( name, rs );
        return rs;
    }

    public final int  getNumRecords() throws RecordStoreNotOpenException {
        checkOpen();
        return records.size();
    }

    public final byte[] getRecord( int id ) throws RecordStoreException {
        checkOpen();
        // Valid ids run from 1 to size. An id inside that range whose slot is empty raises
        // RecordStoreException instead.
        if ( id <= 0 || id > records.size() ) throw new InvalidRecordIDException();
        byte[] rec = (byte[]) records.get( id - 1 );
        if ( rec == null ) throw new RecordStoreException();
        return rec;
    }

    /**
     * The bytes are copied first, and then the first empty slot is reused. For example, slots [A,
     * null, C] give id 2, and slots [A, B] append a new slot and give id 3.
     */
    public final int addRecord( byte[] data, int offset, int numBytes ) throws RecordStoreNotOpenException {
        byte[] rec = new byte[ numBytes ];
        System.arraycopy( data, offset, rec, 0, numBytes );

        // Reuse the first empty slot if one exists
        checkOpen();
        int index = 0;
        while ( index < records.size() && records.get( index ) != null )
            index++;
        int id = index + 1;
        if ( id <= records.size() )
            records.set( id - 1, rec );
        else
            records.add( rec );

        save();
        return id;
    }

    /**
     * Uses the same id range as getRecord. The whole record is replaced by a copy, and an empty
     * slot is filled.
     */
    public final void setRecord( int id, byte[] data, int offset, int numBytes )
            throws InvalidRecordIDException, RecordStoreNotOpenException {
        checkOpen();
        if ( id <= 0 || id > records.size() ) throw new InvalidRecordIDException();
        byte[] rec = new byte[ numBytes ];
        System.arraycopy( data, offset, rec, 0, numBytes );
        records.set( id - 1, rec );
        save();
    }
}
