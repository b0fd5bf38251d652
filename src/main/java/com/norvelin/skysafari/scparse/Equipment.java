package com.norvelin.skysafari.scparse;

import com.parse.ParseClassName;

/**
 * A piece of the user's own equipment.
 */
@ParseClassName("Equipment")
public class Equipment extends EquipmentBase {

    public static String getDataUpdateKey() {
        return UserData.getDataUpdateKeyForClass(Equipment.class);
    }

    /**
     * A new item of type, named after the type; null for an unknown type.
     */
    public static Equipment createForType(String type) {
        if (!isKnownType(type))
            return null;
        Equipment equipment = new Equipment();
        equipment.initialize();
        equipment.setType(type);
        equipment.setName(getLabelForType(type));
        equipment.setMake("");
        return equipment;
    }

    /**
     * Copies a catalogue item's make, name and optics into this item.
     */
    public void setStaticEquipment(StaticEquipment staticEquipment) {
        setType(staticEquipment.getType());
        setMake(staticEquipment.getMake());
        setName(staticEquipment.getName());
        setAperture(staticEquipment.getAperture());
        setFocalLength(staticEquipment.getFocalLength());
        setApparentFOV(staticEquipment.getApparentFOV());
        setFieldOfView(staticEquipment.getFieldOfView());
        setMagnification(staticEquipment.getMagnification());
        setSensorWidthInPixels(staticEquipment.getSensorWidthInPixels());
        setSensorHeightInPixels(staticEquipment.getSensorHeightInPixels());
        setSensorPixelWidth(staticEquipment.getSensorPixelWidth());
        setSensorPixelHeight(staticEquipment.getSensorPixelHeight());
        setSensorOffsetX(staticEquipment.getSensorOffsetX());
        setSensorOffsetY(staticEquipment.getSensorOffsetY());
    }
}
