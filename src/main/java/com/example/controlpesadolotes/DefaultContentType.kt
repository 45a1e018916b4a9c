package com.example.controlpesadolotes

/** contentType por defecto de LazyListScope.items(): null para cualquier elemento. */
object DefaultContentType : (Any?) -> Any? {
    /**
     * Always returns null, so every item shares a single content type.
     */
    override fun invoke(item: Any?): Any? = null
}
