package com.rentemex.tod.ui.viewmodel

import com.rentemex.tod.data.PortalSession
import com.rentemex.tod.data.SessionStore

/** Loads the stored session. */
internal suspend fun loadSession(sessionStore: SessionStore): PortalSession? =
    sessionStore.load()
