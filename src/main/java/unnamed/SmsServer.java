package unnamed;

import Billing.SmsBilling;

/**
 * This sends the messages that the script's sendmsg puts on its queue, one after another on a
 * thread of its own, through the operator's SMS billing. queue.count is how many still wait, and
 * sent how many of them went through.
 */
final class SmsServer implements Runnable {
   public final Queue queue = new Queue();
   public volatile int sent = 0;
   private String code = null;

   static final class Queue {
      public volatile int count = 0;
   }

   void send(String code, int count) {
      this.code = code;
      this.sent = 0;
      this.queue.count = count;
      new Thread(this).start();
   }

   public void run() {
      while(this.queue.count > 0) {
         if (SmsBilling.send(this.code)) {
            ++this.sent;
         }

         --this.queue.count;
      }
   }
}
