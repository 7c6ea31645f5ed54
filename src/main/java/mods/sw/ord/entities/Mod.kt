/*
 * Open, serializable mod record of twelve strings; ModsAdapter uses wogi1 as an asset file name
 * under corkyim and shows wogt3 and wogd4 as card text.
 */
package mods.sw.ord.entities

import java.io.Serializable

open class Mod(
    val wog: String,

    val wogi1: String, // pic

    val wog_moka: String,
    val wog_celo: String,

    val wogf2: String,
    val wog_rima: String,

    val wog_wog: String,
    val wogt3: String,  // title

    val wog_lupa: String,

    val wogd4: String,   // desc

    val wog_zim_zim: String,
    val wog_grand: String
  ) : Serializable
