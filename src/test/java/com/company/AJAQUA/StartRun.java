/*
 * Reads the step script named by the ajaqua.steps property, or standard input when that property
 * is empty or a dash. Each JSON line goes to one AppRunner that prints to standard output. Blank
 * lines and lines starting with # are skipped, and each step is echoed before it runs, so the
 * output follows the script. The run ends with finish, using ajaqua.finishMs or 60000 when that is
 * unset.
 */
package com.company.AJAQUA;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start command's run: the app under Robolectric, driven by steps (one JSON line each). */
@RunWith(RobolectricTestRunner.class)
public class StartRun {

    @Test
    public void run() throws Exception {
        String path = System.getProperty("ajaqua.steps", "");
        BufferedReader in = path.isEmpty() || "-".equals(path)
            ? new BufferedReader(new InputStreamReader(System.in))
            : Files.newBufferedReader(Paths.get(path));
        AppRunner runner = new AppRunner(System.out);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // A malformed line throws from the JSONObject constructor and fails the run before
            // finish is reached.
            runner.step(new JSONObject(line));
        }
        runner.finish(Long.getLong("ajaqua.finishMs", 60000L));
    }
}
