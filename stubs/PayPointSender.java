/*
 * Stand-in for the billing service, which this build cannot reach. It answers "not paid",
 * always: every offer stays unbought, and sendPoint and openPayment grant nothing; they say
 * so in the canvas's message box and the game goes on from where it was.
 */
public final class PayPointSender {
	/** One entry per offer, 0 would mean bought; all stay unbought. */
	public static int[] smsRemaining = { 1, 1, 1, 1, 1, 1, 1, 1 };
	/** Paid states read by the game (statuses[1] by Game.update); all stay 0, not paid. */
	public static int[] statuses = new int[8];

	/** Script chargePoint: nothing is bought. */
	public static void sendPoint(int point) {
		refuse(point);
	}

	/** The pay offer in battle (left soft key): nothing is bought. */
	public static void openPayment(int point) {
		refuse(point);
	}

	static void refuse(int point) {
		System.out.println("payment refused:" + point);
		MainCanvas.showDialog(new String[] { "支付未成功" });
	}
}
