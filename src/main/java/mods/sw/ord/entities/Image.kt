/*
 * Serializable value type that wraps a single image string field.
 */
package mods.sw.ord.entities

import java.io.Serializable

data class Image(
  val image: String
) : Serializable
