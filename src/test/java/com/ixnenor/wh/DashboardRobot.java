package com.ixnenor.wh;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Application;
import javafx.scene.Node;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Starts the program headless as a user does, against a fresh Odoo stand-in for each test.
 */
abstract class DashboardRobot extends FxRobot {

    protected OdooStub odoo;
    private Application app;

    @BeforeEach
    void startOdoo() throws Exception {
        odoo = new OdooStub();
    }

    @AfterEach
    void stop() throws Exception {
        if (app != null) {
            FxToolkit.cleanupStages();
            FxToolkit.cleanupApplication(app);
        }
        odoo.close();
    }

    /** Starts the program as a user does, with config.properties pointed at the stand-in. */
    protected void launch(String... settings) throws Exception {
        odoo.writeConfig(settings);
        start();
    }

    /** Starts the program on the config.properties and alert.wav in the working directory. */
    protected void start() throws Exception {
        FxToolkit.registerPrimaryStage();
        app = FxToolkit.setupApplication(WarehouseDashboardFX.class);
    }

    protected void login(String... settings) throws Exception {
        launch(settings);
        enter();
    }

    protected void enter() throws Exception {
        clickOn(node("loginButton"));
        waitUntil(() -> node("contentWrap").isVisible() && !node("borderPane").isVisible());
        // a few pulses, so the robot clicks the main screen where it is laid out
        sleep(300);
    }

    protected Node node(String id) {
        return lookup("#" + id).query();
    }

    @SuppressWarnings("unchecked")
    protected <T extends Node> T get(String id) {
        return (T) node(id);
    }

    protected static void waitUntil(BooleanSupplier condition) throws Exception {
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, condition::getAsBoolean);
        WaitForAsyncUtils.waitForFxEvents();
    }

}
