/*
 * Lists the two sign-out reaches: this device only, or everywhere.
 */
package com.rentemex.tod.data

enum class SignOutScope { THIS_DEVICE, EVERYWHERE }
