/*
 * The same contract for another list: each row reports whether it is a section header.
 */
package com.zenlavik.tedxand.listViewSections;

public interface listViewItem {
 boolean isSection();
}
