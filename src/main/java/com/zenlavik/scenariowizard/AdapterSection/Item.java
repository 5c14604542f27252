/*
 * Lets mixed lists tell Section entries (true) from DetailItem entries (false).
 */
package com.zenlavik.scenariowizard.AdapterSection;

public interface Item {
    public boolean isSection();
}
