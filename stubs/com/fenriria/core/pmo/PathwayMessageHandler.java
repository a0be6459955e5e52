// Stand-in for the host engine that loads the SMON plug-in; not the engine itself.
package com.fenriria.core.pmo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the method that the engine calls for the message numbers listed. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PathwayMessageHandler {
	String[] messageNo();
}
