/*
 * Stand-in for the PermissionsDispatcher runtime (not served by the registries this project uses):
 * the annotations and helpers that the committed *PermissionsDispatcher classes use.
 */
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface RuntimePermissions {
}
