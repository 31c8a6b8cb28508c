/*
 * Holds a news item's name, detail, icon and url, and the id argument is not stored.
 */
package com.galbevel.studio.pcsolotto.model

class NewsItem(id: String, val name: String, val detail: String, val icon: String, val url: String)
