// Stand-in for the host engine that loads the SMON plug-in; not the engine itself.
package com.fenriria.core.pbo;

import com.fenriria.core.pmo.PathwayMessage;

import org.apache.mina.core.session.IoSession;

/** A plug-in's entry: the engine hands it the messages that no handler method takes. */
public abstract class AbstractPBO {

	public abstract void onMessage(PathwayMessage pMessage);

	public void sessionClosed(IoSession session) throws Exception {
	}
}
