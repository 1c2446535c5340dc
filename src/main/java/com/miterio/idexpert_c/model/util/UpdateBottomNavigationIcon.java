/*
 * Single-method callback interface with no arguments or result.
 */
package com.miterio.idexpert_c.model.util;

public interface UpdateBottomNavigationIcon {
    void updateBottomNavigationIcon();
}
