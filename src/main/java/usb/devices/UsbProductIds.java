package usb.devices;

public class UsbProductIds {

    /**
     * Entries are {vendor, product}. The i argument is compared to the first, i2 to the second.
     */
    public static final int[][] knownProducts = new int[][]{
            new int[]{0x14ed, 0x1014},
            new int[]{0x14ed, 0x1015}
    };


    public static boolean isKnownProduct(int i, int i2) {
        for (int[] iArr : knownProducts) {
            if (iArr[0] == i && iArr[1] == i2) {
                return true;
            }
        }
        return false;
    }


    /**
     * Exact single pair, independent of knownProducts.
     */
    public static boolean isModelA(int i, int i2) {
        return i == 0x14ed && i2 == 0x1011;
    }


    public static boolean isModelB(int i, int i2) {
        return i == 0x14ed && i2 == 0x1003;
    }
}
