package org.tmatesoft.git.cmdline;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.error.GxException;

/**
 * The set-up and results of a git command. Subclasses start the process and complete the futures:
 * input, output and error with the process streams, commandCompleted with the running command and
 * exitCode with its exit code.
 */
public abstract class GxAbstractGitCommand implements GxGitCommand {

    @Nullable
    protected final GxGitCommand pipe;
    protected final List<String> commandWithArguments;
    protected final CompletableFuture<OutputStream> input;
    protected final CompletableFuture<InputStream> output;
    protected final CompletableFuture<InputStream> error;
    protected final CompletableFuture<Future<?>> commandCompleted;
    protected final CompletableFuture<Integer> exitCode;
    private final Map<String, String> environment;

    protected GxAbstractGitCommand(@Nullable GxGitCommand pipe) {
        this.pipe = pipe;
        this.commandWithArguments = new ArrayList<>();
        this.input = new CompletableFuture<>();
        this.output = new CompletableFuture<>();
        this.error = new CompletableFuture<>();
        this.commandCompleted = new CompletableFuture<>();
        this.exitCode = new CompletableFuture<>();
        this.environment = new LinkedHashMap<>();
    }

    @NotNull
    @Override
    public GxGitCommand command(@NotNull String... commandWithArguments) {
        this.commandWithArguments.clear();
        this.commandWithArguments.addAll(Arrays.asList(commandWithArguments));
        return this;
    }

    @NotNull
    @Override
    public GxGitCommand environment(@NotNull String name, @NotNull String value) {
        environment.put(name, value);
        return this;
    }

    @NotNull
    @Override
    public InputStream getOutput() {
        return get(output);
    }

    @Override
    public int waitFor() {
        try {
            get(commandCompleted).get();
        } catch (ExecutionException ignore) {
            // the exit code tells how it ended
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw GxException.wrap(e);
        }
        return get(exitCode);
    }

    /**
     * The environment set on the command.
     */
    @NotNull
    protected Map<String, String> getEnvironment() {
        return environment;
    }

    /**
     * Exit code 0 only, unless a subclass allows others.
     */
    protected boolean isExitCodeOk(int exitCode) {
        return exitCode == 0;
    }

    /**
     * Waits for the future; its failure is rethrown as GxException.
     */
    protected static <T> T get(@NotNull CompletableFuture<T> future) {
        try {
            return future.get();
        } catch (ExecutionException e) {
            throw GxException.wrap(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw GxException.wrap(e);
        }
    }
}
