/*
 * Rethrows the given AbortFlowException unless its a field is the same reference as owner.
 */
package app.coroutines.internal;

import bb.d_2;
import kotlinx.coroutines.flow.internal.AbortFlowException;

public abstract class AbortFlowUtils {
   public static final void rethrowIfForeign(AbortFlowException exception, d_2 owner) {
      if (exception.a != owner) {
         throw exception;
      }
   }
}
