/*
 * Marker interface with no methods, implemented by SensationManager.
 */
package com.garlavan.android.guardianangel.guardianangelservice;

public interface SensationHost {
}
