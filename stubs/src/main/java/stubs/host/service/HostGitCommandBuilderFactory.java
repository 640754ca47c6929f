// Stands in for the Bitbucket host's GitCommandBuilderFactory: runs the real git in the repository's folder.
package stubs.host.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.scm.AsyncCommand;
import com.atlassian.bitbucket.scm.CommandErrorHandler;
import com.atlassian.bitbucket.scm.CommandExitHandler;
import com.atlassian.bitbucket.scm.CommandInputHandler;
import com.atlassian.bitbucket.scm.CommandOutputHandler;
import com.atlassian.bitbucket.scm.SyncCommand;
import com.atlassian.bitbucket.scm.git.command.GitCommand;
import com.atlassian.bitbucket.scm.git.command.GitCommandBuilderFactory;
import com.atlassian.bitbucket.scm.git.command.GitScmCommandBuilder;
import com.atlassian.utils.process.BaseOutputHandler;
import com.atlassian.utils.process.OutputHandler;
import com.atlassian.utils.process.ProcessException;

import org.jetbrains.annotations.Nullable;

/**
 * A built command runs {@code git -c name=value... <command> <arguments...>} in the repository's
 * folder ({@link HostStorageService#getRepositoryDir}) with the added environment. The handlers get
 * the process's streams, each in a thread of its own; the output handler's result is the command's.
 * When the process and the handlers are done, the handlers are completed and the exit handler is told
 * the exit code (with the standard error when no error handler reads it, and the first handler
 * failure). A command still running at its execution timeout (default one minute) is killed and
 * the exit handler's {@code onCancel} is told instead. The stand-in host keeps no idle watchdog,
 * so an idle timeout is ignored.
 */
public class HostGitCommandBuilderFactory implements GitCommandBuilderFactory {

    private final HostStorageService storageService;

    public HostGitCommandBuilderFactory(HostStorageService storageService) {
        this.storageService = storageService;
    }

    @Override
    public GitScmCommandBuilder builder(Repository repository) {
        return new Builder(storageService.getRepositoryDir(repository));
    }

    /**
     * Runs {@code git <command> <arguments...>} in the folder as a built command: its output without
     * the line end; null when it fails.
     */
    @Nullable
    public static String git(Path directory, String command, String... arguments) {
        class Result extends BaseOutputHandler implements CommandOutputHandler<String>, CommandExitHandler {
            private String output;
            private int exitCode = -1;

            @Override
            public void process(InputStream in) throws ProcessException {
                try {
                    output = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                } catch (IOException e) {
                    throw new ProcessException(e);
                }
            }

            @Override
            public String getOutput() {
                return exitCode == 0 ? output : null;
            }

            @Override
            public void onCancel(String command, int exitCode, String stdErr, Throwable thrown) {
            }

            @Override
            public void onExit(String command, int exitCode, String stdErr, Throwable thrown) {
                this.exitCode = exitCode;
            }
        }
        Result result = new Result();
        GitScmCommandBuilder builder = new Builder(directory).command(command).exitHandler(result);
        List.of(arguments).forEach(builder::argument);
        return builder.build(result).synchronous().call();
    }

    private static class Builder implements GitScmCommandBuilder {
        private final Path directory;
        private final List<String> configuration = new ArrayList<>();
        private final List<String> arguments = new ArrayList<>();
        private final Map<String, String> environment = new LinkedHashMap<>();
        private String command;
        private CommandInputHandler inputHandler;
        private CommandErrorHandler errorHandler;
        private CommandExitHandler exitHandler;

        Builder(Path directory) {
            this.directory = directory;
        }

        @Override
        public GitScmCommandBuilder command(String command) {
            this.command = command;
            return this;
        }

        @Override
        public GitScmCommandBuilder argument(String argument) {
            arguments.add(argument);
            return this;
        }

        @Override
        public GitScmCommandBuilder withConfiguration(String name, String value) {
            configuration.add(name + "=" + value);
            return this;
        }

        @Override
        public GitScmCommandBuilder withEnvironment(String name, String value) {
            environment.put(name, value);
            return this;
        }

        @Override
        public GitScmCommandBuilder inputHandler(CommandInputHandler handler) {
            inputHandler = handler;
            return this;
        }

        @Override
        public GitScmCommandBuilder errorHandler(CommandErrorHandler handler) {
            errorHandler = handler;
            return this;
        }

        @Override
        public GitScmCommandBuilder exitHandler(CommandExitHandler handler) {
            exitHandler = handler;
            return this;
        }

