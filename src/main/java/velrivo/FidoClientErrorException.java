/*
 * Final FidoClientException subtype in velrivo that forwards its string unchanged as the message.
 */
package velrivo;

import telvinia.FidoClientException;

public final class FidoClientErrorException extends FidoClientException {
   public FidoClientErrorException(String e) {
      super(e);
   }
}
