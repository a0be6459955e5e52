// Stand-in for the host engine that loads the SMON plug-in; not the engine itself.
package com.fenriria.sdk.utils;

import com.fenriria.booster.Pathway;
import com.fenriria.core.topic.ServerViewModel;

public class VMUtils {

	/** The states of the processes that this engine runs. */
	public static ServerViewModel getServerViewModel() {
		return new ServerViewModel(Pathway.getSPI().processes);
	}
}
