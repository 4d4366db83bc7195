package com.company.AJAQUA;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Start command: runs MainActivity under Robolectric with steps from a file (or standard input). */
public class Start {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("ajaqua.steps", args.length > 0 ? args[0] : "");
        Result r = new JUnitCore().run(StartRun.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
