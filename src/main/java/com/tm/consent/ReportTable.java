package com.tm.consent;

import java.util.ArrayList;
import java.util.List;

/**
 * A table serialized as a gtable block.
 */
public class ReportTable {

    private final String name;
    private final int dimension;
    private final int rowsAuxStart;
    private final int rowsAuxEnd;
    /**
     * Always equals the size of each column list, because addColumn is the only place that changes
     * it.
     */
    private int columnCount;

    private final List<String> captions = new ArrayList<>();
    private final List<String> units = new ArrayList<>();
    private final List<String> types = new ArrayList<>();
    private final List<String> data = new ArrayList<>();

    /**
     * This constructor creates a table with provided name and dimensions. The
     * number of columns is set to zero and can be increased by addColumn method.
     *
     * @param name         name of the table
     * @param dimension    dimension of the table
     * @param rowsAuxStart value written as nRowsAuxStart
     * @param rowsAuxEnd   value written as nRowsAuxEnd
     */
    public ReportTable(final String name, final int dimension, final int rowsAuxStart, final int rowsAuxEnd) {
        this.name = name;
        this.dimension = dimension;
        this.rowsAuxStart = rowsAuxStart;
        this.rowsAuxEnd = rowsAuxEnd;
        this.columnCount = 0;
    }


    /**
     * This method is used to add new column to the table. This method will
     * increase the number of columns in the table automatically.
     *
     * @param caption caption of the column
     * @param unit    unit of the column
     * @param type    type of the column
     * @param data    data of the column
     */
    public void addColumn(final String caption, final String unit, final String type, final String data) {
        columnCount++;
        this.captions.add(caption);
        this.units.add(unit);
        this.types.add(type);
        this.data.add(data);
    }


    /**
     * This method translates all of the columns and their data to the builder.
     *
     * @param data StringBuilder where table data will be translated.
     */
    public void appendTo(final StringBuilder data) {
        /*
         * Adds table definition(name, dimensions, and start and end positions)
         * to the builder.
         */

        data.append("gtable{");
        // Values are appended without escaping, so they must not contain braces. One column in
        // table t with dimension 3 gives
        // gtable{v{1}name{t}dim{3,1}nRowsAuxStart{0}nRowsAuxEnd{0}col0{caption{..}unit{..}type{..}data{..}}}.
        data.append("v{1}");
        data.append("name{").append(name);
        // dim holds the dimension followed by the column count.
        data.append("}dim{").append(dimension).append(",").append(columnCount);
        data.append("}");

        data.append("nRowsAuxStart{").append(rowsAuxStart);
        data.append("}");
        data.append("nRowsAuxEnd{").append(rowsAuxEnd);
        data.append("}");

        for (int i = 0; i < columnCount; i++) {
            data.append("col").append(i);
            data.append("{caption{");
            data.append(captions.get(i));
            data.append("}unit{");
            data.append(units.get(i));
            data.append("}type{");
            data.append(types.get(i));
            data.append("}data{");
            data.append(this.data.get(i));
            data.append("}}");
        }

        /*
         * gtable block is closed here.
         */
        data.append("}");
    }
}
