/*
 * Reads config.properties into public static fields that the rest of the program reads, then
 * checks the required settings and applies the configured logging level. After that it loads the
 * login scene from FXML and shows it maximized. If the database, branch, branch list or printer
 * settings are missing, or the current branch is not in the list, the process exits before any
 * window is shown. storeProperties writes a changed key back to the same file, using the PROP
 * loaded here.
 */
package com.ixnenor.wh;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class WarehouseDashboardFX extends Application {

    /**
     * Scenes keyed by name; start stores the login scene under "login".
     */
    public static HashMap<String, Scene> SCENE_AVAILABLE;
    public static String URL;
    public static String CABANG;
    public static Properties PROP;
    public static String URL_ALERT;
    public static String DO_PRINTER;
    /**
     * Stays false when the config cannot be read.
     */
    public static Boolean USING_DOTMATRIX = false;
    public static String DOTMATRIX_PATH;
    /**
     * Stays empty when loading stops before the db key, so the check after loading exits.
     */
    public static String DB = "";
    public static List<String> DAFTAR_CABANG = new ArrayList<>();
    public static String PRINTER_PARAGON = null;
    public static String PRINTER_PARAMA = null;
    public static String USERNAME, PASSWORD;
    public static String LOGGING;
    public static WarehouseType WAREHOUSE_TYPE;
    public static Integer BACKGROUND_JOB_POOL_SIZE;
    public static Boolean SPINOFF;
    public static String SERVICES_IMPLEMENTATION = "live";

    public enum WarehouseType {
        BOTH,
        PROMOTION,
        STOCK
    }
    public static String PICKING_ID_PROP = "pickingId";
    public static String NOMOR_DO_PROP = "nomorDO";

    @Override
    public void start(Stage stage) throws Exception {
        // PROP is created only here, so storeProperties needs start to have run first.
        PROP = new Properties();
        File soundAlert = new File("alert.wav");
        if (soundAlert.exists()) {
            URL_ALERT = soundAlert.toURI().toURL().toString();
        } else {
            Logger.getLogger(WarehouseDashboardFX.class.getName()).log(Level.WARNING, "File alert not found, not using alert");
        }

        try {
            try (FileInputStream in = new FileInputStream("config.properties")) {
                PROP.load(in);
            }
            URL = (String) PROP.get("url");
            CABANG = (String) PROP.get("cabang");
            DO_PRINTER = (String) PROP.get("printer.do");
            // A missing dotmatrix.active key throws NullPointerException here; the catch below
            // then leaves every field after this one unset.
            USING_DOTMATRIX = ((String) PROP.get("dotmatrix.active")).equalsIgnoreCase("yes");
            DOTMATRIX_PATH = (String) PROP.get("dotmatrix.path");
            DB = (String) PROP.get("db");
            // Spaces around the commas are dropped, so "a, b" yields "a" and "b".
            DAFTAR_CABANG.addAll(Arrays.asList(((String) PROP.get("daftar.cabang")).trim().split("\\s*,\\s*")));
            PRINTER_PARAGON = (String) PROP.get("printer.paragon");
            PRINTER_PARAMA = (String) PROP.get("printer.parama");
            USERNAME = (String) PROP.get("username");
            PASSWORD = (String) PROP.get("password");
            LOGGING = (String) PROP.get("logging");
            // Matching is case-sensitive, so "Stock" or any unknown value falls through to BOTH,
            // as an absent key does.
            String warehouse = PROP.getProperty("warehouse.type");
            if (warehouse == null) {
                WAREHOUSE_TYPE = WarehouseType.BOTH;
            } else if ("promotion".equals(warehouse)) {
                WAREHOUSE_TYPE = WarehouseType.PROMOTION;
            } else if ("stock".equals(warehouse)) {
                WAREHOUSE_TYPE = WarehouseType.STOCK;
            } else {
                WAREHOUSE_TYPE = WarehouseType.BOTH;
            }
            // Defaults to a pool of 1 when the key is absent.
            BACKGROUND_JOB_POOL_SIZE = Integer.parseInt(PROP.getProperty("backgroundJob.poolSize", "1"));
            String spinoff = PROP.getProperty("spinoff", "yes");
            // The default "yes" makes SPINOFF true unless the key holds something else; "YES" and
            // "True" also count as true.
            SPINOFF = spinoff.equalsIgnoreCase("yes") || spinoff.equalsIgnoreCase("true");
            SERVICES_IMPLEMENTATION = PROP.getProperty("services.implementation", "live");

        } catch (IOException ex) {
            Logger.getLogger(WarehouseDashboardFX.class.getName()).log(Level.WARNING, "Properties file not found, using default");
        } catch (NullPointerException ex) {
            Logger.getLogger(WarehouseDashboardFX.class.getName()).log(Level.WARNING, "Somefield is empty");
        }
        // Each failed check exits with status 0 before the UI loads.
        if (DB == null || DB.isEmpty() || CABANG == null || CABANG.isEmpty() || DAFTAR_CABANG.isEmpty()) {
            Logger.getLogger(WarehouseDashboardFX.class.getName()).log(Level.WARNING, "No DB or Cabang properties supplied");
            System.exit(0);
        }
        if (PRINTER_PARAGON == null || PRINTER_PARAGON.isEmpty() || PRINTER_PARAMA == null || PRINTER_PARAMA.isEmpty()) {
            Logger.getLogger(WarehouseDashboardFX.class.getName()).log(Level.WARNING, "No Printer Defined");
            System.exit(0);
        }
        // Exact, case-sensitive match against the trimmed, comma-split entries.
        if (!DAFTAR_CABANG.contains(CABANG)) {
            Logger.getLogger(WarehouseDashboardFX.class.getName()).log(Level.WARNING, "Daftar cabang does not contain " + CABANG);
            System.exit(0);
        }
        //LOGGING
        String pkgName = "warehouse";
        Logger pkgLogger = Logger.getLogger(pkgName);
        if (LOGGING != null && !LOGGING.isEmpty()) {
            // Keys are lower case and LOGGING is lower-cased before lookup, so "FINE" works; an
            // unknown name leaves all levels unchanged.
            Map<String, Level> levels = new HashMap<String, Level>() {
                {
                    put("all", Level.ALL);
                    put("config", Level.CONFIG);
                    put("fine", Level.FINE);
                    put("finer", Level.FINER);
                    put("finest", Level.FINEST);
                    put("info", Level.INFO);
                    put("off", Level.OFF);
                    put("severe", Level.SEVERE);
                    put("warning", Level.WARNING);
                }
            };
            if (levels.containsKey(LOGGING.toLowerCase())) {
                Level level = levels.get(LOGGING.toLowerCase());
                pkgLogger.setLevel(level);
                // The global logger's parent is the root logger; lowering only pkgLogger would
                // still let the root's first handler drop records below its own level, so that
                // handler gets the same level.
                Logger.getGlobal().getParent().getHandlers()[0].setLevel(level);
                pkgLogger.info(String.format("Logging on %s set to %s", pkgName, level.getName()));
            }
        }
        SCENE_AVAILABLE = new HashMap<>();
        Parent loginPane = FXMLLoader.load(getClass().getResource("FXMLDocument.fxml"));
        // The 800x600 size applies only until setMaximized takes effect.
        Scene login = new Scene(loginPane, 800, 600);
        SCENE_AVAILABLE.put("login", login);
        stage.setTitle("Odoo Warehouse Command Center");
        stage.setScene(login);
        stage.setMaximized(true);
        // Closing the main window ends the JVM, not just the JavaFX runtime.
        stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                Platform.exit();
                System.exit(0);
            }
        });
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }

    /**
     * Updates the shared PROP and then rewrites the whole config.properties with a dated header;
     * if writing fails, the error is logged and the in-memory value stays changed.
     */
    public static void storeProperties(String key, String value) {
        WarehouseDashboardFX.PROP.put(key, value);
        try {
            String date = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
            try (FileOutputStream out = new FileOutputStream("config.properties")) {
                WarehouseDashboardFX.PROP.store(out, "Update on " + date);
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(WarehouseDashboardFX.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(WarehouseDashboardFX.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
