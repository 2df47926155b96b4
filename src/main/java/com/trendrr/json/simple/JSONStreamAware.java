/*
 * Contract for writing an object's JSON text to a Writer.
 */
package com.trendrr.json.simple;

import java.io.IOException;
import java.io.Writer;

public interface JSONStreamAware {
	void writeJSONString(Writer out) throws IOException;
}
