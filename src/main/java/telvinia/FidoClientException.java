/*
 * Checked exception base whose single constructor forwards a message string to Exception; the six
 * Fido exceptions here extend it.
 */
package telvinia;

public class FidoClientException extends Exception {
   public FidoClientException(String e) {
      super(e);
   }
}
