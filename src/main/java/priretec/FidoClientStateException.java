/*
 * Final FidoClientException subtype that takes a message and forwards it unchanged to the parent.
 */
package priretec;

import telvinia.FidoClientException;

public final class FidoClientStateException extends FidoClientException {
   public FidoClientStateException(String message) {
      super(message);
   }
}
