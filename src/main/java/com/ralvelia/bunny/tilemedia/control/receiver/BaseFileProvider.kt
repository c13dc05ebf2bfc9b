/*
 * A FileProvider subclass that adds no behaviour of its own.
 */
package com.ralvelia.bunny.tilemedia.control.receiver

import androidx.core.content.FileProvider

class BaseFileProvider : FileProvider()
