/*
 * Tests the warehouse services built by ServiceFactory against an OdooStub server started fresh
 * for each test. Each test asks the factory for a variant by name, reads pickings back through the
 * same service, and checks both return values and server records through the stub's field, call
 * and messages lookups. Printing tests also go through a dot-matrix device file, the print dialog
 * answered from a background thread, and the per-company printer output files under WH_PRINT_DIR.
 * Static dashboard printer settings and the JVM default time zone are shared state that some tests
 * set.
 */
package com.ixnenor.wh.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.print.PrintException;
import javax.swing.AbstractButton;

import org.apache.xmlrpc.XmlRpcException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ixnenor.wh.OdooStub;
import com.ixnenor.wh.PickingList;
import com.ixnenor.wh.WarehouseDashboardFX;

/**
 * The services as the dashboard gets them (ServiceFactory with service.Authentication), against the
 * Odoo stand-in.
 */
class WarehouseServicesTest {

    static {
        // the laser print dialog needs the display that xvfb-run gives the tests
        System.setProperty("java.awt.headless", "false");
    }

    /**
     * Replaced for each test by start(); the printDO test swaps in a new instance, so stop()
     * closes whichever server is current.
     */
    private OdooStub odoo;
    private Authentication auth;

    @BeforeEach
    void start() throws Exception {
        // configure() is called on this instance, while the replacement in the printDO test only
        // gets a port.
        odoo = new OdooStub().configure();
        // Logs in once; every service built by services() shares this session.
        auth = odoo.login();
    }

    @AfterEach
    void stop() throws Exception {
        odoo.close();
    }

    /**
     * Builds the variant named by name ("live", "spinoff", "spinoff2") with the test's shared
     * login.
     */
    private IWarehouseServices services(String name) throws Exception {
        return ServiceFactory.createWarehouseServicesImplementation(name, auth);
    }

    /**
     * Reads the list again on each call, so a status read here reflects the server after the last
     * write; get() throws if no picking has that number.
     */
    private static PickingList picking(IWarehouseServices services, String name) {
        return services.getAllPickings().stream().filter(p -> p.getNomorPicking().equals(name)).findFirst().get();
    }

    /** Waits for the printer stand-in to append a job to paper. */
    private static void assertGrows(File paper, long before) throws InterruptedException {
        // At most 100 waits of 100 ms, so about ten seconds, stopping as soon as the file length
        // changes.
        for (int i = 0; i < 100 && paper.length() == before; i++) {
            Thread.sleep(100);
        }
        assertTrue(paper.length() > before, "nothing reached " + paper);
    }

    private static String describe(List<PickingList> pickings) {
        // Joins number, status and company per picking with ", ", in the order the service returns
        // them, so a single string check covers order and content.
        return pickings.stream().map(p -> p.getNomorPicking() + " " + p.getStatus() + " " + p.getCompanyName())
                .collect(Collectors.joining(", "));
    }

    @Test
    void loginGivesTheUsersUidAndAWrongPasswordFails() throws Exception {
        // The stub hands out uid 2 for its user.
        assertEquals(2, auth.getUid());
        // Only the password changes; the next login on this session must then be refused.
        auth.setPassword("salah");
        assertThrows(XmlRpcException.class, auth::login);
        // The parent package's Authentication is built the same way with the wrong password to
        // show it is refused too.
        com.ixnenor.wh.Authentication other = com.ixnenor.wh.Authentication.getInstance()
                .setUserName(OdooStub.USER).setPassword("salah").setUrl(new URL(odoo.url));
        assertThrows(XmlRpcException.class, other::login);
    }

    @Test
    void listsTheBranchPickingsWithStatusFromStateAndMessages() throws Exception {
        // The statuses New and Printed show that the status comes from each picking's state and
        // its chatter messages, not from the state alone.
        assertEquals("JKT/OUT/00011 New PARAGON, JKT/OUT/00013 Printed PARAGON, PRM/OUT/00012 New PARAMA",
                describe(services("live").getAllPickings()));
    }

