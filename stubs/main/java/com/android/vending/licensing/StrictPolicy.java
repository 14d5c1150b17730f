/*
 * Stand-in for the licensing library's strict policy, which allows only on a licensed answer.
 */
package com.android.vending.licensing;

public class StrictPolicy implements Policy {
}
