package com.melvarex.model;

/**
 * How a web or RSS link is signed for editor subscribers (see ProtectedURLHelper). The constant's
 * ordinal selects the native signing secret, and FRONT_POPULAIRE also selects the RSS token
 * variant, so the order of the constants must not change.
 * <p>
 * In JSON and in action parameters the type is written as its constant name, for example
 * "FRONT_POPULAIRE" (GenericConst.PROTECTION_ALGORITHM key in the application data).
 */
public enum ProtectionAlgoType {
    NONE,
    FRONT_POPULAIRE;

    /**
     * Reads a type written as its constant name (what {@link #toString()} gives), case ignored.
     *
     * @return the matching type, or NONE for null, "" or an unknown name
     */
    public static ProtectionAlgoType parseName(String name) {
        if (name != null) {
            for (ProtectionAlgoType type : values()) {
                if (type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
        }
        return NONE;
    }
}
