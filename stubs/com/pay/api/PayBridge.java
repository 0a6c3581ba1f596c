package com.pay.api;

/**
 * Stand-in for the billing SDK's entry point (com.pay.api.PayBridge), which can't be had here.
 * The client only asks for the shared instance; this stand-in holds no payment channel, so no
 * purchase is ever started or confirmed through it: every payment stays unpaid.
 */
public final class PayBridge {
	private static PayBridge instance;

	private PayBridge() {
	}

	public static synchronized PayBridge getInstance() {
		if (instance == null) {
			instance = new PayBridge();
		}
		return instance;
	}
}
