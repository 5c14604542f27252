/*
 * Common type for these list rows; isSection tells section headers apart from ordinary entries.
 */
package com.zenlavik.tedxand.listViewMenuMoreSections;

public interface listViewMenuMoreItem {
	 boolean isSection();
 }
