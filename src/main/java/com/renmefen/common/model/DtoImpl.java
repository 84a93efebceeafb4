/*
 * Wraps a mutable HashMap of form values; getString returns the stored object's toString form, and
 * null when the key is absent or holds null.
 */
package com.renmefen.common.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 以键值对传递表单数据
 */
public class DtoImpl {

	private Map<String, Object> map = new HashMap<String, Object>();

	public void put(String key, Object value) {
		map.put(key, value);
	}

	public Map<String, Object> getMap() {
		return map;
	}

	public String getString(String key) {
		Object value = map.get(key);
		return value == null ? null : value.toString();
	}

}
