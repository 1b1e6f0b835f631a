/*
 * Checked base of the record store exceptions; it carries no message.
 */
package javax.microedition.rms;

public class RecordStoreException extends Exception {
}
