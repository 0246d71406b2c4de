/*
 * Drives login, the picking list with its toggles and search, printing, validating, barcode scan
 * and refresh through a real start of the program. Each test runs against a new OdooStub set up by
 * DashboardRobot, so pickings 11, 12 and 13 start from the same data every time. Assertions cover
 * both what the screen shows and what the server then holds, read through OdooStub.field and
 * messages. The helpers find a row's button by its text and picking id, wait for a dialog and
 * close it, and edit the first detail row's quantity.
 */
package com.ixnenor.wh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The screens through the program's own start, FXML and controller, headless, against the Odoo
 * stand-in.
 */
class DashboardTest extends DashboardRobot {

    /**
     * The tests read the doNumber label as the row count of the filtered list and compare it as a
     * string, for example "2" for the two new pickings.
     */
    private String count() {
        return this.<Label>get("doNumber").getText();
    }

    /**
     * Rows appear only after the list has loaded in the background, so this waits up to 20 seconds
     * for a matching button before querying it.
     */
    private Button rowButton(String text, int pickingId) throws Exception {
        // Print and Validate carry the picking id as their id, Scan in its user data
        Predicate<Node> row = n -> n instanceof Button && text.equals(((Button) n).getText())
                && (String.valueOf(pickingId).equals(n.getId()) || n.getUserData() instanceof Map
                        && ((Map<?, ?>) n.getUserData()).get(WarehouseDashboardFX.PICKING_ID_PROP).equals(pickingId));
        waitUntil(() -> lookup(row).tryQuery().isPresent());
        return lookup(row).query();
    }

    /**
     * The lookup is limited to the given node, so a button with the same text somewhere else is
     * never picked.
     */
    private Button button(Node inside, String text) {
        return from(inside).lookup((Node n) -> n instanceof Button && text.equals(((Button) n).getText())).query();
    }

    /** Waits for the dialog, checks its header and closes it with OK. */
    private DialogPane closeDialog(String header) throws Exception {
        waitUntil(() -> lookup(".dialog-pane").tryQuery().isPresent());
        DialogPane dialog = lookup(".dialog-pane").query();
        assertEquals(header, dialog.getHeaderText());
        clickOn(button(dialog, "OK"));
        return dialog;
    }

    /**
     * Edits row 0 in column 3, which holds the done quantity. The edit starts inside interact so
     * it runs on the FX thread. eraseText(1) clears one character, which is enough for a one-digit
     * quantity such as 6.
     */
    private void editQuantity(String value) {
        TableView<PickingDetail> table = get("tabelDetail");
        interact(() -> {
            // a closed dialog leaves no window focused under Monocle
            table.getScene().getWindow().requestFocus();
            table.edit(0, table.getColumns().get(3));
        });
        // With an empty value only the erase happens, so ENTER commits an empty cell.
        eraseText(1).write(value).type(KeyCode.ENTER);
    }

    @Test
    void startShowsTheLoginFilledFromTheConfig() throws Exception {
        // launch appends the server's url to the copied config, so the url field must show that
        // server.
        launch();
        assertEquals("Odoo Warehouse Command Center", ((Stage) node("loginPane").getScene().getWindow()).getTitle());
        assertEquals(odoo.url, WarehouseDashboardFX.URL);
        assertEquals(WarehouseDashboardFX.URL, this.<TextField>get("serverUrlField").getText());
        assertEquals("clerk", this.<TextField>get("userNameField").getText());
        assertEquals("rahasia", this.<PasswordField>get("passwordField").getText());
        ComboBox<String> cabang = get("cabangCombo");
        assertEquals("JKT", cabang.getValue());
        assertTrue(cabang.getItems().containsAll(Arrays.asList("JKT", "SBY")));
        assertTrue(node("loginPane").isVisible());
        assertFalse(node("borderPane").isVisible());
    }

    @Test
    void loginShowsTheBranchAndItsNewPickings() throws Exception {
        login();
        assertEquals("JKT", from(node("boxCabang")).lookup(".label").<Label>query().getText());
        TableView<PickingList> table = get("tabelDaftarDO");
        // Right after login only the new pickings 11 and 12 are listed; 13 shows up under the
        // process toggle.
        assertEquals("[JKT/OUT/00011, PRM/OUT/00012]", table.getItems().toString());
    }

    @Test
    void aWrongPasswordShowsLoginFailed() throws Exception {
        launch();
        // eraseText(7) removes the seven characters of the configured password before a wrong one
        // is typed.
        clickOn(node("passwordField")).eraseText(7).write("salah");
        clickOn(node("loginButton"));
        waitUntil(() -> "Login Failed".equals(this.<Text>get("actiontarget").getText()));
        assertFalse(node("contentWrap").isVisible());
    }

    @Test
    void togglesAndSearchNarrowTheList() throws Exception {
        login();
        // Trace: process shows 1 row (13), and searching "13" keeps it. A second click leaves the
        // toggle selected. Done has no picking matching "13", so the count is 0. New brings the
        // count back to 2, so the search text must be cleared by the switch. "prm/" then matches
        // only PRM/OUT/00012, ignoring case.
        clickOn(node("processToggle"));
        assertEquals("1", count());
        clickOn(node("cariNomorDOField")).write("13");
        assertEquals("1", count());
        clickOn(node("processToggle"));
        assertTrue(this.<ToggleButton>get("processToggle").isSelected());
        assertEquals("1", count());
        clickOn(node("doneProcess"));
        assertEquals("0", count());
        clickOn(node("newToggle"));
        assertEquals("2", count());
        clickOn(node("cariNomorDOField")).write("prm/");
        assertEquals("1", count());
        assertEquals("[PRM/OUT/00012]", this.<TableView<PickingList>>get("tabelDaftarDO").getItems().toString());
    }

