package app.events;

/**
 * One row of the squad table: a name and two numbers (count and limit).
 */
public final class TableEntry {
	public final String name;
	public final int count;
	public final int limit;

	public TableEntry(String name, int count, int limit) {
		this.name = name;
		this.count = count;
		this.limit = limit;
	}
}
