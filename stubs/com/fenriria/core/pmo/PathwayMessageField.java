// Stand-in for the host engine that loads the SMON plug-in; not the engine itself.
package com.fenriria.core.pmo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A field of a message as the engine's decoder hands it over; a String of length n comes padded to n. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PathwayMessageField {
	int length() default 0;
	String pad() default "";
	String comment() default "";
	String depends() default "";
}
