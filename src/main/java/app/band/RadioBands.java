/*
 * Translates integer radio channel numbers for four technologies into frequency labels such as
 * "1800 MHz", with one static lookup per technology. Each method is stateless and walks an if-else
 * chain of inclusive ranges in order, returning the label of the first range that contains the
 * input. No state is shared, so the methods can be called in any order. Unmatched inputs yield an
 * empty string, except in nrBand, which returns positive unmatched values as their digits.
 */
package app.band;

public class RadioBands {

    /** Maps an NR channel number to a band label; other positive values are returned as the number itself. */
    public static String nrBand(int earFcn) {
        // Ranges are tested top to bottom and the first hit wins, so where two ranges overlap the
        // earlier label takes precedence. For example, 430000 returns "2100 MHz" from this branch,
        // while 436000 skips it and reaches the 422000–440000 branch for "2150 MHz".
        if (earFcn >= 422000 && earFcn <= 434000) {
            return "2100 MHz";
        } else if (earFcn >= 386000 && earFcn <= 398000) {
            return "1900 MHz";
        } else if (earFcn >= 361000 && earFcn <= 376000) {
            return "1800 MHz";
        } else if (earFcn >= 173800 && earFcn <= 178800) {
            return "850 MHz";
        } else if (earFcn >= 524000 && earFcn <= 538000) {
            return "2600 MHz";
        } else if (earFcn >= 185000 && earFcn <= 192000) {
            return "900 MHz";
        } else if (earFcn >= 145800 && earFcn <= 153600) {
            return "700 MHz";
        } else if (earFcn >= 172000 && earFcn <= 175000) {
            return "860 MHz";
        } else if (earFcn >= 158200 && earFcn <= 164200) {
            return "800 MHz";
        } else if (earFcn >= 305000 && earFcn <= 311800) {
            return "1600 MHz";
        } else if (earFcn >= 386000 && earFcn <= 399000) {
            return "1900 MHz";
        } else if (earFcn >= 171800 && earFcn <= 178800) {
            return "850 MHz";
        } else if (earFcn >= 151600 && earFcn <= 160600) {
            return "700 MHz";
        } else if (earFcn >= 376000 && earFcn <= 384000) {
            return "1900 MHz";
        } else if (earFcn >= 499200 && earFcn <= 538000) {
            return "2600 MHz";
        } else if (earFcn >= 743333 && earFcn <= 795000) {
            return "5500 MHz";
        } else if (earFcn >= 422000 && earFcn <= 440000) {
            return "2150 MHz";
        } else if (earFcn >= 620000 && earFcn <= 653333) {
            return "3500 MHz";
        } else if (earFcn > 653333 && earFcn <= 680000) {
            return "3700 MHz";
        } else if (earFcn >= 693334 && earFcn <= 733333) {
            return "4700 MHz";
        } else if (earFcn > 0 && earFcn != Integer.MAX_VALUE) {
            return String.valueOf(earFcn);
        }
        return "";
    }



    /** Maps an LTE channel number to a band label, or "" if unknown. */
    public static String lteBand(int earFcn) {
        // The lower bound excludes zero, so 0 and negatives return "" here, unlike gsmBand, where
        // 0 maps to a label.
        if (earFcn > 0 && earFcn <= 599) {
            return "2100 MHz";
        } else if (earFcn >= 600 && earFcn <= 1199) {
            return "1900 MHz";
        } else if (earFcn >= 1200 && earFcn <= 1949) {
            return "1800 MHz";
        } else if (earFcn >= 1950 && earFcn <= 2399) {
            return "2100 MHz";
        } else if (earFcn >= 2400 && earFcn <= 2649) {
            return "850 MHz";
        } else if (earFcn >= 2750 && earFcn <= 3449) {
            return "2600 MHz";
        } else if (earFcn >= 3450 && earFcn <= 3799) {
            return "900 MHz";
        } else if (earFcn >= 3800 && earFcn <= 4149) {
            return "1800 MHz";
        } else if (earFcn >= 4150 && earFcn <= 4749) {
            return "2140 MHz";
        } else if (earFcn >= 4750 && earFcn <= 4949) {
            return "1480 MHz";
        } else if (earFcn >= 5010 && earFcn <= 5379) {
            return "750 MHz";
        } else if (earFcn >= 5730 && earFcn <= 5849) {
            return "740 MHz";
        } else if (earFcn >= 5850 && earFcn <= 6149) {
            return "870 MHz";
        } else if (earFcn >= 6150 && earFcn <= 6449) {
            return "800 MHz";
        } else if (earFcn >= 6450 && earFcn <= 6599) {
            return "1500 MHz";
        } else if (earFcn >= 6600 && earFcn <= 7399) {
            return "3500 MHz";
        } else if (earFcn >= 7700 && earFcn <= 8039) {
            return "1540 MHz";
        } else if (earFcn >= 8040 && earFcn <= 8689) {
            return "1960 MHz";
        } else if (earFcn >= 8690 && earFcn <= 9209) {
            return "860 MHz";
        } else if (earFcn >= 9210 && earFcn <= 9659) {
            return "700 MHz";
        } else if (earFcn >= 9660 && earFcn <= 9769) {
            return "700 MHz";
        } else if (earFcn >= 9770 && earFcn <= 9869) {
            return "2350 MHz";
        } else if (earFcn >= 9870 && earFcn <= 9919) {
            return "465 MHz";
        } else if (earFcn >= 9920 && earFcn <= 10359) {
            return "1500 MHz";
        } else if (earFcn >= 41590 && earFcn <= 43589) {
            return "3500 MHz";
        } else if (earFcn >= 10562 && earFcn <= 10838) {
            return "2100 MHz";
        }
        return "";
    }

