package com.ixnenor.wh;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends ESC/P codes and text to a dot-matrix printer device, or to a file standing for one.
 */
public class ESCPrinter {

    private static final Logger LOGGER = Logger.getLogger(ESCPrinter.class.getName());
    private static final int ESC = 27;

    private final String printerPath;
    private final boolean escp24pin;
    private OutputStream stream;

    public ESCPrinter(String printerPath, boolean escp24pin) {
        this.printerPath = printerPath;
        this.escp24pin = escp24pin;
    }

    /**
     * Opens the path on the first call; every call resets the printer with ESC @. False when the
     * path cannot be opened.
     */
    public boolean initialize() {
        try {
            if (stream == null) {
                stream = new FileOutputStream(printerPath, true);
            }
            send(ESC, '@');
            return true;
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Cannot open printer " + printerPath, ex);
            return false;
        }
    }

    public void setCharacterSet(char charset) {
        send(ESC, 't', charset);
    }

    public void select15CPI() {
        if (escp24pin) {
            send(ESC, 'g');
        } else {
            // 9-pin printers have no 15 cpi: condensed 10 cpi (17 cpi) is the nearest
            send(ESC, 'P', 15);
        }
    }

    public void superBold(boolean bold) {
        send(ESC, bold ? 'E' : 'F', ESC, bold ? 'G' : 'H');
    }

    public void print(String text) {
        write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    public void lineFeed() {
        send('\r', '\n');
    }

    public void formFeed() {
        send('\r', '\f');
    }

    public void close() {
        try {
            stream.close();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        stream = null;
    }

    private void send(int... codes) {
        byte[] bytes = new byte[codes.length];
        for (int i = 0; i < codes.length; i++) {
            bytes[i] = (byte) codes[i];
        }
        write(bytes);
    }

    private void write(byte[] bytes) {
        try {
            stream.write(bytes);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }
}
