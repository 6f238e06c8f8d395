/*
 * Keeps a LinkedHashMap plus a list that records each put key in call order, so getByIndex reads
 * values by position; clear empties both.
 */
package com.sollario.readersdkv3.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class IndexedHashMap<K, V> extends LinkedHashMap<K, V> {

	private ArrayList<K> index = new ArrayList<K>();

	@Override
	public V put(K key, V value) {
		index.add(key);
		return super.put(key, value);
	}

	public V getByIndex(int i) {
		K key = index.get(i);
		return get(key);
	}

	@Override
	public void clear() {
		index.clear();
		super.clear();
	}

}
