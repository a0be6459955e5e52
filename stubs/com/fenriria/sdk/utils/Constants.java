// Stand-in for the host engine that loads the SMON plug-in; not the engine itself.
package com.fenriria.sdk.utils;

import java.io.File;

public class Constants {

	public static final String FILE_SEPARATOR = File.separator;
}
