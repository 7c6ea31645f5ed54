/*
 * Serializable container whose wog_list holds Mod entries alongside eight string fields.
 */
package mods.sw.ord.entities

import java.io.Serializable

open class Base(
    val wog_zim: String,
    val wog_class: String,
    val wog_ma: String,
    val wog_w: String,
    val wog_list: List<Mod>,
    val wog_g: String,
    val wog_pa: String,
    val wog_m: String,
    val wog_lo: String
) : Serializable
