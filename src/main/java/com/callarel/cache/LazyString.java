/*
 * Wraps a byte array or any other object for serialized caching; getString converts pending bytes
 * to a String on first call and then drops the bytes.
 */
package com.callarel.cache;

import java.io.Serializable;

/**
 *
 * LazyString内部维护了一个String或byte array
 * 
 */

public class LazyString implements Serializable {

	private byte[] bytes;

    private Object value;

    /**
     * State 1 means bytes hold the data; 0 means value does.
     */
    private int state = 0;

    public LazyString(Object value) {
        super();
        if (value instanceof byte[]) {
            this.bytes = (byte[]) value;
            this.state = 1;
        } else {
            this.value = value;
        }
    }

    public String getString() {
        if (0 == state) {
            if (value instanceof String)
                return (String) value;
        }
        else {
            value = new String(bytes);
            bytes = null;
            state = 0;
            return (String) value;
        }
        return null;
    }
}
