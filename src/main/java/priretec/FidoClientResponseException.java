/*
 * Final FidoClientException subtype; the constructor hands its string to the parent unchanged as
 * the message.
 */
package priretec;

import telvinia.FidoClientException;

public final class FidoClientResponseException extends FidoClientException {
   public FidoClientResponseException(String e) {
      super(e);
   }
}
