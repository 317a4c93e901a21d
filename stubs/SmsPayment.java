/**
 * Stand-in for the operator's SMS payment service, which cannot be had here. It sends nothing and
 * always answers unpaid; only a test's own call to setPaid makes it answer paid.
 */
public class SmsPayment {
  private static boolean paid = false;

  static void setPaid(final boolean value) {
    paid = value;
  }

  /**
   * Sends the payment order as one SMS; true when the payment went through.
   */
  public static boolean send(final int[] order) {
    return paid;
  }
}
