/*
 * print returns the dot-matrix printer's success flag for a list. printToLog writes the list
 * number and each item's name, product id and ordered quantity to standard output, then returns
 * true.
 */
package com.ixnenor.wh;

public class PrintDotMatrixUtil {
    public static final Boolean print(PickingList pickingList) throws Exception{
        return new PrintDotMatrix(pickingList).print();
    }

    public static final Boolean printToLog(PickingList pickingList) throws Exception{
        System.out.println(pickingList.getNomorPicking());
        for(PickingDetail pd : pickingList.getItemPickingId()){
            System.out.println(pd.getName() + " " + pd.getProductId() + " "  + pd.getQtyOrder());
        }
        return true;
    }
}
