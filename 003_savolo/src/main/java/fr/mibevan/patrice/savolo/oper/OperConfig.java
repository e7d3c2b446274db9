/*
 * Keeps the chosen tables as a bit set, saved as bytes; an empty set means every table is
 * selected, and loading drops any table the practice does not offer.
 */
package fr.mibevan.patrice.savolo.oper;

import java.util.BitSet;
import java.util.List;

/** Config for each operator class. */
class OperConfig {
	/** Selected tables marked in a set. */
	private final BitSet tables;

	OperConfig(List<Integer> tableNumbers) {
		tables = new BitSet();
		tableNumbers.forEach(n -> tables.set(n, true));
	}

	private OperConfig(BitSet bitSet) {
		tables = bitSet;
	}

	/**
	 * An empty set, such as one loaded from no saved bytes, makes every table count as selected.
	 */
	boolean selectedTable(int table) {
		return tables.isEmpty() || tables.get(table);
	}

	byte[] serialize() {
		return tables.toByteArray();
	}

	static OperConfig deserialize(byte[] bytes, OperPractice practice) {
		BitSet selected = BitSet.valueOf(bytes);

		BitSet supportedTables = new BitSet();
		practice.tableStream().forEach(i -> supportedTables.set(i, true));
		// Masks to tables 1 to 10, so stray bits from saved bytes are cleared.
		selected.and(supportedTables);

		return new OperConfig(selected);
	}
}
