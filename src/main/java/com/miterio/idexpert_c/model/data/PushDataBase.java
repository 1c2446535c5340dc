/*
 * Empty abstract base type with no members or behavior of its own.
 */
package com.miterio.idexpert_c.model.data;

public abstract class PushDataBase {

}
