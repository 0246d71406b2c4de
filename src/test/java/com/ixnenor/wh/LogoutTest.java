package com.ixnenor.wh;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.Permission;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.scene.control.Button;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Logout ends the JavaFX toolkit and the JVM, so it runs in a class (and a JVM) of its own; the
 * exit is caught once and its status kept.
 */
class LogoutTest extends DashboardRobot {

    @AfterEach
    @Override
    void stop() throws Exception {
        odoo.close();
    }

    @Test
    void logoutExits() throws Exception {
        AtomicInteger status = new AtomicInteger(-1);
        login();
        Button logout = lookup((Button b) -> "Logout".equals(b.getText())).query();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                if (status.compareAndSet(-1, code)) {
                    throw new SecurityException("exit " + code);
                }
            }
        });
        // not through the robot: it would wait for a toolkit that logout has ended
        Platform.runLater(logout::fire);
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> status.get() != -1);
        assertEquals(0, status.get());
    }
}
