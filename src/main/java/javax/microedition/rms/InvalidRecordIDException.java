/*
 * A RecordStoreException subtype, so a catch of RecordStoreException also handles it.
 */
package javax.microedition.rms;

public class InvalidRecordIDException extends RecordStoreException {
}
