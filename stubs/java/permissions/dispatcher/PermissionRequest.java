/*
 * Stand-in for the PermissionsDispatcher runtime (not served by the registries this project uses):
 * the annotations and helpers that the committed *PermissionsDispatcher classes use.
 */
package permissions.dispatcher;

public interface PermissionRequest {
    void proceed();

    void cancel();
}
