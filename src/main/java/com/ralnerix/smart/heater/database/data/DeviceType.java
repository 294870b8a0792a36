/*
 * Catalogues every supported device model as a constant carrying a numeric id, the DeviceClass it
 * belongs to and whether it has a power meter. getType maps an id back to a constant. isPlug and
 * isSecure test membership in fixed id sets, and each of their overloads funnels into the long
 * version. isValidRevision dispatches per model to a fixed revision string or to one of the nested
 * revision enums, each of which accepts only its listed codes.
 */
package com.ralnerix.smart.heater.database.data;

public enum DeviceType {

    /**
     * Fallback for null or unmatched ids in getType; its id -1 and null class match neither the
     * plug nor the secure id set.
     */
    UNKNOWN(-1, null,false),
    HEATER(0, DeviceClass.HEATER,false),
    PLUG(1, DeviceClass.PLUG,false),
    GLAMOX_HEATER(3, DeviceClass.HEATER,false),
    HEATER_VPS10(4, DeviceClass.HEATER,false),
    HEATER_BLE(5, DeviceClass.HEATER,false),
    HEATER_BLE_SECURE(11, DeviceClass.HEATER,false),
    /**
     * Only the four PLUG_BLE constants set hasPowerMeter, including the two whose class is HEATER.
     */
    PLUG_BLE(6, DeviceClass.PLUG,true),
    PLUG_BLE_HEATER(7, DeviceClass.HEATER,true),
    PLUG_BLE_SECURE(14, DeviceClass.PLUG,true),
    PLUG_BLE_HEATER_SECURE(15, DeviceClass.HEATER,true),
    HEATER_VG11_BLE(8, DeviceClass.HEATER,false),
    HEATER_VG11_BLE_SECURE(16, DeviceClass.HEATER,false),
    HEATER_GLAMOX_3001_BLE(9, DeviceClass.HEATER,false),
    HEATER_GLAMOX_3001_BLE_SECURE(17, DeviceClass.HEATER,false),
    HEATER_SIGFOX(10, DeviceClass.HEATER,false),
    HEATER_ECO(13, DeviceClass.HEATER,false),
    /**
     * Ids do not follow declaration order (this constant has id 2 but comes last), so ordinal()
     * cannot stand in for getId(); lookups go by id.
     */
    FLOOR_HEATER_S3(2, DeviceClass.HEATER,false);

    /**
     * Ids are unique across the constants, so the first match in getType is the only match.
     */
    private final long id;
    private final DeviceClass devClass;
    private final boolean hasPowerMeter;

    DeviceType(long id, DeviceClass devClass, boolean hasPowerMeter) {
        this.id = id;
        this.devClass = devClass;
        this.hasPowerMeter = hasPowerMeter;
    }

    /**
     * Only ids 1, 6 and 14 count as plugs; PLUG_BLE_HEATER (7) and PLUG_BLE_HEATER_SECURE (15) are
     * excluded in line with their HEATER class, so isPlug(7) is false.
     */
    public static boolean isPlug(long id) {
        return PLUG.getId() == id || PLUG_BLE.getId() == id || PLUG_BLE_SECURE.getId() == id;
    }

    /**
     * A null Integer gives false; any other value is widened and checked like a long.
     */
    public static boolean isPlug(Integer id) {
        return id != null && (isPlug(id.longValue()));
    }

    /**
     * A null type is swapped for UNKNOWN, whose id -1 is outside the plug set, so null yields
     * false instead of throwing.
     */
    public static boolean isPlug(DeviceType type) {
        if (type == null) type = UNKNOWN;
        return isPlug(type.id);
    }

    public boolean isPlug() {
        return isPlug(this);
    }

    /**
     * Only ids 11, 14, 15, 16 and 17, the five secure constants, match; e.g. isSecure(5) for
     * HEATER_BLE is false and isSecure(11) is true.
     */
    public static boolean isSecure(long id) {
        return (HEATER_BLE_SECURE.getId() == id || HEATER_VG11_BLE_SECURE.getId() == id || HEATER_GLAMOX_3001_BLE_SECURE.getId() == id || PLUG_BLE_SECURE.getId() == id ||
                PLUG_BLE_HEATER_SECURE.getId() == id);
    }

    public static boolean isSecure(Integer id) {
        return id != null && (isSecure(id.longValue()));
    }

    /**
     * Uses the same null-to-UNKNOWN swap as isPlug(DeviceType), so null yields false.
     */
    public static boolean isSecure(DeviceType type) {
        if (type == null) type = UNKNOWN;
        return isSecure(type.id);
    }

    public boolean isSecure() {
        return isSecure(this);
    }

