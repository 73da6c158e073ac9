/*
 * Tests vendor and product ID pairs: one method checks a small table of known products, and each
 * of the others checks a single fixed pair.
 */
package usb.devices;

public class UsbProductIds {

    /**
     * Entries are {vendor, product}. vendorId is compared to the first, productId to the second.
     */
    public static final int[][] knownProducts = new int[][]{
            new int[]{0x14ed, 0x1014},
            new int[]{0x14ed, 0x1015}
    };


    /**
     * Returns true on the first matching entry. Pairs 0x14ed/0x1011 and 0x14ed/0x1003 are not in
     * the table, so they give false here.
     */
    public static boolean isKnownProduct(int vendorId, int productId) {
        for (int[] product : knownProducts) {
            if (product[0] == vendorId && product[1] == productId) {
                return true;
            }
        }
        return false;
    }


    public static boolean isMv88Plus(int vendorId, int productId) {
        return vendorId == 0x14ed && productId == 0x1011;
    }


    public static boolean isMvi(int vendorId, int productId) {
        return vendorId == 0x14ed && productId == 0x1003;
    }
}
