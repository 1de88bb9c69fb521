/*
 * A FilenameFilter that matches names by prefix, suffix or substring, chosen by the integer
 * matchType.
 */
package com.callarel.util;

import java.io.File;
import java.io.FilenameFilter;

public class NameMatchFilter implements FilenameFilter {
    
    private String pattern;
    private int matchType;
    
    public NameMatchFilter(String pattern, int matchType) {
        this.pattern = pattern;
        this.matchType = matchType;
    }

    @Override
    public boolean accept(File dir, String filename) {
        // 0 is prefix, 1 is suffix and 2 is contains. With pattern ".jpg" and type 1, "a.jpg"
        // passes. Any other type rejects every name.
        switch (matchType) {
        case 0:
            return filename.startsWith(pattern);
        case 1:
            return filename.endsWith(pattern);
        case 2:
            return filename.contains(pattern);
        default:
            break;
        }

        return false;
    }

}
