/*
 * Joins a mod with its Room row: the fields of jsonMod are copied into the Mod superclass at
 * construction, and dbMod holds the favorite flag.
 */
package mods.sw.ord.entities

import java.io.Serializable
import mods.sw.ord.db.Modd

data class ModJsonAndDb(var dbMod: Modd, var jsonMod: Mod)
  : Mod(jsonMod.wog, jsonMod.wogi1, jsonMod.wog_moka, jsonMod.wog_celo, jsonMod.wogf2, jsonMod.wog_rima, jsonMod.wog_wog, jsonMod.wogt3, jsonMod.wog_lupa, jsonMod.wogd4, jsonMod.wog_zim_zim, jsonMod.wog_grand), Serializable
