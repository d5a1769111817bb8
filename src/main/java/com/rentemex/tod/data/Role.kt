package com.rentemex.tod.data

/** A member's role. */
enum class Role {
    /**
     * Declaration order sets ordinal and compareTo, and reordering changes both.
     */
    MEMBER,
    ADMIN,
}
