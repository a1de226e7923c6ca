/*
 * Stand-in for the operator's SMS billing, which can't be had here. No message leaves this
 * machine and no purchase is ever paid: send answers false every time. Only a test may set paid.
 */
package Billing;

public final class SmsBilling {
   public static boolean paid = false;

   public static boolean send(String code) {
      return paid;
   }
}
