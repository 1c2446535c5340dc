/*
 * Final FidoClientException subtype with a null message; its protected constructor lets only
 * priretec code create it.
 */
package priretec;

import telvinia.FidoClientException;

public final class FidoClientNoMessageException extends FidoClientException {
   protected FidoClientNoMessageException() {
      super(null);
   }
}
