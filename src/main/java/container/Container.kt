/*
 * Holds one Gson-mapped container record; only core is required, with id defaulting to 0,
 * inventories to an empty list, and platforms and capping to null.
 */
package container

import com.google.gson.annotations.SerializedName

data class Container(
    @SerializedName("id") private val id: Int = 0,
    @SerializedName("core") private val core: Core,
    @SerializedName("inventories") private val inventories: List<Inventory> = emptyList(),
    @SerializedName("platforms") private val platforms: Platform? = null,
    @SerializedName("capping") private val capping: Capping? = null
) {}
