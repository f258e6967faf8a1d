/*
 * Stand-in for picard's @Usage annotation, which no picard release on Maven Central has.
 * It marks the USAGE field of each pixie tool, which org.cyrelin.pixie.util.CommandLineProgram
 * prints for -h, as picard 1.130's parser does not read it.
 */
package picard.cmdline;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Usage {
}
