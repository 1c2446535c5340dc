/*
 * Declares two abstract checks on a value: one returns a d_2 array, one returns a boolean.
 */
package app.coroutines.internal;

import ha.d_2;

public abstract class ContinuationMatcher {
   public abstract d_2 [] select(Object value);

   public abstract boolean matches(Object value);
}