    @Test
    void donePickingsAreThoseOfTheUtcDayWhateverTheZone() throws Exception {
        // A one-element array, so the anonymous subclass can count calls from a variable that
        // stays effectively final.
        int[] checked = {0};
        IWarehouseServices services = new WarehouseServicesLive(auth) {
            @Override
            protected List<Object> getAllPickingsDomain(List<Object> ids, String schedule, String limit) {
                // The schedule's first ten characters are its date; the limit must be 23:59:59 on
                // the day before that date.
                assertEquals(LocalDate.parse(schedule.substring(0, 10)).minusDays(1) + " 23:59:59", limit);
                // Counted so the final check proves the domain was built for both zones and the
                // assertion inside actually ran.
                checked[0]++;
                return super.getAllPickingsDomain(ids, schedule, limit);
            }
        };
        TimeZone zone = TimeZone.getDefault();
        // UTC+14 is ahead of UTC and UTC-12 behind it, so at every instant at least one of the two
        // has a different local date than UTC.
        try {
            // one of the two has another date than UTC at any hour
            for (String ahead : new String[] {"GMT+14:00", "GMT-12:00"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(ahead));
                services.getAllPickings();
            }
        } finally {
            // Restored in finally, because the default zone is shared by the whole JVM and the
            // other tests.
            TimeZone.setDefault(zone);
        }
        assertEquals(2, checked[0]);
    }

