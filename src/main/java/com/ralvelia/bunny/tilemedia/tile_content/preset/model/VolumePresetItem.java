/*
 * Plain holder for one volume preset: an index, a name and a value array, plus an optional View;
 * the preset list adapter uses index as each row's stable id.
 */
package com.ralvelia.bunny.tilemedia.tile_content.preset.model;

import android.view.View;

public class VolumePresetItem {
    public int index;
    public String name;
    public int[] value;
    public View view;

    public VolumePresetItem(int index, String name, int[] value) {
        this.index = index;
        this.name = name;
        this.value = value;
    }

    public VolumePresetItem(int index, String name, int[] value, View view) {
        this.index = index;
        this.name = name;
        this.value = value;
        this.view = view;
    }
}
