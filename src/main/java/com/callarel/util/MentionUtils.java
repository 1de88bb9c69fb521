/*
 * Rewrites mention tokens of the form "@source|name(id)" so the source prefix becomes one marker
 * character, and turns the markers back into prefixes. Both encoders scan with the same regex.
 * They copy the text between matches unchanged and swap a known prefix for its marker. The only
 * difference is that one drops a numeric id suffix. decodeMentions restores prefixes only, so ids
 * stripped while encoding are not recovered.
 */
package com.callarel.util;

import com.callarel.debug.DebugLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MentionUtils {
    
    public static String encodeMentionsKeepIds(String orig) {
        // [^(]+ lets the name hold spaces and "|", so it runs up to the first "(", and the id must
        // be word characters.
        Pattern pattern = Pattern.compile("@\\w+\\|[^(]+\\(\\w+\\)");
        Matcher m = pattern.matcher(orig);
        
        StringBuilder b = new StringBuilder();
        int lastPos = 0;
        
        DebugLogger.logTest("content " + orig);
        while (m.find()) {

            String group = m.group();
            
            DebugLogger.logTest("mached group " + m.start() + " " + m.end() + " " + group);
            
            // lastPos marks the end of the previous match, so the text between two matches is
            // copied before each token is rewritten.
            if (lastPos < m.start()) {
                b.append(orig.substring(lastPos, m.start()));
            }
            
            if (group.startsWith("@vida|")) {
                b.append("\u24E5");
                // Each substring length equals its prefix's length, for example 6 for "@vida|", so
                // only the name and id remain.
                group = group.substring(6);
            } else if (group.startsWith("@weiboer|")) {
                b.append("\u24E6");
                group = group.substring(9);
            } else if (group.startsWith("@qq|")) {
                b.append("\u24E0");
                group = group.substring(4);
            } else if (group.startsWith("@douban|")) {
                b.append("\u24D3");
                group = group.substring(8);
            } else if (group.startsWith("@renren|")) {
                b.append("\u24E1");
                group = group.substring(8);
            } else if (group.startsWith("@kaixin001|")) {
                b.append("\u24DA");
                group = group.substring(11);
            }
            
            b.append(group);
            
            lastPos = m.end();
        }
        
        // Appends the text after the last match, or the whole string when nothing matched.
        b.append(orig.substring(lastPos));
        
        return b.toString();
    }

    public static String encodeMentionsStripIds(String orig) {
        Pattern pattern = Pattern.compile("@\\w+\\|[^(]+\\(\\w+\\)");
        Matcher m = pattern.matcher(orig);
        
        StringBuilder b = new StringBuilder();
        int lastPos = 0;
        
        DebugLogger.logTest("content " + orig);
        while (m.find()) {

            String group = m.group();
            
            DebugLogger.logTest("mached group " + m.start() + " " + m.end() + " " + group);
            
            if (lastPos < m.start()) {
                b.append(orig.substring(lastPos, m.start()));
            }
            
            if (group.startsWith("@vida|")) {
                b.append("\u24E5");
                group = group.substring(6);
            } else if (group.startsWith("@weiboer|")) {
                b.append("\u24E6");
                group = group.substring(9);
            } else if (group.startsWith("@qq|")) {
                b.append("\u24E0");
                group = group.substring(4);
            } else if (group.startsWith("@douban|")) {
                b.append("\u24D3");
                group = group.substring(8);
            } else if (group.startsWith("@renren|")) {
                b.append("\u24E1");
                group = group.substring(8);
            } else if (group.startsWith("@kaixin001|")) {
                b.append("\u24DA");
                group = group.substring(11);
            }
            
            // Only an all-digit id is removed, so "Tom(42)" becomes "Tom" while "Tom(ab)" keeps
            // its parentheses.
            group = group.replaceFirst("\\(\\d+\\)$", "");
            b.append(group);
            
            lastPos = m.end();
        }
        
        b.append(orig.substring(lastPos));
        
        return b.toString();
    }
    
    /**
     * Each marker maps back to exactly one prefix, and the name and id that followed stay as they
     * are.
     */
    public static String decodeMentions(String orig) {
        return orig.replace("\u24E5", "@vida|")
                .replace("\u24E6", "@weiboer|")
                .replace("\u24E0", "@qq|")
                .replace("\u24D3", "@douban|")
                .replace("\u24E1", "@renren|")
                .replace("\u24DA", "@kaixin001|");
    }

}
