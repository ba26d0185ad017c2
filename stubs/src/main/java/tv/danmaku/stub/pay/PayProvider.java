/*
 * Stand-in for the outside payment provider (the checkout SDK that takes the money for a
 * B-point order). No money moves here: every order is answered unpaid. Only test code may
 * switch the answer to paid (setAnswerPaid); the app never does.
 */
package tv.danmaku.stub.pay;

public final class PayProvider {

    private static volatile boolean sAnswerPaid;

    private PayProvider() {
    }

    /**
     * Asks the provider to pay an order; blocks until it answers.
     *
     * @return true when the provider reports the order paid
     */
    public static boolean pay(String orderNo, int bpNum) {
        return orderNo != null && bpNum > 0 && sAnswerPaid;
    }

    /** Test code only. */
    public static void setAnswerPaid(boolean paid) {
        sAnswerPaid = paid;
    }
}
