// Stand-in for the host engine that loads the SMON plug-in; not the engine itself.
package com.fenriria.process;

import com.fenriria.booster.Pathway;
import com.fenriria.smon.SmonMessage;

import java.io.IOException;

/** Runs a start, stop or restart on the engine's process gcd:pcd. */
public class ProcessCommand {

	public static void serverViewCommand(String traceNumber, SmonMessage msg) throws IOException {
		serverViewCommandIPM(traceNumber, msg);
	}

	public static void serverViewCommandIPM(String traceNumber, SmonMessage msg) throws IOException {
		String command = msg.command.trim();
		if (!command.equals("start") && !command.equals("stop") && !command.equals("restart")) {
			throw new IOException("unknown command " + command);
		}
		Pathway.getSPI().processes.put(msg.gcd.trim() + ":" + msg.pcd.trim(), command.equals("stop") ? "stopped" : "running");
	}
}
