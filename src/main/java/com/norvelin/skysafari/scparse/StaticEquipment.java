package com.norvelin.skysafari.scparse;

import com.parse.ParseClassName;

/**
 * An item of the server's read-only equipment catalogue, which everyone can read. It has the
 * EquipmentBase keys; the catalogue is queried by "type" and sorted by "name".
 */
@ParseClassName("StaticEquipment")
public class StaticEquipment extends EquipmentBase {

    @Override
    public boolean isEditable() {
        return false;
    }
}
