/*
 * Filters a directory listing to names ending in .stacktrace, matching case-sensitively and
 * ignoring the directory.
 */
package app.core;

import java.io.File;
import java.io.FilenameFilter;

class StacktraceFileFilter implements FilenameFilter {
    final CrashReporter owner;

    StacktraceFileFilter(CrashReporter crashReporter) {
        this.owner = crashReporter;
    }

    @Override
    public boolean accept(File dir, String filename) {
        return filename.endsWith(".stacktrace");
    }
}
