// Stand-in for the platform's parsed import row: the row's JSON ({"data": {entity: {field: value}}, "rownum": n, "tempCode": code}) and its row range.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final JSONObject data;
    private final int startIndex;
    private final int endIndex;

    public ImportBillData(JSONObject data, int startIndex, int endIndex) {
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public JSONObject getData() {
        return data;
    }

    /** The first workbook row (from 1) of the bill. */
    public int getStartIndex() {
        return startIndex;
    }

    /** The last workbook row (from 1) of the bill. */
    public int getEndIndex() {
        return endIndex;
    }

    public boolean isEmpty() {
        return data == null || data.isEmpty();
    }
}
