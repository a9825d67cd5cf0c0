/*
 * Samples a lookup table with an input in the range 0 to 65535, wrapping to 16 bits or clamping
 * into that range; for example 32768 on an 8-entry table picks index 4.
 */
package app.entity;

public final class Curve {
	private int[] table;
	private int tableSize;
	private boolean wrapping;
	private int defaultValue;

	public Curve(int[] table, int initialValue, boolean wrapFlag) {
		this.table = table;
		this.tableSize = table.length;
		this.wrapping = wrapFlag;
		this.defaultValue = initialValue;
	}

	public final int getDefaultValue() {
		return defaultValue;
	}
	
	public final int lookup(int value) {
		if (wrapping)
			value = value & 0xffff;
		else {
			if (value < 0)
				value = 0;
			if (value >= 65536)
				value = 65535;
		}
		int index = (value * tableSize) >> 16;		
		return table[index];
	}
}
