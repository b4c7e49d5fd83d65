/*
 * Stand-in for the starter class that a demo package's "dapk" asset carries; Application loads it
 * by name and sends it its commands through equals(). It lets the game begin at once and, like
 * the demo it replaces, never confirms the full version.
 */
package com.jalrorel.demo;

import com.jalrorel.game.Application;

public class AndroidDemoStarter {

    private Application activity;

    @Override
    public boolean equals(Object command) {
        if (command instanceof Application) {
            activity = (Application) command;
            activity.start();
        } else if ("is_demo".equals(command)) {
            throw new SecurityException("this is a demo build");
        }
        return false;
    }
}
