/*
 * Contract for rendering any given object as JSON text.
 */
package com.trendrr.json.simple;

public interface JSONFormatter {
	String toJSONString(Object json);
}
