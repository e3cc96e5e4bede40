package com.mellarex.app.ui.screens

/** Content type for every stories row item: none. */
internal object StoriesRowNoContentType : (Any?) -> Any? {
  /**
   * Returns null for every item, so all items share one content type.
   */
  override fun invoke(item: Any?) = null
}
