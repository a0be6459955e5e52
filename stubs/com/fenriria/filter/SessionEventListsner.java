// Stand-in for the host engine that loads the SMON plug-in; not the engine itself.
package com.fenriria.filter;

import org.apache.mina.core.session.IoSession;

/** Told by the engine when a session closes. */
public abstract class SessionEventListsner {

	public abstract void sessionClosed(IoSession session) throws Exception;
}
