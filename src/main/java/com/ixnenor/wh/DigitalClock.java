/*
 * Shows the time formatted as dd/MM/yyyy HH:mm:ss and rewrites it on each tick of a one-second
 * Timeline that repeats for as long as it plays.
 */
package com.ixnenor.wh;

import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.control.Label;
import javafx.util.Duration;

/**
 * A label showing the current date and time, updated every second.
 */
public class DigitalClock extends Label {

    public DigitalClock() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        // Set once before the timeline starts, so the label is not blank during the first second.
        setText(sdf.format(new Date()));
        Timeline timeline = new Timeline(new KeyFrame(Duration.seconds(1), event -> setText(sdf.format(new Date()))));
        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();
    }
}
