/*
 * A content-type function that ignores its item and always returns null.
 */
package com.mellarex.app.ui.screens

private object PeoplePickerNullContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
