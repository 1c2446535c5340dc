/*
 * Final FidoClientException subtype that passes its string unchanged to the parent as the message.
 */
package priretec;

import telvinia.FidoClientException;

public final class FidoClientRequestException extends FidoClientException {
   public FidoClientRequestException(String e) {
      super(e);
   }
}
