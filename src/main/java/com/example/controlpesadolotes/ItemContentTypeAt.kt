/*
 * Maps a list index to its item's content type; indices outside items throw from the list lookup.
 */
package com.example.controlpesadolotes

class ItemContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
