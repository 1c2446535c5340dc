/*
 * Single shared d_2 whose resumeWith ignores every result and whose getContext always returns
 * h_2.a, read once at class load; the private constructor keeps instance the only object.
 */
package app.coroutines.internal;

import ha.d_2;
import ha.g_2;
import ha.h_2;

final class EmptyContinuation implements d_2 {
   public static final EmptyContinuation instance = new EmptyContinuation();
   private static final g_2 context = h_2.a;

   private EmptyContinuation() {
   }

   public void resumeWith(Object result) {
   }

   public g_2 getContext() {
      return context;
   }
}
