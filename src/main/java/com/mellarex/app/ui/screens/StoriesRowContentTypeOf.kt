package com.mellarex.app.ui.screens

/** Content type for the stories row: the content type function applied to the item at the index. */
internal class StoriesRowContentTypeOf(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
  /**
   * index must be within items; a null result passes through as the content type.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
