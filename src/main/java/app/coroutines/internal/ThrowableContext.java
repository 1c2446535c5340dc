/*
 * Pairs a Throwable with a g_2 it wraps. B0, T, a and d0 each forward their arguments unchanged to
 * the delegate and return its result, so the wrapper behaves as the delegate context except for
 * carrying the public cause field.
 */
package app.coroutines.internal;

import ha.g_2;
import oa.p_2;

public final class ThrowableContext implements g_2 {
   public final Throwable cause;
   private final g_2 delegate;

   public ThrowableContext(Throwable cause, g_2 delegate) {
      this.cause = cause;
      this.delegate = delegate;
   }

   public g_2 B0(g_2.c_2 key) {
      return this.delegate.B0(key);
   }

   public g_2 T(g_2 context) {
      return this.delegate.T(context);
   }

   public g_2.b_2 a(g_2.c_2 key) {
      return this.delegate.a(key);
   }

   public Object d0(Object initial, p_2 operation) {
      return this.delegate.d0(initial, operation);
   }
}
