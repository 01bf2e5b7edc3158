/*
 * Type annotation, readable at runtime by reflection, with one required string value and no
 * default.
 */
package norbelio.codeStatus;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TtTestStatus
{
	// This tag should always be set.
	String value();
}
