/*
 * A RecordStoreException subtype with no message; catching the base type receives it too.
 */
package javax.microedition.rms;

public class RecordStoreNotOpenException extends RecordStoreException {
}
