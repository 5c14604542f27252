/*
 * An empty class with no fields or methods.
 */
package com.zenlavik.scenariowizard.Custom;

public class WheelOrFortune {
}
