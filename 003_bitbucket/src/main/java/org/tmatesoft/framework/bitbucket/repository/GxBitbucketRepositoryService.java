/*
 * Finds the on-disk directory of a Bitbucket repository by trying several methods in a fixed order
 * and returning the first non-null result. It first reflects into the injected storage service to
 * call its internal getRepositoryDir. It then runs 'git rev-parse --absolute-git-dir', then a
 * 'pwd' shell alias, and finally an 'env' shell alias whose GIT_DIR is read. Each git command gets
 * its own ExitCodeHandler, and its recorded callbacks decide whether the parsed output may be
 * used. Failures at any step are logged at info level and turned into null so that the next step
 * runs; a GxException is thrown only when every step yields null.
 */
package org.tmatesoft.framework.bitbucket.repository;

import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.scm.CommandExitHandler;
import com.atlassian.bitbucket.scm.git.command.GitCommand;
import com.atlassian.bitbucket.scm.git.command.GitCommandBuilderFactory;
import com.atlassian.bitbucket.scm.git.command.GitScmCommandBuilder;
import com.atlassian.bitbucket.server.StorageService;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import javax.annotation.Nonnull;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.bitbucket.util.GxEnvironmentCommandOutputHandler;
import org.tmatesoft.framework.bitbucket.util.GxPathOutputHandler;
import org.tmatesoft.gitx.error.GxException;

@Component
public class GxBitbucketRepositoryService {
    
    private static final Logger log = LoggerFactory.getLogger(GxBitbucketRepositoryService.class);
    
    /**
     * Used as the idle, execution and general timeout of every git command built below.
     */
    private static final Duration PATH_RESOLUTION_TIMEOUT = Duration.of(1, ChronoUnit.MINUTES);
    
    private final StorageService storageService;
    private final GitCommandBuilderFactory commandBuilderFactory;

    public GxBitbucketRepositoryService(StorageService storageService, GitCommandBuilderFactory commandBuilderFactory) {
        this.storageService = storageService;
        this.commandBuilderFactory = commandBuilderFactory;
    }

    /**
     * A step that fails inside a helper is logged and treated as null, so this method throws
     * GxException only when the reflection, rev-parse and pwd/env steps all return null. A
     * directory counts as found when it is non-null; it is not checked for existence.
     */
    @NotNull
    public File getRepositoryDirectory(@NotNull Repository repository) throws GxException {
        log.info("detecting repository path for repository " + repository.getId() + ": " + repository.getProject().getName() + "/" + repository.getName());
        
        File repositoryDirectory = getRepositoryDirWithReflection(storageService, repository);
        
        if (isValidRepositoryDirectory(repositoryDirectory)) {
            return repositoryDirectory;
        }
        
        log.info("falling back to 'git rev-parse' method");
        
        repositoryDirectory = revParseGitDir(repository, log);
        
        // gitPwd itself falls back to parsing the environment, so this one branch covers both the
        // pwd and the env methods.
        if (repositoryDirectory == null) {
            log.info("falling back to 'git pwd' method");
            
            repositoryDirectory = gitPwd(repository, log);
        }
        
        if (repositoryDirectory == null) {
            throw new GxException("Failed to locate repository " + repository.getProject().getName() + "/" + repository.getName() + " on the file system");
        }
        
        return repositoryDirectory;
    }

    @Nullable
    private File revParseGitDir(@NotNull Repository repository, Logger logger) {
        // A new handler per command is needed because it stores the cancel and exit results of the
        // single run it is attached to.
        ExitCodeHandler exitCodeHandler = new ExitCodeHandler();

        GitCommand<File> command = commandBuilderFactory.builder(repository).command("rev-parse")
                                                        .argument("--absolute-git-dir")
                                                        .exitHandler(exitCodeHandler)
                                                        .build(new GxPathOutputHandler());

        command.setIdleTimeout(PATH_RESOLUTION_TIMEOUT);
        command.setExecutionTimeout(PATH_RESOLUTION_TIMEOUT);
        command.setTimeout(PATH_RESOLUTION_TIMEOUT);

        File repositoryDirectory = null;

        // Any exception or error from running the command is logged and swallowed, leaving the
        // result null. The exit handler is still checked afterwards; if no callback fired at all,
        // hasErrors reports an error.
        try {
            repositoryDirectory = command.synchronous().call();
        } catch (Throwable th) {
            logger.info(th.getMessage(), th);
        }

        // A nonzero exit or cancel code discards even a parsed path; for example, an exit code of
        // 128 makes hasErrors true and this returns null.
        if (exitCodeHandler.hasErrors()) {
            exitCodeHandler.logErrors(logger);
            return null;
        }

        if (!isValidRepositoryDirectory(repositoryDirectory)) {
            return null;
        }

        return repositoryDirectory;
    }