        @Override
        public <T> GitCommand<T> build(CommandOutputHandler<T> outputHandler) {
            List<String> line = new ArrayList<>(List.of("git"));
            configuration.forEach(c -> line.addAll(List.of("-c", c)));
            line.add(command);
            line.addAll(arguments);
            return new HostGitCommand<>(this, line, outputHandler);
        }
    }

    private static class HostGitCommand<T> implements GitCommand<T> {
        private final Builder builder;
        private final List<String> line;
        private final CommandOutputHandler<T> outputHandler;
        private Duration executionTimeout = Duration.ofMinutes(1);

        HostGitCommand(Builder builder, List<String> line, CommandOutputHandler<T> outputHandler) {
            this.builder = builder;
            this.line = line;
            this.outputHandler = outputHandler;
        }

        @Override
        public AsyncCommand<T> asynchronous() {
            return () -> CompletableFuture.supplyAsync(this::call, runnable -> start("git-" + builder.command, runnable));
        }

        @Override
        public SyncCommand<T> synchronous() {
            return this::call;
        }

        @Override
        public void setTimeout(Duration timeout) {
            setIdleTimeout(timeout);
            setExecutionTimeout(timeout);
        }

        @Override
        public void setIdleTimeout(Duration timeout) {
        }

        @Override
        public void setExecutionTimeout(Duration timeout) {
            executionTimeout = timeout;
        }

        private T call() {
            String commandLine = String.join(" ", line);
            ProcessBuilder processBuilder = new ProcessBuilder(line).directory(builder.directory.toFile());
            processBuilder.environment().putAll(builder.environment);
            Process process;
            try {
                process = processBuilder.start();
            } catch (IOException e) {
                if (builder.exitHandler != null) {
                    builder.exitHandler.onExit(commandLine, -1, e.getMessage(), e);
                }
                throw new IllegalStateException("cannot run " + commandLine, e);
            }
            ByteArrayOutputStream errorText = new ByteArrayOutputStream();
            Throwable[] failure = new Throwable[1];
            List<Thread> threads = List.of(
                    handle(failure, () -> {
                        if (builder.inputHandler != null) {
                            builder.inputHandler.process(process.getOutputStream());
                        } else {
                            process.getOutputStream().close();
                        }
                    }),
                    handle(failure, () -> process(outputHandler, process.getInputStream(), null)),
                    handle(failure, () -> process(builder.errorHandler, process.getErrorStream(), errorText)));
            boolean exited;
            try {
                exited = process.waitFor(executionTimeout.toMillis(), TimeUnit.MILLISECONDS);
                if (!exited) {
                    process.destroyForcibly().waitFor();
                }
                for (Thread thread : threads) {
                    thread.join();
                }
            } catch (InterruptedException e) {
                process.destroyForcibly();
                Thread.currentThread().interrupt();
                throw new IllegalStateException("interrupted: " + commandLine, e);
            }
            for (OutputHandler handler : new OutputHandler[]{outputHandler, builder.errorHandler}) {
                try {
                    if (handler != null) {
                        handler.complete();
                    }
                } catch (Throwable th) {
                    failure[0] = failure[0] != null ? failure[0] : th;
                }
            }
            String stdErr = builder.errorHandler == null ? errorText.toString(StandardCharsets.UTF_8) : null;
            // With no exit handler set, a non-zero exit or a killed process is reported nowhere
            // and the output handler's result is still returned, whereas Bitbucket's default exit
            // handler throws a CommandFailedException in that case.
            if (builder.exitHandler != null && exited) {
                builder.exitHandler.onExit(commandLine, process.exitValue(), stdErr, failure[0]);
            } else if (builder.exitHandler != null) {
                builder.exitHandler.onCancel(commandLine, process.exitValue(), stdErr, failure[0]);
            }
            return outputHandler != null ? outputHandler.getOutput() : null;
        }

        /** Hands the stream to the handler, or copies it into the buffer when there is none. */
        private static void process(@Nullable OutputHandler handler, InputStream stream, @Nullable OutputStream buffer) throws Exception {
            if (handler != null) {
                handler.process(stream);
            } else {
                try (InputStream in = stream) {
                    in.transferTo(buffer != null ? buffer : OutputStream.nullOutputStream());
                }
            }
        }

        private static Thread handle(Throwable[] failure, Work work) {
            return start("git-handler", () -> {
                try {
                    work.run();
                } catch (Throwable th) {
                    synchronized (failure) {
                        failure[0] = failure[0] != null ? failure[0] : th;
                    }
                }
            });
        }

        private static Thread start(String name, Runnable runnable) {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            thread.start();
            return thread;
        }

        private interface Work {
            void run() throws Exception;
        }
    }
}
