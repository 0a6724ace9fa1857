/*
 * Stand-in for the pay screen of the carrier billing SDK, which is not part of this tree.
 * It holds only the members MainCanvas uses and never reports a payment: confirm() and
 * cancel() leave everything unpaid.
 */
public class DataSource {
   public static int initialMode;
   public int mode;
   public int homeMode;

   public void confirm() {
   }

   public void cancel() {
   }
}
