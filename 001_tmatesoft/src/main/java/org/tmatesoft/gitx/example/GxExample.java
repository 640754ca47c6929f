/*
 * Builds a history with JGit, then reopens the same directory through the gitx factory, adds a
 * module to its options and walks the loaded commit graph. The first try block closes the JGit
 * repository before the gitx one opens the directory. The map of commit ids feeds the printed
 * merge-base list in insertion order, and the outer finally removes the temporary directory even
 * when a step throws.
 */
package org.tmatesoft.gitx.example;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TreeFormatter;
import org.eclipse.jgit.util.FileUtils;
import org.tmatesoft.gitx.GxModuleFactory;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.GxRepositoryFactory;
import org.tmatesoft.gitx.GxRepositoryKey;
import org.tmatesoft.gitx.graph.GxGraph;
import org.tmatesoft.gitx.graph.GxGraphCommit;
import org.tmatesoft.gitx.graph.GxGraphLoader;
import org.tmatesoft.gitx.graph.GxGraphModule;
import org.tmatesoft.gitx.graph.GxMergeBase;
import org.tmatesoft.gitx.meta.GxMetadataEditor;
import org.tmatesoft.gitx.options.GxOption;
import org.tmatesoft.gitx.options.GxOptions;
import org.tmatesoft.gitx.options.GxRepositoryOptionsEditor;
import org.tmatesoft.gitx.ref.GxRefMapping;

/**
 * Makes a small bare repository in a temporary folder (A - B - C on master, A - D on the module
 * ref refs/modules/lib/master), configures the module "lib" with a ref mapping, maps refs and
 * finds the merge base of master and the module.
 */
public class GxExample {
    public static void main(String[] args) throws Exception {
        // The temporary directory gets a unique name and is deleted recursively at the end of
        // main.
        File dir = Files.createTempDirectory("gitx-example").toFile();
        // LinkedHashMap keeps the order A, B, C, D, which the merge-base list at the stream below
        // follows.
        Map<String, ObjectId> commits = new LinkedHashMap<>();
        try (Repository git = new FileRepository(dir)) {
            // true makes a bare repository: objects and refs only, with no work tree.
            git.create(true);
            // Minutes 1 to 4 give rising commit times. D takes A as its parent, so history forks
            // after A: B and C on one side, D on the other.
            commits.put("A", commit(git, "A", 1));
            commits.put("B", commit(git, "B", 2, commits.get("A")));
            commits.put("C", commit(git, "C", 3, commits.get("B")));
            commits.put("D", commit(git, "D", 4, commits.get("A")));
            setRef(git, "refs/heads/master", commits.get("C"));
            setRef(git, "refs/modules/lib/master", commits.get("D"));
        }

        // The key wraps the same directory. The try closes the repository after the graph work
        // below.
        try (GxRepository repository = GxRepositoryFactory.DEFAULT.createRepository(new GxRepositoryKey(dir))) {
            // The module is added and configured on the editor, and applyOptions runs while the
            // editor is still open. The try then closes the editor.
            try (GxRepositoryOptionsEditor editor = repository.editOptions()) {
                ((GxMetadataEditor) editor).addModule("lib")
                        .set(GxOption.REF_MAPPING, GxRefMapping.create("refs/heads/*:refs/modules/lib/*"));
                repository.applyOptions(editor);
            }

            // Only modules returned for the single ref refs/heads/master are printed.
            for (GxOptions module : repository.getOptions().getModulesByRefs(Collections.singleton("refs/heads/master"))) {
                GxRefMapping mapping = module.get(GxOption.REF_MAPPING);
                System.out.println("module " + module.get(GxOption.NAME) + ": refs = " + mapping);
                System.out.println("  refs/heads/master -> " + mapping.mapRepositoryRef("refs/heads/master"));
                System.out.println("  refs/modules/lib/master -> " + mapping.mapModuleRef("refs/modules/lib/master"));
            }

            // An empty list is passed as the loader's second argument.
            GxGraph graph = new GxGraphLoader(new GxModuleFactory(repository.getGit()))
                    .loadGraph(repository, Collections.emptyList());
            // The graph has its own finally, so it is closed before the repository's try closes
            // the repository.
            try {
                // master resolves to C, which is loaded into the graph's walk so it can be
                // compared with the module heads.
                GxGraphCommit master = graph.getWalk().loadCommit(repository.resolve("refs/heads/master"));
                for (GxGraphModule module : graph.getModules()) {
                    for (GxGraphCommit moduleHead : module.getModuleHeads().getCommits()) {
                        // C reaches C, B and A, and D reaches D and A. The only common ancestor in
                        // this history is A.
                        GxMergeBase mergeBase = graph.findMergeBase(master, moduleHead);
                        // Each named commit is looked up in the same walk and kept if it carries
                        // the merge base's flag. Only the four commits in the map are checked.
                        List<String> bases = commits.keySet().stream()
                                .filter(name -> graph.getWalk().lookupCommit(commits.get(name)).has(mergeBase.getMergeBaseFlag()))
                                .collect(Collectors.toList());
                        // Tails are printed by name, which works because every commit message is
                        // just its letter.
                        List<String> tails = graph.findTails(mergeBase).getTails().stream()
                                .map(GxExample::name).collect(Collectors.toList());
                        System.out.println("master " + name(master) + ", module head " + name(moduleHead)
                                + ": merge base " + bases + ", module tails " + tails);
                    }
                }
            } finally {
                graph.close();
            }
        } finally {
            FileUtils.delete(dir, FileUtils.RECURSIVE);
        }
    }

    private static String name(GxGraphCommit commit) {
        return commit.getCachedBody().getMessage();
    }

    /**
     * A commit with an empty tree; its time is the given number of minutes after a fixed start.
     */
    public static ObjectId commit(Repository git, String message, int minute, ObjectId... parents) throws IOException {
        try (ObjectInserter inserter = git.newObjectInserter()) {
            // The time is a fixed epoch millisecond plus minute × 60000. For minute 3 that is
            // 180000 ms later. The L suffix makes the product a long before the addition.
            PersonIdent ident = new PersonIdent("Example", "example@example.com",
                    new Date(1500000000000L + minute * 60000L), TimeZone.getTimeZone("UTC"));
            CommitBuilder builder = new CommitBuilder();
            // Every commit points at the same empty tree, so only parents and times tell the
            // commits apart.
            builder.setTreeId(inserter.insert(new TreeFormatter()));
            builder.setMessage(message);
            builder.setAuthor(ident);
            builder.setCommitter(ident);
            builder.setParentIds(parents);
            ObjectId id = inserter.insert(builder);
            // Flushing stores the objects before the id is returned, so a later ref update points
            // at a stored commit.
            inserter.flush();
            return id;
        }
    }

    public static void setRef(Repository git, String name, ObjectId id) throws IOException {
        RefUpdate update = git.updateRef(name);
        update.setNewObjectId(id);
        // A forced update moves the ref whether or not the change is a fast-forward. The result is
        // not checked.
        update.forceUpdate();
    }
}
