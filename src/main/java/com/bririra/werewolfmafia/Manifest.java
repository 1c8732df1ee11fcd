/*
 * Holds the package's C2D_MESSAGE permission name as a constant.
 */
package com.bririra.werewolfmafia;

public final class Manifest {
    public static final class permission {
	public static final String C2D_MESSAGE = "com.cyanided.wwmafia.permission.C2D_MESSAGE";
    }
}
