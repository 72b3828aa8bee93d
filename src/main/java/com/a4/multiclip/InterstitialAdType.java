/*
 * Declares an enum with three constants: Backflip, Middleflip and Exit.
 */
package com.a4.multiclip;

public enum InterstitialAdType {
	Backflip, Middleflip, Exit
}
