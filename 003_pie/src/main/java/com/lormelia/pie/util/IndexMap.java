/*
 * Maps plain keys to indexed keys of the form key[index] in the map passed in, which is written to
 * directly. This matches the key[i] names that ApiParser uses for array values. With index 2,
 * put("a", v) stores v under "a[2]".
 */
package com.lormelia.pie.util;

import java.util.Map;

public class IndexMap {
	private Map baseMap;
	private int index;

	public IndexMap(Map baseMap) {
		this(baseMap, 0);
	}

	public IndexMap(Map baseMap, int index) {
		this.baseMap = baseMap;
		this.index = index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Moves to the next row of indexed keys, for example from a[0] to a[1].
	 */
	public void nextIndex() {
		++index;
	}

	private String newKey(Object oldKey) {
		return new StringBuffer().append(oldKey).append("[").append(index).append("]").toString();
	}

	public Object get(Object key) {
		return baseMap.get(newKey(key));
	}

	public Object put(Object key, Object value) {
		return baseMap.put(newKey(key), value);
	}
}
