// Stand-in for the host engine that loads the SMON plug-in; not the engine itself.
package com.fenriria.core.pmo;

/** The base of a PMO's header, which carries the message number. */
public abstract class HeaderTopMessage extends TopMessage {

	public abstract String getMsgNo();

	public abstract void setMsgNo(String msgNo);
}
