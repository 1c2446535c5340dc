/*
 * Declares an empty final class that has no members.
 */
package com.miterio.idexpert_c;

public final class R$dimen {
}
