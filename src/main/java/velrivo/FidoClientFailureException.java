/*
 * Final FidoClientException subtype; the string given to its constructor becomes the parent's
 * message unchanged.
 */
package velrivo;

import telvinia.FidoClientException;

public final class FidoClientFailureException extends FidoClientException {
   public FidoClientFailureException(String e) {
      super(e);
   }
}