    @Nullable
    private File gitPwd(@NotNull Repository repository, Logger logger) {
        ExitCodeHandler exitCodeHandler = new ExitCodeHandler();

        // a shell alias makes git print the working directory it runs the command in
        GitCommand<File> command = commandBuilderFactory.builder(repository)
                                                        .withConfiguration("alias.pwd", "!pwd")
                                                        .command("pwd")
                                                        .exitHandler(exitCodeHandler)
                                                        .build(new GxPathOutputHandler());
        
        command.setIdleTimeout(PATH_RESOLUTION_TIMEOUT);
        command.setExecutionTimeout(PATH_RESOLUTION_TIMEOUT);
        command.setTimeout(PATH_RESOLUTION_TIMEOUT);

        File repositoryDirectory = null;

        try {
            repositoryDirectory = command.synchronous().call();
        } catch (Throwable th) {
            logger.info(th.getMessage(), th);
        }

        if (exitCodeHandler.hasErrors()) {
            exitCodeHandler.logErrors(logger);
            return null;
        }

        // When pwd ran without errors but produced no path, the env alias is tried next, and the
        // pwd result is passed along as the base for a relative GIT_DIR.
        if (!isValidRepositoryDirectory(repositoryDirectory)) {
            logger.info("falling back to 'git env' method");
            
            return parseGitEnvironment(repository, repositoryDirectory, logger);
        }

        return repositoryDirectory;
    }

    @Nullable
    private File parseGitEnvironment(@NotNull Repository repository, @Nullable File currentDirectory, Logger logger) {
        ExitCodeHandler exitCodeHandler = new ExitCodeHandler();

        GitCommand<Map<String, String>> command = commandBuilderFactory.builder(repository)
                                                        .withConfiguration("alias.env", "!env")
                                                        .command("env")
                                                        .exitHandler(exitCodeHandler)
                                                        .build(new GxEnvironmentCommandOutputHandler());

        command.setIdleTimeout(PATH_RESOLUTION_TIMEOUT);
        command.setExecutionTimeout(PATH_RESOLUTION_TIMEOUT);
        command.setTimeout(PATH_RESOLUTION_TIMEOUT);

        Map<String, String> environment = null;

        try {
            environment = command.synchronous().call();
        } catch (Throwable th) {
            logger.info(th.getMessage(), th);
        }
        
        // This is checked before the exit code, so a run that produced no map returns here without
        // logging exit errors.
        if (environment == null) {
            logger.info("no environment collected");
            return null;
        }
        
        logger.info("parsing environment:\n" + environment);

        if (exitCodeHandler.hasErrors()) {
            exitCodeHandler.logErrors(logger);
            return null;
        }

        String gitDir = environment.get("GIT_DIR");
        File repositoryDirectory = (gitDir == null) ? null : new File(gitDir);

        // An absolute GIT_DIR is returned as is. A relative one, or a missing one, falls through.
        if (repositoryDirectory != null && repositoryDirectory.isAbsolute() && isValidRepositoryDirectory(repositoryDirectory)) {
            return repositoryDirectory;
        }
        
        // A relative GIT_DIR is resolved against an absolute current directory; for example,
        // '/srv/repos/7' with '.' gives '/srv/repos/7/.'.
        if (currentDirectory != null && currentDirectory.isAbsolute() && gitDir != null) {
            File absoluteRepositoryDirectory = new File(currentDirectory, gitDir);
            
            if (isValidRepositoryDirectory(absoluteRepositoryDirectory)) {
                return absoluteRepositoryDirectory;
            }
        }
        
        return null;
    }

    // Unwraps the proxied storage service down to its target and calls its internal getRepositoryDir method
    private static File getRepositoryDirWithReflection(Object proxy, Repository repository) {
        // Holds the object read through the handler's advised, targetSource and target fields. It
        // stays null when storageService is not a proxy or when any field on that chain is
        // missing.
        Object dmzStorageService = null;

        // Each pass treats the current object as a JDK dynamic proxy and follows its handler's
        // 'service' field to the next layer. The loop ends when a handler has no 'service' field,
        // after the advised chain is tried, or when Proxy.getInvocationHandler throws because the
        // object is not a proxy, which the catch turns into an exit.
        while (proxy != null) {
            try {
                InvocationHandler handler = Proxy.getInvocationHandler(proxy);
                if (handler == null) {
                    return null;
                }

                proxy = getFieldValue(handler, "service");

                if (proxy == null) {
                    Object advisedFieldValue = getFieldValue(handler, "advised");
                    if (advisedFieldValue != null) {
                        Object targetSource = getFieldValue(advisedFieldValue, "targetSource");
                        if (targetSource != null) {
                            dmzStorageService = getFieldValue(targetSource, "target");
                        }
                    }
                    // The advised branch is terminal: unwrapping stops here whether or not a
                    // target was found.
                    proxy = null;
                }
            } catch (Throwable e) {
                proxy = null;
            }
        }

        if (dmzStorageService == null) {
            log.info("failed to find dmzStorageService");

            return null;
        }

        String methodName = "getRepositoryDir";

        // The method must take exactly one Repository parameter and may be declared on the
        // target's class or any superclass below Object.
        Method method = getMethod(dmzStorageService, methodName, new Class<?>[] { Repository.class });
        if (method == null) {
            log.info("failed to find method {}", methodName);

            return null;
        }

        try {
            method.setAccessible(true);

            Object result = method.invoke(dmzStorageService, repository);
            // Any result that is not a Path, including null, is reported as no directory.
            if (!(result instanceof Path)) {
                return null;
            }

            return ((Path) result).toFile();

        } catch (Throwable th) {
            // This covers setAccessible failures and exceptions thrown by the target method
            // itself, which invoke wraps; all of them yield null so that the git fallbacks run.
            log.info("failed to invoke method {}: {}", methodName, th.getMessage());

            return null;
        }
    }

