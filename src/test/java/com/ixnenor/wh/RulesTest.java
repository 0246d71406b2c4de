/*
 * Checks rules that need no server: the CryptUtil command-line round trip, the done-quantity
 * limits of PickingDetail, and how PrintDotMatrix wraps a long description and writes a page to a
 * device file. The printing test points WarehouseDashboardFX.DOTMATRIX_PATH at a temporary file
 * and reads back its bytes.
 */
package com.ixnenor.wh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class RulesTest {

    @Test
    void cryptUtilCommandEncodesAPasswordAndDecodesItBack() throws Exception {
        // System.out is swapped to catch what main prints, and restored in finally so a failing
        // call does not leave the capture in place.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            CryptUtil.main(new String[] {"rahasia"});
            // Stripping the fixed prefix leaves the encoded text, which is passed back with
            // "decode".
            String encoded = printed.toString().trim().replace("Encryted password is : ", "");
            // Reset so that only the decode output is compared.
            printed.reset();
            CryptUtil.main(new String[] {encoded, "decode"});
        } finally {
            System.setOut(out);
        }
        assertEquals("Decrypted password is : rahasia", printed.toString().trim());
    }

    @Test
    void doneQuantityAboveTheOrderOrNegativeIsRefusedAndTheFirstOneKept() {
        PickingDetail detail = new PickingDetail(101);
        detail.setQtyOrder(5);
        // The first value, 5, becomes qtyAsli. 6 and -1 are refused without changing anything, and
        // 3 is then accepted while qtyAsli stays 5.
        detail.setQtyDone(5);
        assertThrows(IllegalArgumentException.class, () -> detail.setQtyDone(6));
        assertThrows(IllegalArgumentException.class, () -> detail.setQtyDone(-1));
        detail.setQtyDone(3);
        assertEquals(3, detail.getQtyDone());
        assertEquals(5, detail.getQtyAsli());
    }

    @Test
    void aDotMatrixRowLongerThanTheWidthSplitsIntoTwoLinesUnderOneHeader() throws Exception {
        File device = File.createTempFile("dotmatrix", ".prn");
        WarehouseDashboardFX.DOTMATRIX_PATH = device.getPath();
        // Twelve copies of the 10-character word make 120 characters: the first row takes
        // characters 0 to 99, and the second row the remaining 20, trimmed.
        String description = "Lip Cream ".repeat(12);
        List<PickingDetail> items = new ArrayList<>();
        for (String name : new String[] {description, "Face Wash"}) {
            PickingDetail detail = new PickingDetail(items.size());
            detail.setName(name);
            detail.setQtyOrder(7);
            detail.setQtyDone(7);
            items.add(detail);
        }
        PrintDotMatrix printer = new PrintDotMatrix(new PickingList(11, "JKT/OUT/00011", items, new Date()));

        List<String> rows = printer.printRow(3, "501", description, 7);

        assertEquals(2, rows.size());
        assertTrue(rows.get(0).startsWith(" 3. " + description.substring(0, 100)), rows.get(0));
        // The quantity 7 is right-aligned at the end of the first row.
        assertTrue(rows.get(0).endsWith("   7"), rows.get(0));
        assertEquals(description.substring(100).trim(), rows.get(1).trim());

        assertTrue(printer.print());
        String printed = new String(Files.readAllBytes(device.toPath()), StandardCharsets.ISO_8859_1);
        // Splitting on the picking name or ESC @ with limit -1 keeps trailing empty pieces, so
        // pieces minus one counts every match. 2 means one reset and one header, so the wrapped
        // line got no header of its own.
        assertEquals(2, printed.split("JKT/OUT/00011|\u001b@", -1).length - 1, "one reset, one header: " + printed);
        // The second item is numbered 2 and starts a new line after CR LF.
        assertTrue(printed.contains("\r\n 2. Face Wash"), printed);
    }
}
