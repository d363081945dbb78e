package com.rennedex.updater;

import com.rennedex.updater.ui.UpdaterFrame;

import javax.swing.SwingUtilities;

/**
 * Starts the application: the main window is built and shown on the Swing event thread.
 */
public final class CrunchyUpdater {

    private CrunchyUpdater() {
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new UpdaterFrame().setVisible(true);
            }
        });
    }
}