    /** Maps a GSM channel number to a band label, or "" if unknown. */
    public static String gsmBand(int arfcn) {
        // Zero is accepted here, so 0 yields "900 MHz". The second branch, 940–1023, gives the
        // same label to a separate block of channels.
        if (arfcn >= 0 && arfcn <= 124) {
            return "900 MHz";
        } else if (arfcn >= 940 && arfcn <= 1023) {
            return "900 MHz";
        } else if (arfcn >= 512 && arfcn <= 885) {
            return "1800 MHz";
        } else if (arfcn >= 259 && arfcn <= 293) {
            return "450 MHz";
        } else if (arfcn >= 306 && arfcn <= 340) {
            return "480 MHz";
        } else if (arfcn >= 128 && arfcn <= 251) {
            return "850 MHz";
        }
        return "";
    }

    /** Maps a UMTS channel number to a band label, or "" if unknown. */
    public static String umtsBand(int uarfcn) {
        // No two ranges overlap, so the order of the checks does not affect the result. For
        // example, 1600 fails the first three branches and returns "2100 MHz" from the 1537–1738
        // range.
        if (uarfcn >= 10562 && uarfcn <= 10838) {
            return "2100 MHz";
        } else if (uarfcn >= 9662 && uarfcn <= 9938) {
            return "1900 MHz";
        } else if (uarfcn >= 1162 && uarfcn <= 1513) {
            return "1800 MHz";
        } else if (uarfcn >= 1537 && uarfcn <= 1738) {
            return "2100 MHz";
        } else if (uarfcn >= 4357 && uarfcn <= 4458) {
            return "850 MHz";
        } else if (uarfcn >= 2237 && uarfcn <= 2563) {
            return "2600 MHz";
        } else if (uarfcn >= 2937 && uarfcn <= 3088) {
            return "900 MHz";
        } else if (uarfcn >= 9237 && uarfcn <= 9387) {
            return "1800 MHz";
        } else if (uarfcn >= 3112 && uarfcn <= 3388) {
            return "2100 MHz";
        } else if (uarfcn >= 3712 && uarfcn <= 3787) {
            return "1500 MHz";
        } else if (uarfcn >= 3842 && uarfcn <= 4143) {
            return "750 MHz";
        } else if (uarfcn >= 712 && uarfcn <= 763) {
            return "880 MHz";
        } else if (uarfcn >= 4512 && uarfcn <= 4638) {
            return "800 MHz";
        } else if (uarfcn >= 862 && uarfcn <= 912) {
            return "1500 MHz";
        } else if (uarfcn >= 4662 && uarfcn <= 5038) {
            return "3500 MHz";
        } else if (uarfcn >= 5112 && uarfcn <= 5413) {
            return "1900 MHz";
        } else if (uarfcn >= 5762 && uarfcn <= 5913) {
            return "850 MHz";
        } else if (uarfcn >= 6617 && uarfcn <= 6813) {
            return "1500 MHz";
        }
        // Zero, negatives and every value in a gap between ranges, such as 6000, reach this return
        // and give an empty string.
        return "";
    }

}
