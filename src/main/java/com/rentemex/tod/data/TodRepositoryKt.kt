@file:JvmName("TodRepositoryKt")

package com.rentemex.tod.data

/** Plain-text description of the claim. */
fun Claim.describe(): String = "$memberName is bringing $amount"
