// Stand-in for the host engine that loads the SMON plug-in; not the engine itself.
package com.fenriria.core.pmo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a message's header, whose getMsgNo() numbers the message. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PathwayEmbeddedMessage {
}
