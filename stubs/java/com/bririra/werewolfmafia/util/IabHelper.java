/*
 * Stand-in for the in-app billing helper IabHelper: NarratorActivity declares a field of this type and
 * calls nothing on it, so there is no billing here and nothing is ever bought.
 */
package com.bririra.werewolfmafia.util;

public class IabHelper {
}
