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
        // Only the suffix is checked, so the directory and the owner play no part in the choice.
        return filename.endsWith(".stacktrace");
    }
}