    /**
     * Uses getDeclaredMethod, so methods of any visibility are found, walking from the runtime
     * class up and stopping before Object. Interfaces are never searched, and the first match or
     * null is returned.
     */
    private static Method getMethod(Object object, String methodName, Class<?>[] args) {
        Class<?> tmpClass = object.getClass();

        do {
            try {
                return tmpClass.getDeclaredMethod(methodName, args);
            } catch (NoSuchMethodException e) {
                tmpClass = tmpClass.getSuperclass();
            }
        } while (tmpClass != null && tmpClass != Object.class);

        return null;
    }

    /**
     * Searches declared fields of any visibility upward from the runtime class, stopping before
     * Object. An IllegalAccessException also moves the search to the superclass, and other runtime
     * exceptions from setAccessible propagate to the caller. A field that holds null looks the
     * same as a missing one.
     */
    private static Object getFieldValue(Object object, String fieldName) {
        Class<?> tmpClass = object.getClass();
        do {
            try {
                Field f = tmpClass.getDeclaredField(fieldName);
                f.setAccessible(true);

                return f.get(object);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                tmpClass = tmpClass.getSuperclass();
            }
        } while (tmpClass != null && tmpClass != Object.class);

        return null;
    }

    /**
     * Rejects only null: absoluteness, existence and git layout are not checked, so any non-null
     * path from any step is accepted.
     */
    private boolean isValidRepositoryDirectory(File absoluteRepositoryDirectory) {
        return absoluteRepositoryDirectory != null;
    }
    
    /**
     * Snapshot of one command-exit callback. It holds the command string, the exit code, the
     * stderr text and the thrown exception, and the last two may be null.
     */
    private static class ProcessResult {
        private final String command;
        private final int exitCode;
        private final String errorMessage;
        private final Throwable error;

        public ProcessResult(String command, int exitCode, String errorMessage, Throwable error) {
            this.command = command;
            this.exitCode = exitCode;
            this.errorMessage = errorMessage;
            this.error = error;
        }

        public String getCommand() {
            return command;
        }

        public int getExitCode() {
            return exitCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public Throwable getError() {
            return error;
        }

        @Override
        public String toString() {
            // Only the exception's message is printed, not its stack trace; a null exception shows
            // as 'null'.
            return "command: " + command + "; exit code: " + exitCode + "; error message: " + errorMessage + "; exception: " + ((error == null) ? null : error.getMessage());
        }
    }
    
    /**
     * Keeps the latest cancel and exit callbacks of one command run so that the caller can inspect
     * them after the synchronous call returns.
     */
    private static class ExitCodeHandler implements CommandExitHandler {
        @Nullable
        private ProcessResult cancelError;
        @Nullable
        private ProcessResult processExit;

        public void onCancel(@Nonnull String command, int exitCode, @Nullable String stdErr, @Nullable Throwable thrown) {
            cancelError = new ProcessResult(command, exitCode, stdErr, thrown);
        }

        public void onExit(@Nonnull String command, int exitCode, @Nullable String stdErr, @Nullable Throwable thrown) {
            processExit = new ProcessResult(command, exitCode, stdErr, thrown);
        }

        /**
         * Reports an error when a cancel had a nonzero code, when neither callback ran, or when
         * the exit had a nonzero code. A cancel with code 0 and no exit callback therefore counts
         * as success.
         */
        public boolean hasErrors() {
            if (cancelError != null && cancelError.getExitCode() != 0) {
                return true;
            }
            if (cancelError == null && processExit == null) {
                return true;
            }
            return processExit != null && processExit.getExitCode() != 0;
        }

        /**
         * Logs only nonzero results, so the neither-callback case that hasErrors treats as an
         * error produces no log line.
         */
        public void logErrors(@NotNull Logger logger) {
            if (cancelError != null && cancelError.getExitCode() != 0) {
                logger.info(cancelError.toString());
            }
            if (processExit != null && processExit.getExitCode() != 0) {
                logger.info(processExit.toString());
            }
        }
    }
}
