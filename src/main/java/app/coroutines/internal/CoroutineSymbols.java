/*
 * Holds three shared e0_2 marker constants, created once at class load, each labelled with a fixed
 * name.
 */
package app.coroutines.internal;

import db.e0_2;

public abstract class CoroutineSymbols {
   public static final e0_2 nullMarker = new e0_2("NULL");
   public static final e0_2 uninitializedMarker = new e0_2("UNINITIALIZED");
   public static final e0_2 doneMarker = new e0_2("DONE");
}
