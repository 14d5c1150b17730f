/*
 * Stand-in for the licensing library's policy: what a checker does with the server's answers.
 */
package com.android.vending.licensing;

public interface Policy {
}
