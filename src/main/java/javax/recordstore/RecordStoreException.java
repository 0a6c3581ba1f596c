/*
 * Checked error thrown when a record store cannot be opened or deleted.
 */
package javax.recordstore;

public class RecordStoreException extends Exception {
	public RecordStoreException() {
		super();
	}
	public RecordStoreException(String string) {
		super(string);
	}
}
