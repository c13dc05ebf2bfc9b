/*
 * The theme choices a user can select, listed in declaration order.
 */
package com.ralvelia.bunny.tilemedia.model.enums

enum class Theme {
    DEVICE,
    LIGHT,
    DARK
}
