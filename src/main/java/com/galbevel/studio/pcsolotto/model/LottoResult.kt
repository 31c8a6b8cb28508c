/*
 * Holds a lotto result as 24 separate nullable strings, one per numbered property, and every one
 * starts as null.
 */
package com.galbevel.studio.pcsolotto.model

/**
 * Each property is read and written on its own, with no check that ties the properties together or
 * requires any of them to be set.
 */
class LottoResult {
    var result1: String? = null
    var result2: String? = null
    var result3: String? = null
    var result4: String? = null
    var result5: String? = null
    var result6: String? = null
    var result7: String? = null
    var result8: String? = null
    var result9: String? = null
    var result10: String? = null
    var result11: String? = null
    var result12: String? = null
    var result13: String? = null
    var result14: String? = null
    var result15: String? = null
    var result16: String? = null
    var result17: String? = null
    var result18: String? = null
    var result19: String? = null
    var result20: String? = null
    var result21: String? = null
    var result22: String? = null
    var result23: String? = null
    var result24: String? = null
}
