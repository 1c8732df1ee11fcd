/*
 * Guards five PlayerActivity actions behind the fine-location runtime permission. Each WithCheck
 * method runs its action at once if the permission is held, otherwise hands the activity a
 * PermissionRequest for its rationale UI or asks the system directly using a request code unique
 * to that action. onRequestPermissionsResult maps the code back to the action and either runs it
 * or reports a denial or never-ask-again choice to the activity. The PermissionRequest classes let
 * the rationale UI resume or abandon the request later without keeping the activity reachable.
 */
package com.bririra.werewolfmafia;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class PlayerActivityPermissionsDispatcher {
    /**
     * Request codes 3 to 7 must stay distinct, since the result switch tells the five actions
     * apart only by code.
     */
    private static final int REQUEST_STARTGPSIFPERMITTED = 3;

    /**
     * Every action needs the same single permission, but each keeps its own array so the check,
     * the request and the result stay paired with one code.
     */
    private static final String[] PERMISSION_STARTGPSIFPERMITTED = new String[]{"android.permission.ACCESS_FINE_LOCATION"};

    private static final int REQUEST_GETALLOPENGAMES = 4;

    private static final String[] PERMISSION_GETALLOPENGAMES = new String[]{"android.permission.ACCESS_FINE_LOCATION"};

    private static final int REQUEST_GETFIRSTLOCATION = 5;

    private static final String[] PERMISSION_GETFIRSTLOCATION = new String[]{"android.permission.ACCESS_FINE_LOCATION"};

    private static final int REQUEST_GETFIRSTLOCATIONANDACTIVEGAMESIFPERMITTED = 6;

    private static final String[] PERMISSION_GETFIRSTLOCATIONANDACTIVEGAMESIFPERMITTED = new String[]{"android.permission.ACCESS_FINE_LOCATION"};

    private static final int REQUEST_STARTLOCATIONUPDATES = 7;

    private static final String[] PERMISSION_STARTLOCATIONUPDATES = new String[]{"android.permission.ACCESS_FINE_LOCATION"};

    /**
     * Only static methods are used; the private constructor prevents instances.
     */
    private PlayerActivityPermissionsDispatcher() {
    }

    /**
     * The order matters: a held permission skips all UI; the rationale branch runs only when the
     * system reports an earlier refusal without never-ask-again; otherwise the system dialog is
     * shown and the outcome arrives later through onRequestPermissionsResult.
     */
    static void startGPSIfPermittedWithCheck(PlayerActivity target) {
        if(PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTGPSIFPERMITTED)) {
            target.startGPSIfPermitted();
        } else if(PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTGPSIFPERMITTED)) {
            // Nothing further happens until the activity calls proceed or cancel on this object.
            target.showRationaleForLocation(new PlayerActivityPermissionsDispatcher.StartGPSIfPermittedPermissionRequest(target));
        } else {
            // The action is not run here; it runs only after the activity forwards the result
            // carrying code 3.
            ActivityCompat.requestPermissions(target, PERMISSION_STARTGPSIFPERMITTED, REQUEST_STARTGPSIFPERMITTED);
        }
    }

    /**
     * Same three-way check as startGPSIfPermittedWithCheck, resuming getAllOpenGames under code 4.
     */
    static void getAllOpenGamesWithCheck(PlayerActivity target) {
        if(PermissionUtils.hasSelfPermissions(target, PERMISSION_GETALLOPENGAMES)) {
            target.getAllOpenGames();
        } else if(PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GETALLOPENGAMES)) {
            target.showRationaleForLocation(new PlayerActivityPermissionsDispatcher.GetAllOpenGamesPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_GETALLOPENGAMES, REQUEST_GETALLOPENGAMES);
        }
    }

    /**
     * Same three-way check, resuming getFirstLocation under code 5.
     */
    static void getFirstLocationWithCheck(PlayerActivity target) {
        if(PermissionUtils.hasSelfPermissions(target, PERMISSION_GETFIRSTLOCATION)) {
            target.getFirstLocation();
        } else if(PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GETFIRSTLOCATION)) {
            target.showRationaleForLocation(new PlayerActivityPermissionsDispatcher.GetFirstLocationPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_GETFIRSTLOCATION, REQUEST_GETFIRSTLOCATION);
        }
    }

    /**
     * Same three-way check, resuming getFirstLocationAndActiveGamesIfPermitted under code 6.
     */
    static void getFirstLocationAndActiveGamesIfPermittedWithCheck(PlayerActivity target) {
        if(PermissionUtils.hasSelfPermissions(target, PERMISSION_GETFIRSTLOCATIONANDACTIVEGAMESIFPERMITTED)) {
            target.getFirstLocationAndActiveGamesIfPermitted();
        } else if(PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GETFIRSTLOCATIONANDACTIVEGAMESIFPERMITTED)) {
            target.showRationaleForLocation(new PlayerActivityPermissionsDispatcher.GetFirstLocationAndActiveGamesIfPermittedPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_GETFIRSTLOCATIONANDACTIVEGAMESIFPERMITTED, REQUEST_GETFIRSTLOCATIONANDACTIVEGAMESIFPERMITTED);
        }
    }

    /**
     * Same three-way check, resuming startLocationUpdates under code 7.
     */
    static void startLocationUpdatesWithCheck(PlayerActivity target) {
        if(PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTLOCATIONUPDATES)) {
            target.startLocationUpdates();
        } else if(PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTLOCATIONUPDATES)) {
            target.showRationaleForLocation(new PlayerActivityPermissionsDispatcher.StartLocationUpdatesPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_STARTLOCATIONUPDATES, REQUEST_STARTLOCATIONUPDATES);
        }
    }

    /**
     * The activity's result callback has to pass its requestCode and grantResults here, or actions
     * waiting on the system dialog never run; unknown codes reach default and are ignored.
     */
    static void onRequestPermissionsResult(PlayerActivity target, int requestCode, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_STARTGPSIFPERMITTED:
                // For a target SDK below 23 the outcome is judged by re-checking the held
                // permission instead of grantResults, and a missing permission is reported as a
                // plain denial.
                if(PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTGPSIFPERMITTED)) {
                    target.showDeniedForLocation();
                } else if(PermissionUtils.verifyPermissions(grantResults)) {
                    target.startGPSIfPermitted();
                } else if(!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTGPSIFPERMITTED)) {
                    target.showNeverAskForLocation();
                } else {
                    // Refused this time; the user can still be asked again later.
                    target.showDeniedForLocation();
                }
                break;
            case REQUEST_GETALLOPENGAMES:
                // Same decision chain as code 3, ending in getAllOpenGames when granted.
                if(PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_GETALLOPENGAMES)) {
                    target.showDeniedForLocation();
                } else if(PermissionUtils.verifyPermissions(grantResults)) {
                    target.getAllOpenGames();
                } else if(!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GETALLOPENGAMES)) {
                    target.showNeverAskForLocation();
                } else {
                    target.showDeniedForLocation();
                }
                break;
            case REQUEST_GETFIRSTLOCATION:
                if(PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_GETFIRSTLOCATION)) {
                    target.showDeniedForLocation();
                } else if(PermissionUtils.verifyPermissions(grantResults)) {
                    target.getFirstLocation();
                } else if(!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GETFIRSTLOCATION)) {
                    target.showNeverAskForLocation();
                } else {
                    target.showDeniedForLocation();
                }
                break;
            case REQUEST_GETFIRSTLOCATIONANDACTIVEGAMESIFPERMITTED:
                // Same decision chain, ending in getFirstLocationAndActiveGamesIfPermitted when
                // granted.
                if(PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_GETFIRSTLOCATIONANDACTIVEGAMESIFPERMITTED)) {
                    target.showDeniedForLocation();
                } else if(PermissionUtils.verifyPermissions(grantResults)) {
                    target.getFirstLocationAndActiveGamesIfPermitted();
                } else if(!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GETFIRSTLOCATIONANDACTIVEGAMESIFPERMITTED)) {
                    target.showNeverAskForLocation();
                } else {
                    target.showDeniedForLocation();
                }
                break;
            case REQUEST_STARTLOCATIONUPDATES:
                if(PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTLOCATIONUPDATES)) {
                    target.showDeniedForLocation();
                } else if(PermissionUtils.verifyPermissions(grantResults)) {
                    target.startLocationUpdates();
                } else if(!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTLOCATIONUPDATES)) {
                    target.showNeverAskForLocation();
                } else {
                    target.showDeniedForLocation();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Held by the activity's rationale UI; the weak reference stops a pending rationale from
     * keeping a destroyed activity alive, and both callbacks do nothing once it has been
     * collected.
     */
    private static final class StartGPSIfPermittedPermissionRequest implements PermissionRequest {
        private final WeakReference<PlayerActivity> weakTarget;

        private StartGPSIfPermittedPermissionRequest(PlayerActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            PlayerActivity target = this.weakTarget.get();
            if(target != null) {
                // Proceeding re-issues the system request with the same code, so the result still
                // returns through onRequestPermissionsResult.
                ActivityCompat.requestPermissions(target, PlayerActivityPermissionsDispatcher.PERMISSION_STARTGPSIFPERMITTED, REQUEST_STARTGPSIFPERMITTED);
            }

        }

        @Override
        public void cancel() {
            PlayerActivity target = this.weakTarget.get();
            if(target != null) {
                // Cancelling the rationale is reported like a denial, and the action is not run.
                target.showDeniedForLocation();
            }

        }
    }

    /**
     * Same pattern as StartGPSIfPermittedPermissionRequest, re-requesting with code 4 on proceed.
     */
    private static final class GetAllOpenGamesPermissionRequest implements PermissionRequest {
        private final WeakReference<PlayerActivity> weakTarget;

        private GetAllOpenGamesPermissionRequest(PlayerActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            PlayerActivity target = this.weakTarget.get();
            if(target != null) {
                ActivityCompat.requestPermissions(target, PlayerActivityPermissionsDispatcher.PERMISSION_GETALLOPENGAMES, REQUEST_GETALLOPENGAMES);
            }

        }

        @Override
        public void cancel() {
            PlayerActivity target = this.weakTarget.get();
            if(target != null) {
                target.showDeniedForLocation();
            }

        }
    }

    /**
     * Same pattern, re-requesting with code 5 on proceed.
     */
    private static final class GetFirstLocationPermissionRequest implements PermissionRequest {
        private final WeakReference<PlayerActivity> weakTarget;

        private GetFirstLocationPermissionRequest(PlayerActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            PlayerActivity target = this.weakTarget.get();
            if(target != null) {
                ActivityCompat.requestPermissions(target, PlayerActivityPermissionsDispatcher.PERMISSION_GETFIRSTLOCATION, REQUEST_GETFIRSTLOCATION);
            }

        }

        @Override
        public void cancel() {
            PlayerActivity target = this.weakTarget.get();
            if(target != null) {
                target.showDeniedForLocation();
            }

        }
    }

    /**
     * Same pattern, re-requesting with code 6 on proceed.
     */
    private static final class GetFirstLocationAndActiveGamesIfPermittedPermissionRequest implements PermissionRequest {
        private final WeakReference<PlayerActivity> weakTarget;

        private GetFirstLocationAndActiveGamesIfPermittedPermissionRequest(PlayerActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            PlayerActivity target = this.weakTarget.get();
            if(target != null) {
                ActivityCompat.requestPermissions(target, PlayerActivityPermissionsDispatcher.PERMISSION_GETFIRSTLOCATIONANDACTIVEGAMESIFPERMITTED, REQUEST_GETFIRSTLOCATIONANDACTIVEGAMESIFPERMITTED);
            }

        }

        @Override
        public void cancel() {
            PlayerActivity target = this.weakTarget.get();
            if(target != null) {
                target.showDeniedForLocation();
            }

        }
    }

    /**
     * Same pattern, re-requesting with code 7 on proceed.
     */
    private static final class StartLocationUpdatesPermissionRequest implements PermissionRequest {
        private final WeakReference<PlayerActivity> weakTarget;

        private StartLocationUpdatesPermissionRequest(PlayerActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            PlayerActivity target = this.weakTarget.get();
            if(target != null) {
                ActivityCompat.requestPermissions(target, PlayerActivityPermissionsDispatcher.PERMISSION_STARTLOCATIONUPDATES, REQUEST_STARTLOCATIONUPDATES);
            }

        }

        @Override
        public void cancel() {
            PlayerActivity target = this.weakTarget.get();
            if(target != null) {
                target.showDeniedForLocation();
            }

        }
    }
}
