/*
 * Reads the whole standard output of a git command that prints one path and exposes it as an
 * absolute File.
 */
package org.tmatesoft.framework.bitbucket.util;

import com.atlassian.bitbucket.scm.CommandOutputHandler;
import com.atlassian.utils.process.BaseOutputHandler;
import com.atlassian.utils.process.ProcessException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.gitx.error.GxException;

public class GxPathOutputHandler extends BaseOutputHandler implements CommandOutputHandler<File> {
    @Nullable
    private File path;
    
    @Nullable
    @Override
    public File getOutput() {
        return path;
    }

    @Override
    public void process(InputStream inputStream) throws ProcessException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        try {
            GxUtil.copy(inputStream, buffer);
            // Surrounding whitespace, including the trailing newline, is trimmed, and bytes are
            // decoded with the platform default charset. A relative path is made absolute against
            // the JVM working directory, and empty output becomes that directory rather than null.
            path = new File(buffer.toString().trim()).getAbsoluteFile();
        } catch (GxException e) {
            throw new ProcessException(e);
        } finally {
            // Both streams are closed whether or not the copy succeeded; a GxException from the
            // copy is rethrown as ProcessException.
            GxUtil.close(inputStream);
            GxUtil.close(buffer);
        }
    }

    @Override
    public void complete() { }
}
