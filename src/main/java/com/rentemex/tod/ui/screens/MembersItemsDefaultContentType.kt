/*
 * Default content type that returns null for every item, so all items share one type.
 */
package com.rentemex.tod.ui.screens

object MembersItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
