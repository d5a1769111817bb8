/*
 * Maps a list index to the key the supplied lambda gives for the member there.
 */
package com.rentemex.tod.ui.screens

import com.rentemex.tod.data.Member

class MembersItemsKey(
    private val key: (Member) -> Any?,
    private val items: List<Member>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
