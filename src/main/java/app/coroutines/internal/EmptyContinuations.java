/*
 * One shared zero-length d_2 array that callers can reuse instead of allocating.
 */
package app.coroutines.internal;

import ha.d_2;

public abstract class EmptyContinuations {
   public static final d_2 [] EMPTY = new d_2 [0];
}
