// Stand-in for the host engine that loads the SMON plug-in; not the engine itself.
package com.fenriria.core.pmo;

/** The base of every PMO: it keeps the message numbers it accepts. */
public class TopMessage {

	protected String[] acceptableMsg;

	public String[] getAcceptableMsg() {
		return acceptableMsg;
	}

	public void setAcceptableMsg(String[] acceptableMsg) {
		this.acceptableMsg = acceptableMsg;
	}
}
