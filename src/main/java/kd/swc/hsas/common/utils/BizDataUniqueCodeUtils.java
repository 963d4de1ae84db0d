package kd.swc.hsas.common.utils;

/**
 * The unique code of a business data row: its identify number and its business item.
 */
public final class BizDataUniqueCodeUtils {
    public static String getBizDataUniqueCode(String identifyNumber, long bizItemId) {
        return identifyNumber + "_" + bizItemId;
    }
}
