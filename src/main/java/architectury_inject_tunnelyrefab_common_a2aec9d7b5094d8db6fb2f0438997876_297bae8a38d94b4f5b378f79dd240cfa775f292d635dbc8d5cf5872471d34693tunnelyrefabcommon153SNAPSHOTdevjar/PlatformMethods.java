/*
 * Reports the platform target for this build; getCurrentTarget always returns the constant
 * "neoforge".
 */
package architectury_inject_tunnelyrefab_common_a2aec9d7b5094d8db6fb2f0438997876_297bae8a38d94b4f5b378f79dd240cfa775f292d635dbc8d5cf5872471d34693tunnelyrefabcommon153SNAPSHOTdevjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "neoforge";
    }
}
