package com.callarel.e;

/**
 * Marks an activity as a page for the page statistics (see com.callarel.analytics.PageStats).
 */
public interface Page {
}
