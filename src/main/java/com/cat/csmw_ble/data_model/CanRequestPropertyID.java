/*
 * Describes which CAN value to ask for: Pgn, Spn and Pid identifiers, plus the start byte and
 * start bit of the Spn value in the response. It also keeps separate response sizes for the Spn
 * and Pid forms and the source component. All fields are plain ints that default to 0, and no
 * setter checks ranges or which identifier is meant to be used.
 */
package com.cat.csmw_ble.data_model;

/**
 * Data model class for Can Request property.
 */

public class CanRequestPropertyID {
    private int Pgn;
    private int Spn;
    private int Pid;
    /**
     * Byte and bit offsets are stored separately, and nothing here limits the bit to the 0–7 range
     * of one byte.
     */
    private int spnStartByte;
    private int spnStartBit;
    /**
     * Two sizes are kept, so a caller must read the one matching the identifier it uses.
     */
    private int spnResponceSize;
    private int pidResponceSize;
    /**
     * The only non-private field here, so other classes in the package can set it without the
     * setter.
     */
    int sourceComponent;

    public int getPgn() {
        return Pgn;
    }

    /**
     * Writes the capitalised field Pgn. The parameter differs only in case, so no "this." is
     * needed.
     */
    public void setPgn(int pgn) {
        Pgn = pgn;
    }

    public int getSpn() {
        return Spn;
    }

    public void setSpn(int spn) {
        Spn = spn;
    }

    public int getPid() {
        return Pid;
    }

    public void setPid(int pid) {
        Pid = pid;
    }

    public int getSpnStartByte() {
        return spnStartByte;
    }

    public void setSpnStartByte(int spnStartByte) {
        this.spnStartByte = spnStartByte;
    }

    public int getSpnStartBit() {
        return spnStartBit;
    }

    public void setSpnStartBit(int spnStartBit) {
        this.spnStartBit = spnStartBit;
    }

    public int getSpnResponceSize() {
        return spnResponceSize;
    }

    public void setSpnResponceSize(int spnResponceSize) {
        this.spnResponceSize = spnResponceSize;
    }

    public int getPidResponceSize() {
        return pidResponceSize;
    }

    public void setPidResponceSize(int pidResponceSize) {
        this.pidResponceSize = pidResponceSize;
    }

    public int getSourceComponent() {
        return sourceComponent;
    }

    public void setSourceComponent(int sourceComponent) {
        this.sourceComponent = sourceComponent;
    }
}
