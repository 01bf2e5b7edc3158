package norbelio.codeStatus;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets tools read the status by reflection; the target limits it to classes,
 * interfaces and enums, not methods or fields.
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TtClass
{
	// This value should always be set.
	// This class does not have a default value. It is up to the
	// programmer to set it for each class they create.
	TtStatus value();

	// You can include a description of the status, or a URL to the
	// documentation that describes this code.
	// This is optional - the default value is and empty string.
	String description() default "";
}
