/*
 * Holds one fixed UUID, parsed once when the class loads.
 */
package com.almero.app.smartbeam;

import java.util.UUID;

public class BeamConstants {

    public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
}
