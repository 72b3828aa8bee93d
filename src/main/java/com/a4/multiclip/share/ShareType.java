/*
 * Share targets passed to the sharer's hooks so subclasses can tell which dialog item was chosen.
 */
package com.a4.multiclip.share;

public enum ShareType {
    Twitter,
    FacebookSharer,
    Line,
    WhatsApp,
    Others
}
