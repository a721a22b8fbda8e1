package de.brilaro.cewesofort;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One print order: an image path plus a print count for each of the three formats. id and path are
 * fixed; the counts change.
 */
public class Order {
    // Identifier --------------------------------------------------------------------------------------------------------
    private final int id;
    private final String sourceImagePath;

    // Counter for different Formats -------------------------------------------------------------------------------------
    private int countformat10x15 = 0;
    private int countformat13x18 = 0;
    private int countformat15x20 = 0;

    /**
     * Constructor.
     *
     * @param id                        Unique Identifier for this Order (Database identifier)
     * @param sourceImagePath           Path of the image file of this Order
     * @param countformat10x15          Variable with number of prints for format 10x15
     * @param countformat13x18          Variable with number of prints for format 13x18
     * @param countformat15x20          Variable with number of prints for format 15x20
     */
    public Order(int id, String sourceImagePath, int countformat10x15, int countformat13x18, int countformat15x20) {
        // No validation is done, so the counts are stored exactly as passed, negative values
        // included.
        this.id = id;
        this.sourceImagePath = sourceImagePath;

        this.countformat10x15 = countformat10x15;
        this.countformat13x18 = countformat13x18;
        this.countformat15x20 = countformat15x20;
    }


    /**
     * Getter - Methods
     */
    public int getId() {
        return id;
    }

    public String getSourceImagePath() {
        return sourceImagePath;
    }

    public int getCountformat10x15() {
        return countformat10x15;
    }

    public int getCountformat13x18() {
        return countformat13x18;
    }

    public int getCountformat15x20() {
        return countformat15x20;
    }


    /**
     * This method gives all used formats for an Order with the respective number of prints for each format
     *
     * @param  context                      Is the current Context of the Order
     * @return  Map<String, String>         Map with FormatLable as key and the number of prints  as value
     */
    public Map<String, String> getAllformats(Context context) {
        // Returns a map with exactly one entry. The key lists the labels of the formats with a
        // count above 0, one per line; the value lists the counts in the same order, so line n of
        // each matches. For counts 2, 0, 1 the key is "label1\nlabel3" and the value is "2×\n1×".
        // If all counts are 0, both are empty strings.
        String resultFormats;
        String resultCounter;
        Map<String, String> result = new HashMap<>();

        resultFormats = "";
        resultCounter = "";
        if (countformat10x15 > 0) {
            // A newline is added only before the second and later lines, so neither string starts
            // with one.
            if (resultFormats.isEmpty()) {
                resultFormats += context.getString(R.string.format1LableMaster);
                resultCounter += getCountformat10x15();
                resultCounter += "×";
            } else {
                resultFormats += "\n";
                resultFormats += context.getString(R.string.format1LableMaster);
                resultCounter += "\n";
                resultCounter += getCountformat10x15();
                resultCounter += "×";
            }
        }

        if (countformat13x18 > 0) {
            if (resultFormats.isEmpty()) {
                resultFormats += context.getString(R.string.format2LableMaster);
                resultCounter += getCountformat13x18();
                resultCounter += "×";
            } else {
                resultFormats += "\n";
                resultFormats += context.getString(R.string.format2LableMaster);
                resultCounter += "\n";
                resultCounter += getCountformat13x18();
                resultCounter += "×";
            }
        }

        if (countformat15x20 > 0) {
            if (resultFormats.isEmpty()) {
                resultFormats += context.getString(R.string.format3LableMaster);
                resultCounter += getCountformat15x20();
                resultCounter += "×";
            } else {
                resultFormats += "\n";
                resultFormats += context.getString(R.string.format3LableMaster);
                resultCounter += "\n";
                resultCounter += getCountformat15x20();
                resultCounter += "×";
            }
        }

        result.put(resultFormats, resultCounter);
        return result;
    }


    /**
     * Methods to +/- 1 to the format and number of prints for this format
     */

    public void addOneToFormat10x15() {
        // No upper limit is enforced on the count.
        countformat10x15++;
    }

    public void addOneToFormat13x18() {
        countformat13x18++;
    }

    public void addOneToFormat15x20() {
        countformat15x20++;
    }

    public void subtractOneToFormat10x15() {
        // These subtract methods never take a count below zero; at 0 they do nothing.
        if (countformat10x15 > 0) {
            countformat10x15--;
        }
    }

    public void subtractOneToFormat13x18() {
        if (countformat13x18 > 0) {
            countformat13x18--;
        }
    }

    public void subtractOneToFormat15x20() {
        if (countformat15x20 > 0) {
            countformat15x20--;
        }
    }


    /**
     * This method returns the bitmap of this Order
     *
     * @return  Bitmap that correspondents to this Order
     */
    public Bitmap getBitmap() {
        File bitmapFile = new File(sourceImagePath);
        // Decodes at full resolution with no downsampling. Returns null if the file cannot be
        // decoded.
        return BitmapFactory.decodeFile(String.valueOf(bitmapFile));
    }


    /**
     * This method prints the current Order in a meaningful string. Used for Testing
     *
     * @return Returns String representation of Object
     */
    @Override
    public String toString() {
        return "Order{" +
                "id=" + id +
                ", sourceImagePath='" + sourceImagePath + '\'' +
                ", countformat10x15=" + countformat10x15 +
                ", countformat13x18=" + countformat13x18 +
                ", countformat15x20=" + countformat15x20 +
                '}';
    }
}
