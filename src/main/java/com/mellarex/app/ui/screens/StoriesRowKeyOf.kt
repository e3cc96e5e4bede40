package com.mellarex.app.ui.screens

/** Item key for the stories row: the key function applied to the item at the index. */
internal class StoriesRowKeyOf(private val key: (String) -> Any, private val items: List<String>) :
    (Int) -> Any {
  /**
   * idx must be within items; the key comes from the item, not its position.
   */
  override fun invoke(idx: Int): Any = key(items[idx])
}
