package com.ixnenor.wh;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PrintDotMatrix {

    private PickingList pickingList;
    private int currentRow;
    private int index = 1;
    private ESCPrinter escp;

    private final int WIDTH = 100;

    public PickingList getPickingList() {
        return pickingList;
    }

    public void setPickingList(PickingList pickingList) {
        this.pickingList = pickingList;
    }

    public PrintDotMatrix(PickingList pickingList){
        this.escp = new ESCPrinter(WarehouseDashboardFX.DOTMATRIX_PATH, false);
        this.pickingList = pickingList;
    }

    public boolean print() {
        if (escp.initialize()) {
            escp.setCharacterSet('\u0001');
            escp.select15CPI();
            escp.superBold(true);
            escp.print(printHeader());
            escp.superBold(false);
            escp.lineFeed();
            for (PickingDetail pd : pickingList.getItemPickingId()) {
                List<String> printRow = printRow(index++, pd.getProductId(), pd.getName(), pd.getQtyAsli());
                if (printRow.size() > 1) {
                    if (currentRow >= 60) {
                        escp.lineFeed();
                        currentRow = 0;
                    }

                    escp.print(printRow.get(0));
                    escp.lineFeed();
                    escp.print(printRow.get(1));
                    escp.lineFeed();

                    currentRow += 2;
                } else {
                    escp.print(printRow.get(0));
                    escp.lineFeed();
                    currentRow++;
                }
            }
            escp.formFeed();
            escp.close();
            return true;
        }else{
            System.out.println("Print failed");
            return false;
        }
    }

    protected String printHeader() {

        return pickingList.getNomorPicking();
    }

    protected List<String> printRow(int number, String kodeItem, String description, Integer qty) {
        StringBuilder row = new StringBuilder();
        List<String> result = new ArrayList<>();
        row.append(constructNoUrut(number))
                .append(constructItem(description))
                .append(constructQty(qty));

        result.add(row.toString());
        if (description.length() > WIDTH) {
            StringBuilder row2 = new StringBuilder();
            row2.append(constructNoUrut(-1))
                    .append(constructItem(description.substring(WIDTH)))
                    .append(constructQty(-1));
            result.add(row2.toString());
        }

        return result;
    }

    protected String constructNoUrut(int value) {
        if (value == -1) {
            return insertLeftPadding(4, "  ");
        }

        return insertLeftPadding(4, value + ". ");
    }

    protected String constructKodeItem(String value) {
        return insertLeftPadding(6, value + "|");
    }

    protected String constructQty(int qty) {
        if (qty == -1) {
            return insertLeftPadding(4, " ");
        }

        return insertLeftPadding(4, String.valueOf(qty));
    }

    protected String constructItem(String description) {
        if (description.length() > WIDTH) {
            return description.substring(0, WIDTH) + " ";
        }

        return insertRightPadding(WIDTH, description) + " ";
    }

    private String insertLeftPadding(int length, String value) {
        return StringUtils.leftPad(value, length);
    }

    private String insertRightPadding(int length, String value) {
        return StringUtils.rightPad(value, length);
    }


}
