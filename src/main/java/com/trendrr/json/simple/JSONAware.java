package com.trendrr.json.simple;

/**
 * Beans that support customized output of JSON text shall implement this interface.
 */
public interface JSONAware {
	String toJSONString();
}
