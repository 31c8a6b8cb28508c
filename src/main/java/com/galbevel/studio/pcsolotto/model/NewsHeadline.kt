/*
 * Holds one news headline's id, title, image, summary and date.
 */
package com.galbevel.studio.pcsolotto.model

class NewsHeadline {
    var id: Int = 0
    var title: String? = null
    var image: String? = null
        set(value) {}
    var summary: String? = null
    var date: String? = null
        set(value) {}
}
