/*
 * Subtype of the record store error, with only a no-argument constructor.
 */
package javax.recordstore;

public final class RecordStoreNotFoundException extends RecordStoreException {
}