    @Test
    void printPickingOnTheDotMatrixWritesTheLinesAndMarksItPrinted() throws Exception {
        File device = File.createTempFile("dotmatrix", ".prn");
        // Static dashboard switches: the picking is written as text to this temporary file instead
        // of going to a printer queue.
        WarehouseDashboardFX.USING_DOTMATRIX = true;
        WarehouseDashboardFX.DOTMATRIX_PATH = device.getPath();
        IWarehouseServices services = services("live");
        PickingList picking = picking(services, "JKT/OUT/00011");
        services.setAllDone(11);

        assertTrue(services.printPicking(picking));

        // ISO-8859-1 maps each byte to one character, so the text can be searched whatever bytes
        // the printer format holds.
        String printed = new String(Files.readAllBytes(device.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(printed.contains("JKT/OUT/00011"), printed);
        // (?s) lets .* cross line breaks; the lines must be numbered 1 and 2 in this order, each
        // followed by spaces and a quantity.
        assertTrue(printed.matches("(?s).*1\\. Lip Cream Rose 5ml +5.*2\\. Face Wash Gentle 100ml +3.*"), printed);
        assertTrue(odoo.messages("JKT/OUT/00011").contains("<P>Picking Printed</P>"));
        assertEquals("Printed", picking(services, "JKT/OUT/00011").getStatus());

        // A path under a directory that does not exist, so writing fails; printPicking must then
        // return false and post no message.
        WarehouseDashboardFX.DOTMATRIX_PATH = new File(device.getParent(), "no-such-dir/lp0").getPath();
        assertFalse(services.printPicking(picking(services, "PRM/OUT/00012")));
        assertTrue(odoo.messages("PRM/OUT/00012").isEmpty());
        assertEquals("New", picking(services, "PRM/OUT/00012").getStatus());
    }

    /** Waits for the print dialog and presses its Print button, or closes it. */
    private static void answerPrintDialog(boolean print) {
        // Runs on its own thread because printPicking blocks until the modal dialog is answered,
        // so this must start before the print call.
        new Thread(() -> {
            // Polls up to 300 times at 100 ms, about thirty seconds, and gives up quietly after
            // that or when interrupted.
            for (int i = 0; i < 300; i++) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof Dialog && window.isShowing()) {
                        // Swing components are pressed or closed on the event dispatch thread;
                        // only the first showing dialog is answered.
                        EventQueue.invokeLater(() -> {
                            if (print) {
                                button(window, "Print").doClick();
                            } else {
                                // A closing event acts as cancel, so the service sees no print
                                // request.
                                window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
                            }
                        });
                        return;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }).start();
    }

    /**
     * Depth-first search through nested containers for a button with exactly this text, returning
     * null when none matches.
     */
    private static AbstractButton button(Container container, String text) {
        for (Component child : container.getComponents()) {
            AbstractButton found = child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())
                    ? (AbstractButton) child : child instanceof Container ? button((Container) child, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void printPickingOnTheLaserGoesThroughThePrintDialogAndACancelMarksNothing() throws Exception {
        IWarehouseServices services = services("live");
        // The picking's company chooses the printer, and the printer's output lands in a file
        // named after it.
        File paper = new File(System.getenv().getOrDefault("WH_PRINT_DIR", "/tmp/wh-printers"), "PARAGON.prn");
        PickingList picking = picking(services, "JKT/OUT/00011");

        // Cancelled first: false, with no message and no status change.
        answerPrintDialog(false);
        assertFalse(services.printPicking(picking));
        assertTrue(odoo.messages("JKT/OUT/00011").isEmpty());
        assertEquals("New", picking(services, "JKT/OUT/00011").getStatus());

        long before = paper.length();
        answerPrintDialog(true);
        assertTrue(services.printPicking(picking));
        assertGrows(paper, before);
        assertEquals("Printed", picking(services, "JKT/OUT/00011").getStatus());
    }

    @Test
    void saveWritesOnlyChangedLinesAndValidateGoesThroughTheBackorderWizard() throws Exception {
        IWarehouseServices services = services("live");
        services.setAllDone(11);
        PickingList picking = picking(services, "JKT/OUT/00011");
        services.getAllPickingDetail(picking.getItemPickingId());
        // The detail call loads the item lines into the picking before the first line's done
        // quantity is lowered to 4.
        picking.getItemPickingId().get(0).setQtyDone(4);

        assertTrue(services.save(picking));
        // With 4 done where 5 were set, the picking is short, so validation must pass through the
        // backorder confirmation wizard for picking 11.
        assertTrue(services.validate(11));

        assertEquals(4.0, odoo.field("stock.pack.operation", 101, "qty_done"));
        List<Object> messages = odoo.messages("JKT/OUT/00011");
        assertTrue(messages.contains("<P>Change done quantity of Lip Cream Rose 5ml to 4</P>"), messages.toString());
        assertEquals(1, ((Object[]) odoo.call("stock.backorder.confirmation", "search",
                Arrays.asList(Arrays.asList("pick_id", "=", 11)))).length);
        assertEquals("done", odoo.field("stock.picking", 11, "state"));
        assertEquals("Done", picking(services, "JKT/OUT/00011").getStatus());
    }

    @Test
    void validateGoesDirectWhenAllIsDoneAndOnlyOnce() throws Exception {
        IWarehouseServices services = services("live");
        services.setAllDone(12);

        // Both calls report true, yet the checks below require one Picking Done message and no
        // backorder confirmation, so the second call posts nothing more.
        assertTrue(services.validate(12));
        assertTrue(services.validate(12));

        assertEquals("done", odoo.field("stock.picking", 12, "state"));
        assertEquals(0, ((Object[]) odoo.call("stock.backorder.confirmation", "search", Arrays.asList())).length);
        assertEquals(1, odoo.messages("PRM/OUT/00012").stream().filter(b -> b.toString().contains("Picking Done")).count());
    }

    @Test
    void validateFailsWhenTheServerRefusesOrAnswersFalse() throws Exception {
        // Without setAllDone the server refuses to validate picking 11.
        assertFalse(services("live").validate(11), "nothing done: the server refuses");
        IWarehouseServices answersFalse = new WarehouseServicesLive(auth) {
            @Override
            protected Object validatePickingId(Integer id) {
                return Boolean.FALSE;
            }
        };
        assertFalse(answersFalse.validate(11));
        IWarehouseServices answersAnotherAction = new WarehouseServicesLive(auth) {
            @Override
            protected Object validatePickingId(Integer id) {
                // An action of another type is treated as failure, just like a false answer.
                return Map.of("type", "ir.actions.act_window_close");
            }
        };
        assertFalse(answersAnotherAction.validate(11));
        // None of the three attempts changed the picking's state.
        assertEquals("assigned", odoo.field("stock.picking", 11, "state"));
    }

    @Test
    void printDoGoesToTheCompanysPrinterAndOnlyAPrintedOneIsMarked() throws Exception {
        IWarehouseServices services = services("live");
        File paper = new File(System.getenv().getOrDefault("WH_PRINT_DIR", "/tmp/wh-printers"), "PARAMA.prn");
        long before = paper.length();
        PickingList parama = picking(services, "PRM/OUT/00012");

        assertTrue(services.printDO(12, parama));
        assertGrows(paper, before);
        // Both notes land in one message body, in this order.
        assertTrue(odoo.messages("PRM/OUT/00012").contains("<P>Picking Printed</P><P>Delivery Order Printed</P>"));

        // a server that lost the session: that print fails and the next logs in again
        odoo.close();
        // A new server on the same port without the old session: the first print fails and the
        // service logs in again for the next one.
        odoo = new OdooStub(new URL(odoo.url).getPort());
        assertFalse(services.printDO(12, parama));
        assertTrue(services.printDO(12, parama));
        // lpr refusing the job, or no picking to choose the printer by: nothing more is marked
        assertEquals(0, new ProcessBuilder("cupsreject", "PARAMA").inheritIO().start().waitFor());
        try {
            assertFalse(services.printDO(12, parama));
        } finally {
            new ProcessBuilder("cupsaccept", "PARAMA").inheritIO().start().waitFor();
        }
        // Without a picking no printer can be chosen, so this returns false.
        assertFalse(services.printDO(12));
        // Neither failed print added a message.
        assertEquals(1, odoo.messages("PRM/OUT/00012").size());

        WarehouseDashboardFX.PRINTER_PARAGON = "NO_SUCH_PRINTER";
        PickingList paragon = picking(services, "JKT/OUT/00011");
        // An unknown printer name raises PrintException instead of returning false.
        assertThrows(PrintException.class, () -> services.printDO(11, paragon));
    }

    @Test
    void spinoff2ValidatesWithValidatePickingAndListsByStateMerge() throws Exception {
        IWarehouseServices services = services("spinoff2");
        services.setAllDone(11);

        assertTrue(services.validate(11));

        // This variant records completion in state_merge, and the listing below reads its status
        // from that field.
        assertEquals("picking_done", odoo.field("stock.picking", 11, "state_merge"));
        assertEquals("JKT/OUT/00011 Done PARAGON, JKT/OUT/00013 Printed PARAGON, PRM/OUT/00012 New PARAMA",
                describe(services.getAllPickings()));
    }

    @Test
    void eachVariantHasItsCompanyRuleAndTheFactoryRefusesUnknownNames() throws Exception {
        AbstractWarehouseServices live = (AbstractWarehouseServices) services("live");
        AbstractWarehouseServices spinoff = (AbstractWarehouseServices) services("spinoff");
        // In these live cases the name prefix picks the company whatever the origin, and a false
        // name gives N/A.
        assertEquals("PARAMA", live.determineCompany(Map.of("name", "PRM/OUT/1", "origin", "SO")));
        assertEquals("PARAGON", live.determineCompany(Map.of("name", "JKT/OUT/1", "origin", "SO GIT Parama")));
        assertEquals("N/A", live.determineCompany(Map.of("name", false)));
        // In these spinoff cases the origin decides: a JKT name can get the company that live
        // gives PRM names, and the reverse.
        assertEquals("PARAMA", spinoff.determineCompany(Map.of("name", "JKT/OUT/1", "origin", "SO GIT Parama")));
        assertEquals("PARAMA", spinoff.determineCompany(Map.of("origin", "SO Consignment GIT")));
        assertEquals("PARAGON", spinoff.determineCompany(Map.of("name", "PRM/OUT/1", "origin", "GIT Parama SO")));
        assertEquals("PARAGON", spinoff.determineCompany(Map.of("origin", false)));
        // A name the factory does not know makes it throw.
        assertThrows(Exception.class, () -> services("nightly"));
    }
}
