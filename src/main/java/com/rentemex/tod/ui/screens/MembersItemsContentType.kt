/*
 * Maps a list index to the content type of the member at that position.
 */
package com.rentemex.tod.ui.screens

import com.rentemex.tod.data.Member

class MembersItemsContentType(
    private val contentType: (Member) -> Any?,
    private val items: List<Member>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
