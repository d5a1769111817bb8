/*
 * Five fixed categories; each BringItem carries exactly one as its category.
 */
package com.rentemex.tod.data

enum class BringCategory { MAINS, SIDES, DRINKS, DESSERTS, SUPPLIES }
