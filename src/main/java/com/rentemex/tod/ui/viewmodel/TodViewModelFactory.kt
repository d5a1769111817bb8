package com.rentemex.tod.ui.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds the ViewModel from the application context, leaving its other
 * dependencies at their defaults.
 */
class TodViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This accepts TodViewModel or any supertype of it and rejects every other class.
        if (!modelClass.isAssignableFrom(TodViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
        // This passes the application context, so the ViewModel never keeps the caller's context.
        return TodViewModel(
            appContext = context.applicationContext,
        ) as T
    }
}
