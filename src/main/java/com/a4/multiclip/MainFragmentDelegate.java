/*
 * Host callback a fragment calls to leave its screen and go back toward the top.
 */
package com.a4.multiclip;

public interface MainFragmentDelegate {
    public void goTop();
}
