// Stand-in for the host engine that loads the SMON plug-in; not the engine itself.
package com.fenriria.plugin;

/** How the engine was started: running processes itself, or through the IPM process manager. */
public enum ProcessType { JVM_ENGINE, IPM_ENGINE }