    /**
     * Compares ids across values() in turn; a null id, or one that no constant has such as 12,
     * returns UNKNOWN, so this method never returns null.
     */
    public static DeviceType getType(Long id) {
        if (id != null) {
            long wantedId = id;
            for (DeviceType type : DeviceType.values()) {
                if (type.id == wantedId) {
                    return type;
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * Each model checks the string against its own accepted revisions; HEATER accepts "4.7" or
     * "5.002A" and PLUG accepts "4.7" or "1.0", so "5.002A" is valid for HEATER but not for PLUG.
     */
    public boolean isValidRevision(String revision) {
        switch (this){
            case PLUG:
                return PlugRevision.isValidRevision(revision);
            case HEATER :
                return HeaterRevision.isValidRevision(revision);
            case GLAMOX_HEATER:
                // Models without a nested revision enum compare against one literal; calling
                // equals on the literal makes a null revision return false.
                return "4.8".equals(revision);
            case HEATER_VPS10:
                return "4.7".equals(revision);
            case HEATER_BLE:
                return HeaterBleRevision.isValidRevision(revision);
            case PLUG_BLE:
            case PLUG_BLE_HEATER:
                return PlugBleRevision.isValidRevision(revision);
            case HEATER_BLE_SECURE:
                return HeaterBleSecureRevision.isValidRevision(revision);
            // Every secure model, plug or heater, checks against the HeaterBleSecureRevision codes
            // "1.0", "1.1" and "1.2".
            case PLUG_BLE_SECURE:
            case PLUG_BLE_HEATER_SECURE:
                return HeaterBleSecureRevision.isValidRevision(revision);
            case HEATER_VG11_BLE:
                return HeaterVG11BleRevision.isValidRevision(revision);
            case HEATER_VG11_BLE_SECURE:
                return HeaterBleSecureRevision.isValidRevision(revision);
            case HEATER_GLAMOX_3001_BLE:
                return HeaterGlamoxBleRevision.isValidRevision(revision);
            case HEATER_GLAMOX_3001_BLE_SECURE:
                return HeaterBleSecureRevision.isValidRevision(revision);
            case HEATER_ECO:
                return HeaterEcoRevision.isValidRevision(revision);
            case HEATER_SIGFOX:
                return "1.0".equals(revision);
            case FLOOR_HEATER_S3:
                return "1.0".equals(revision);
        }
        // Reached only by UNKNOWN, the one constant without a case, so UNKNOWN accepts no
        // revision.
        return false;
    }

    public long getId() {
        return id;
    }

    public DeviceClass getDeviceClass() {
        return devClass;
    }

    public boolean isHasPowerMeter() {
        return hasPowerMeter;
    }

    /**
     * Each nested revision enum pairs a constant with a revision string; a revision is valid only
     * on an exact, case-sensitive match with one of the listed codes, and because equals is called
     * on the stored code, a null argument returns false.
     */
    public enum PlugRevision {
        Esp8266SecretlyReleased("4.7"),
        Esp8266NewNotYetDefined("1.0");

        private String code;

        PlugRevision(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public static boolean isValidRevision(String code) {
            PlugRevision[] values = PlugRevision.values();
            for (PlugRevision value : values) {

                if(value.getCode().equals(code))
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Accepts "4.7" and "5.002A"; "4.7" is also a PLUG revision, so a revision string alone does
     * not identify the model.
     */
    public enum HeaterRevision {

        Esp8266FullPower("4.7"),
        Esp8266LowPower("5.002A");

        private String code;

        HeaterRevision(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public static boolean isValidRevision(String code) {
            HeaterRevision[] values = HeaterRevision.values();
            for (HeaterRevision value : values) {

                if(value.getCode().equals(code))
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Shared by all five secure models in isValidRevision.
     */
    public enum HeaterBleSecureRevision {

        Prod("1.0"),
        Test("1.1"),
        Dev("1.2");

        private String code;

        HeaterBleSecureRevision(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public static boolean isValidRevision(String code) {
            HeaterBleSecureRevision[] values = HeaterBleSecureRevision.values();
            for (HeaterBleSecureRevision value : values) {

                if(value.getCode().equals(code))
                {
                    return true;
                }
            }
            return false;
        }
    }

    public enum PlugBleRevision {

        Esp32("1.0"),
        S3("2.0");

        private String code;

        PlugBleRevision(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public static boolean isValidRevision(String code) {
            PlugBleRevision[] values = PlugBleRevision.values();
            for (PlugBleRevision value : values) {

                if(value.getCode().equals(code))
                {
                    return true;
                }
            }
            return false;
        }
    }

    public enum HeaterGlamoxBleRevision {

        Esp32("1.0"),
        S3("2.0");

        private String code;

        HeaterGlamoxBleRevision(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public static boolean isValidRevision(String code) {
            PlugBleRevision[] values = PlugBleRevision.values();
            for (PlugBleRevision value : values) {

                if(value.getCode().equals(code))
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Codes "1.0", "2.0" and "3.0" apply to HEATER_VG11_BLE only; the secure VG11 variant uses
     * HeaterBleSecureRevision instead.
     */
    public enum HeaterVG11BleRevision {

        Esp32Relay("1.0"),
        Esp32Triac("2.0"),
        S3("3.0");

        private String code;

        HeaterVG11BleRevision(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public static boolean isValidRevision(String code) {
            HeaterVG11BleRevision[] values = HeaterVG11BleRevision.values();
            for (HeaterVG11BleRevision value : values) {

                if(value.getCode().equals(code))
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * HEATER_BLE accepts only "5.1" and "6.0", so "1.0", valid for most other BLE models, is
     * rejected here.
     */
    public enum HeaterBleRevision {

        Esp32("5.1"),
        S3("6.0");

        private String code;

        HeaterBleRevision(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public static boolean isValidRevision(String code) {
            HeaterBleRevision[] values = HeaterBleRevision.values();
            for (HeaterBleRevision value : values) {

                if(value.getCode().equals(code))
                {
                    return true;
                }
            }
            return false;
        }
    }

    public enum HeaterEcoRevision {

        S3Basic("1.0"),
        S3VPS("2.0"),
        S3VP12("3.0");

        private String code;

        HeaterEcoRevision(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public static boolean isValidRevision(String code) {
            HeaterEcoRevision[] values = HeaterEcoRevision.values();
            for (HeaterEcoRevision value : values) {

                if(value.getCode().equals(code))
                {
                    return true;
                }
            }
            return false;
        }
    }
}
