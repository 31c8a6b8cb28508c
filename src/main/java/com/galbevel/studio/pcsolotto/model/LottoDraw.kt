/*
 * Holds a draw string, and the id and date arguments are not kept.
 */
package com.galbevel.studio.pcsolotto.model

class LottoDraw(id: String, date: String, val draw: String)
