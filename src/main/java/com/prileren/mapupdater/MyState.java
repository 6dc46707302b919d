/*
 * Eight state constants with no fields or behavior of their own.
 */
package com.prileren.mapupdater;

enum MyState {
    ExtSdNoMap,
    DiffModel,
    DiffMapWithAvnKey,
    DiffMapWithExtSdKey,
    DiffMapNoKey,
    SameMapWithExtSdKey,
    SameMapWithAvnKey,
    SameMapNoKey,
}
