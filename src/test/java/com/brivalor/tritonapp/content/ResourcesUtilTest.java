/*
 * Checks that ResourcesUtil.readFileContent returns a file's whole content, first for an empty
 * temporary file and then after writing a short JSON string into it.
 */
package com.brivalor.tritonapp.content;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ResourcesUtilTest {

    @Test
    public void fileContentIsReadWholeAndAnEmptyFileAsEmpty() throws Exception {
        final File file = File.createTempFile("content", ".json");
        file.deleteOnExit();
        // An empty file must give the empty string, not null.
        assertEquals("", read(file));

        Files.write(file.toPath(), "{\"Id\":\"WSTD\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals("{\"Id\":\"WSTD\"}", read(file));
    }


    /** Reads on a daemon thread: a read that never ends fails the test instead of hanging the run. */
    private static String read(File file) throws Exception {
        final FutureTask<String> task = new FutureTask<>(() -> ResourcesUtil.readFileContent(file));
        final Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        // FutureTask.get throws TimeoutException after 10 s, and any exception from
        // readFileContent comes back wrapped in ExecutionException.
        return task.get(10, TimeUnit.SECONDS);
    }
}
