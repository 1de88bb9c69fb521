/*
 * A Location whose provider name is null.
 */
package com.callarel.debug;

import android.location.Location;

final class NullLocation extends Location {
    protected NullLocation() {
        super((String) null);
    }
}
