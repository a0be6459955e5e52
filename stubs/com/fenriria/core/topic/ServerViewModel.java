// Stand-in for the host engine that loads the SMON plug-in; not the engine itself.
package com.fenriria.core.topic;

import java.util.Map;
import java.util.TreeMap;

/** The explorer's view: the state of each process, keyed "gcd:pcd". */
public class ServerViewModel {

	public String enginProcessType;
	public Map<String, String> states;

	public ServerViewModel(Map<String, String> states) {
		this.states = new TreeMap<>(states);
	}
}