    @Test
    void printOnANewRowPrintsTheListOnTheDotMatrixAndTheRowBecomesPrinted() throws Exception {
        // The device file is deleted first so readAllBytes sees only what this test printed.
        File device = new File("dotmatrix.prn");
        device.delete();
        login("dotmatrix.active=yes", "dotmatrix.path=" + device.getAbsolutePath());

        clickOn(rowButton("Print", 12));

        // Once printed, picking 12 leaves the new list (count 1) and joins 13 under process (count
        // 2).
        waitUntil(() -> "1".equals(count()));
        String printed = new String(Files.readAllBytes(device.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(printed.contains("Hijab Pin Set Promo"), printed);
        assertTrue(odoo.messages("PRM/OUT/00012").contains("<P>Picking Printed</P>"));
        clickOn(node("processToggle"));
        assertEquals("2", count());
    }

    @Test
    void validateRefusesWrongQuantitiesThenSavesAndValidates() throws Exception {
        login();
        clickOn(node("processToggle"));
        clickOn(rowButton("Validate", 13));
        waitUntil(() -> node("detailPane").isVisible());
        TableView<PickingDetail> table = get("tabelDetail");
        assertEquals(6, table.getItems().get(0).getQtyOrder());

        // 9 is above the ordered 6 and the empty cell carries no number, so
        // PickingDetail.setQtyDone refuses both and the done quantity stays 6.
        editQuantity("9");
        closeDialog("Quantity Turun Tidak Bisa Diganti");
        editQuantity("");
        closeDialog("Quantity Turun Tidak Bisa Diganti");
        assertEquals(6, table.getItems().get(0).getQtyDone());
        // A done quantity of 0 ends in the "Batal Simpan" dialog and a return to the home pane,
        // with nothing validated.
        editQuantity("0");
        clickOn(node("tombolSelesaiTurun"));
        closeDialog("Batal Simpan");
        assertTrue(node("homePane").isVisible());

        clickOn(rowButton("Validate", 13));
        waitUntil(() -> node("detailPane").isVisible());
        // 5 differs from the first loaded 6, so the line is written and the picking is validated.
        // The server then records the change in a message.
        editQuantity("5");
        clickOn(node("tombolSelesaiTurun"));

        waitUntil(() -> "done".equals(odoo.field("stock.picking", 13, "state")));
        assertTrue(odoo.messages("JKT/OUT/00013").contains("<P>Change done quantity of Sunscreen SPF 50 30ml to 5</P>"));
        clickOn(node("doneProcess"));
        waitUntil(() -> "1".equals(count()));
    }

    @Test
    void printDoOnADoneRowAndAnUnknownPrinterShowsGagalPrint() throws Exception {
        // Calls made straight to the server, so picking 12 is already done when the program
        // starts.
        odoo.call("stock.picking", "action_finish_update", Arrays.asList(12));
        odoo.call("stock.picking", "do_new_transfer", Arrays.asList(12), new Object[0]);
        login();
        clickOn(node("doneProcess"));
        waitUntil(() -> "1".equals(count()));

        clickOn(rowButton("Print DO", 12));
        // messages must contain one body that equals both paragraphs together.
        waitUntil(() -> odoo.messages("PRM/OUT/00012").contains("<P>Picking Printed</P><P>Delivery Order Printed</P>"));

        // The static printer name is changed while the program runs, so the next Print DO finds no
        // printer and the dialog names it.
        WarehouseDashboardFX.PRINTER_PARAMA = "NO_SUCH_PRINTER";
        waitUntil(() -> !node("borderPane").isVisible());
        clickOn(rowButton("Print DO", 12));
        assertEquals("Printer NO_SUCH_PRINTER not found", closeDialog("Gagal Print").getContentText());
    }

    @Test
    void scanShowsTheBarcodeOfTheDoNumberAndGoesBack() throws Exception {
        login();
        clickOn(node("processToggle"));
        clickOn(rowButton("Scan", 13));

        assertTrue(node("barcodeView").isVisible());
        assertEquals("JKT/OUT/00013", this.<Text>get("textNomorDOPadaBarcode").getText());
        assertEquals(500, this.<ImageView>get("barcodeImage").getImage().getWidth());
        clickOn(button(node("barcodeView"), "Kembali"));
        assertFalse(node("barcodeView").isVisible());
        assertTrue(node("homePane").isVisible());
    }

    @Test
    void withoutTheAlertSoundScanAndValidateStillOpen() throws Exception {
        odoo.writeConfig();
        // Deleted after writeConfig has copied it, so the program starts without a sound file.
        Files.delete(Paths.get("alert.wav"));
        WarehouseDashboardFX.URL_ALERT = null; // set by an earlier start in this JVM
        // start rather than launch, because launch would write the config again and copy alert.wav
        // back.
        start();
        enter();
        clickOn(node("processToggle"));
        clickOn(rowButton("Scan", 13));
        assertTrue(node("barcodeView").isVisible());
        clickOn(button(node("barcodeView"), "Kembali"));
        clickOn(rowButton("Validate", 13));
        waitUntil(() -> node("detailPane").isVisible());
    }

    @Test
    void refreshLoadsTheListAgain() throws Exception {
        login();
        // Marks picking 11 printed from outside the program; the list changes only after Refresh,
        // leaving 12 as the one new row.
        odoo.call("stock.picking", "message_post", Arrays.asList(11), "<P>Picking Printed</P>");
        clickOn(button(node("contentWrap"), "Refresh"));
        waitUntil(() -> "1".equals(count()));
    }
}
