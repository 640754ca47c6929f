/*
 * Turns the output of an env-style command, decoded with the platform default charset, into a map
 * of variable names to values, one KEY=VALUE line at a time.
 */
package org.tmatesoft.framework.bitbucket.util;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class GxEnvironmentCommandOutputHandler extends GxMultiLineCommandOutputHandler<Map<String, String>> {
    /**
     * Filled while output is read and returned as is by getOutput, so one instance serves one
     * command run. A repeated key keeps its first position but takes the later value.
     */
    private final Map<String, String> environment = new LinkedHashMap<>();
    
    public GxEnvironmentCommandOutputHandler() {
        super(Charset.defaultCharset());
    }

    @Override
    protected void processLine(String line) {
        parseLine(line, environment);
    }

    @Nullable
    @Override
    public Map<String, String> getOutput() {
        return environment;
    }

    /**
     * Splits at the first '=' after trimming, so ' A = b=c ' gives key 'A' and value 'b=c', and
     * 'X=' gives an empty value. Lines with no '=' or with a leading '=' are skipped.
     */
    private static void parseLine(String line, Map<String, String> environment) {
        if (line == null) {
            return;
        }
        
        line = line.trim();
        
        int idx = line.indexOf('=');
        if (idx <= 0) {
            return;
        }
        
        String key = line.substring(0, idx).trim();
        
        String value;
        if (idx + 1 < line.length()) {
            value = line.substring(idx + 1).trim();
        } else {
            value = "";
        }
        
        if (!key.isEmpty()) {
            environment.put(key, value);
        }
    }
}
