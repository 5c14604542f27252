/*
 * Common type for menu entries; isSection tells section entries apart from others.
 */
package com.zenlavik.tedxand.ProcessMenu.ProcessMenuSection;

public interface LVMMenuItem {
    public boolean isSection();
}
