package com.rentemex.tod.ui.navigation

/**
 * Private, so only this file can create or read a Tab.
 */
private data class Tab(val route: String, val label: String, val icon: String)
