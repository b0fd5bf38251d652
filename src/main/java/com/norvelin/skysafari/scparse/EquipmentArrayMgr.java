/*
 * Keeps all of the user's equipment in the inherited loadedObjects list and builds each per-type
 * view by filtering that list, so the views keep its order. Moving an item takes an index counted
 * among items of its own type and turns it into a position in the full list before calling the
 * inherited index-based move.
 */
package com.norvelin.skysafari.scparse;

import java.util.ArrayList;

/**
 * The user's equipment, all types in one ordered list; the getters give one type each, in that
 * order.
 */
public class EquipmentArrayMgr extends SCParseObjectArrayMgr<Equipment> {

    public static EquipmentArrayMgr getArrayMgrForUser(SCParseUser user) {
        return (EquipmentArrayMgr) SCParseObjectArrayMgr.getArrayMgrForUserForClass(user, Equipment.class);
    }

    public static EquipmentArrayMgr getArrayMgrForCurrentUser() {
        return getArrayMgrForUser(null);
    }

    @Override
    public Class<? extends SCParseObject> getSCParseObjectClass() {
        return Equipment.class;
    }

    /**
     * Matches type exactly and returns a new list on each call, so adding to or removing from the
     * result leaves loadedObjects as it is; an item with no stored type reads as "" and matches no
     * TYPE_* string.
     */
    private ArrayList<Equipment> getEquipmentOfType(String type) {
        ArrayList<Equipment> equipment = new ArrayList<>();
        for (Equipment item : loadedObjects) {
            if (item.getType().equals(type))
                equipment.add(item);
        }
        return equipment;
    }

    public ArrayList<Equipment> getTelescopes() {
        return getEquipmentOfType(EquipmentBase.TYPE_TELESCOPE);
    }

    public ArrayList<Equipment> getEyepieces() {
        return getEquipmentOfType(EquipmentBase.TYPE_EYEPIECE);
    }

    public ArrayList<Equipment> getBinoculars() {
        return getEquipmentOfType(EquipmentBase.TYPE_BINOCULARS);
    }

    public ArrayList<Equipment> getCameras() {
        return getEquipmentOfType(EquipmentBase.TYPE_CAMERA);
    }

    public ArrayList<Equipment> getBarlowReducers() {
        return getEquipmentOfType(EquipmentBase.TYPE_BARLOW_REDUCER);
    }

    /**
     * Moves equipment to position toIndex among the items of its own type.
     */
    public void moveLoadedObject(Equipment equipment, int toIndex) {
        // toIndex counts only same-type items: with [T1, E1, T2, E2], moving E2 to eyepiece index
        // 0 gives sameType [E1, E2], to = indexOf(E1) = 1 and from = 3, so the full list moves
        // index 3 to index 1; out-of-range indices do nothing.
        ArrayList<Equipment> sameType = getEquipmentOfType(equipment.getType());
        if (toIndex < 0 || toIndex >= sameType.size())
            return;
        int from = loadedObjects.indexOf(equipment);
        int to = loadedObjects.indexOf(sameType.get(toIndex));
        // from is -1 when the item is not in the list, and equal indices need no move.
        if (from >= 0 && to >= 0 && from != to)
            moveLoadedObject(from, to);
    }
}
