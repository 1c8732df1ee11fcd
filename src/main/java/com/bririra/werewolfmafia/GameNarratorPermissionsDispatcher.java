/*
 * Puts GameNarrator's three location actions behind the fine-location runtime permission, each
 * under its own request code. A WithCheck method runs its action at once if the permission is
 * already held. Otherwise it either has GameNarrator show a rationale with a request object, or
 * asks the system directly. The activity must forward its onRequestPermissionsResult here, where
 * the request code is mapped back to the matching action or to the denied or never-ask handlers.
 * Request objects hold the activity only weakly, so a pending rationale does not keep it alive.
 */
package com.bririra.werewolfmafia;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class GameNarratorPermissionsDispatcher {

    /**
     * Codes 0 to 2 tell onRequestPermissionsResult which action to resume, so they must stay
     * distinct.
     */
    private static final int REQUEST_GETFIRSTLOCATION = 0;

    private static final int REQUEST_TURNLOCATIONUPDATESON = 1;

    private static final int REQUEST_STARTLOCATIONUPDATES = 2;

    /**
     * All three actions need the same single permission; separate arrays keep each action's checks
     * independent.
     */
    private static final String[] PERMISSION_GETFIRSTLOCATION = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

    private static final String[] PERMISSION_TURNLOCATIONUPDATESON = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

    private static final String[] PERMISSION_STARTLOCATIONUPDATES = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

    private GameNarratorPermissionsDispatcher() {
    }

    /**
     * Example: if the permission is granted, getFirstLocation runs at once; if it is not granted
     * and a rationale is due, the rationale is shown; otherwise the system dialog opens with code
     * 0.
     */
    static void getFirstLocationWithCheck(GameNarrator target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_GETFIRSTLOCATION)) {
            target.getFirstLocation();
        } else {
            // True when the user has denied before without choosing never ask again, so an
            // explanation comes before asking again.
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GETFIRSTLOCATION)) {
                target.showRationaleForLocation(new GetFirstLocationPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_GETFIRSTLOCATION, REQUEST_GETFIRSTLOCATION);
            }
        }
    }

    /**
     * Same decision path as getFirstLocationWithCheck, but it resumes turnLocationUpdatesOn and
     * uses code 1.
     */
    static void turnLocationUpdatesOnWithCheck(GameNarrator target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_TURNLOCATIONUPDATESON)) {
            target.turnLocationUpdatesOn();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_TURNLOCATIONUPDATESON)) {
                target.showRationaleForLocation(new TurnLocationUpdatesOnPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_TURNLOCATIONUPDATESON, REQUEST_TURNLOCATIONUPDATESON);
            }
        }
    }

    /**
     * Same decision path again, resuming startLocationUpdates and using code 2.
     */
    static void startLocationUpdatesWithCheck(GameNarrator target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTLOCATIONUPDATES)) {
            target.startLocationUpdates();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTLOCATIONUPDATES)) {
                target.showRationaleForLocation(new StartLocationUpdatesPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_STARTLOCATIONUPDATES, REQUEST_STARTLOCATIONUPDATES);
            }
        }
    }

    /**
     * Must receive every result the activity gets; codes not listed here fall through to default
     * and are ignored.
     */
    static void onRequestPermissionsResult(GameNarrator target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_GETFIRSTLOCATION:
                // apps targeting below API 23 can have the permission revoked without a denied result
                if (PermissionUtils.getTargetSdkVersion(target) < 23
                        && !PermissionUtils.hasSelfPermissions(target, PERMISSION_GETFIRSTLOCATION)) {
                    target.showDeniedForLocation();
                    return;
                }
                // verifyPermissions is true only when every entry in grantResults is granted, and
                // only then does the action run.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.getFirstLocation();
                } else {
                    // After a denial, a false rationale flag means another request would not show
                    // a dialog, so the never-ask handler runs instead of the plain denied one.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GETFIRSTLOCATION)) {
                        target.showNeverAskForLocation();
                    } else {
                        target.showDeniedForLocation();
                    }
                }
                break;
            case REQUEST_TURNLOCATIONUPDATESON:
                // Same revoke check and result handling as the first case, applied to
                // turnLocationUpdatesOn.
                if (PermissionUtils.getTargetSdkVersion(target) < 23
                        && !PermissionUtils.hasSelfPermissions(target, PERMISSION_TURNLOCATIONUPDATESON)) {
                    target.showDeniedForLocation();
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.turnLocationUpdatesOn();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_TURNLOCATIONUPDATESON)) {
                        target.showNeverAskForLocation();
                    } else {
                        target.showDeniedForLocation();
                    }
                }
                break;
            case REQUEST_STARTLOCATIONUPDATES:
                // Same handling again, applied to startLocationUpdates.
                if (PermissionUtils.getTargetSdkVersion(target) < 23
                        && !PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTLOCATIONUPDATES)) {
                    target.showDeniedForLocation();
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.startLocationUpdates();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTLOCATIONUPDATES)) {
                        target.showNeverAskForLocation();
                    } else {
                        target.showDeniedForLocation();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Passed to showRationaleForLocation; proceed continues to the system dialog with code 0, and
     * cancel reports a denial.
     */
    private static final class GetFirstLocationPermissionRequest implements PermissionRequest {
        private final WeakReference<GameNarrator> weakTarget;

        private GetFirstLocationPermissionRequest(GameNarrator target) {
            // A weak reference lets the activity be collected if it is destroyed while the
            // rationale is showing.
            this.weakTarget = new WeakReference<GameNarrator>(target);
        }

        @Override
        public void proceed() {
            GameNarrator target = weakTarget.get();
            // If the activity is already gone, nothing is requested.
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_GETFIRSTLOCATION, REQUEST_GETFIRSTLOCATION);
        }

        @Override
        public void cancel() {
            GameNarrator target = weakTarget.get();
            // Cancelling is handled like a denial, through the same showDeniedForLocation handler.
            if (target == null) return;
            target.showDeniedForLocation();
        }
    }

    /**
     * Same pattern as GetFirstLocationPermissionRequest, but proceed asks with code 1.
     */
    private static final class TurnLocationUpdatesOnPermissionRequest implements PermissionRequest {
        private final WeakReference<GameNarrator> weakTarget;

        private TurnLocationUpdatesOnPermissionRequest(GameNarrator target) {
            this.weakTarget = new WeakReference<GameNarrator>(target);
        }

        @Override
        public void proceed() {
            GameNarrator target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_TURNLOCATIONUPDATESON, REQUEST_TURNLOCATIONUPDATESON);
        }

        @Override
        public void cancel() {
            GameNarrator target = weakTarget.get();
            if (target == null) return;
            target.showDeniedForLocation();
        }
    }

    /**
     * Same pattern again, but proceed asks with code 2.
     */
    private static final class StartLocationUpdatesPermissionRequest implements PermissionRequest {
        private final WeakReference<GameNarrator> weakTarget;

        private StartLocationUpdatesPermissionRequest(GameNarrator target) {
            this.weakTarget = new WeakReference<GameNarrator>(target);
        }

        @Override
        public void proceed() {
            GameNarrator target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_STARTLOCATIONUPDATES, REQUEST_STARTLOCATIONUPDATES);
        }

        @Override
        public void cancel() {
            GameNarrator target = weakTarget.get();
            if (target == null) return;
            target.showDeniedForLocation();
        }
    }
}
