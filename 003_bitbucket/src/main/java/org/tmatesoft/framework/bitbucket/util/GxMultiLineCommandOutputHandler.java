/*
 * Base for output handlers that decode a process's standard output with a fixed charset and pass
 * each line to the subclass's processLine, in order and without its line terminator.
 */
package org.tmatesoft.framework.bitbucket.util;

import com.atlassian.bitbucket.scm.CommandOutputHandler;
import com.atlassian.utils.process.BaseOutputHandler;
import com.atlassian.utils.process.ProcessException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public abstract class GxMultiLineCommandOutputHandler<T> extends BaseOutputHandler implements CommandOutputHandler<T> {
    private final Charset charset;

    protected GxMultiLineCommandOutputHandler(Charset charset) {
        this.charset = charset;
    }
    
    protected abstract void processLine(String line);

    @Override
    public void process(InputStream output) throws ProcessException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(output, charset));

        // A failure while reading, or inside processLine, is wrapped in ProcessException and stops
        // at that line; lines already processed stay applied.
        try {
            reader.lines().forEach(this::processLine);
        } catch (Throwable th) {
            throw new ProcessException(th);
        }
    }

    @Override
    public void complete() { }
}
