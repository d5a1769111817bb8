package com.rentemex.tod.ui.navigation

/**
 * Internal, so TodNavHost can build the TABS list from it.
 */
internal data class Tab(val route: String, val label: String, val icon: String)
