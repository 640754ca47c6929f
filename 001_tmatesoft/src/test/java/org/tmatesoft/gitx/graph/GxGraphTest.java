/*
 * Each test rebuilds the history in the class comment in a fresh temporary directory and closes it
 * afterwards. The tests load GxGraph over repository and module heads and look for merge bases,
 * marked by a flag on commits, and for tails. They also repeat searches on one graph to show that
 * the flags of one search do not spill into the next, follow a mapped commit recorded in the
 * options, and check when a commit's cached body is filled.
 */
package org.tmatesoft.gitx.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.ObjectId;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.gitx.GxModuleFactory;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.GxRepositoryFactory;
import org.tmatesoft.gitx.GxTestRepository;
import org.tmatesoft.gitx.meta.GxMetadataEditor;
import org.tmatesoft.gitx.meta.GxMetadataManager;
import org.tmatesoft.gitx.options.GxOption;
import org.tmatesoft.gitx.options.GxRepositoryOptionsEditor;
import org.tmatesoft.gitx.ref.GxRefMap;
import org.tmatesoft.gitx.ref.GxRefMapping;

/**
 * History: A - B - C on refs/heads/master, A - D - E on the module ref refs/modules/lib/master.
 */
class GxGraphTest {
    @TempDir
    File dir;

    private GxTestRepository test;
    /**
     * Set in setUp and used by flagged as the commits to check for a merge-base flag.
     */
    private ObjectId a, b, c, d, e;

    @BeforeEach
    void setUp() throws Exception {
        test = new GxTestRepository(dir);
        a = test.commit("A", 1);
        b = test.commit("B", 2, a);
        c = test.commit("C", 3, b);
        d = test.commit("D", 4, a);
        e = test.commit("E", 5, d);
        test.setRef("refs/heads/master", c);
        test.setRef("refs/modules/lib/master", e);
    }

    @AfterEach
    void tearDown() {
        test.close();
    }

    @Test
    void loadsTheModuleGraphAndFindsMergeBaseAndTails() throws Exception {
        try (GxRepository repository = GxRepositoryFactory.DEFAULT.createRepository(test.getKey())) {
            try (GxRepositoryOptionsEditor editor = repository.editOptions()) {
                ((GxMetadataEditor) editor).addModule("lib")
                        .set(GxOption.REF_MAPPING, GxRefMapping.create("refs/heads/*:refs/modules/lib/*"));
                // Applied inside the block, before the editor is closed.
                repository.applyOptions(editor);
            }

            GxGraph graph = new GxGraphLoader(new GxModuleFactory(repository.getGit())).loadGraph(repository, Collections.emptyList());
            try {
                // The metadata ref written by applyOptions is not listed among the graph's
                // repository refs.
                assertNull(graph.getRepositoryRefs().getRef(GxMetadataManager.REFS_GITX_METADATA));
                // C is the head of master and E the head of the module ref.
                assertEquals(Set.of(c, e), ids(graph.getRepositoryHeads().getCommits()));
                assertEquals(1, graph.getModules().size());
                GxGraphCommit moduleHead = graph.getModules().get(0).getModuleHeads().getCommits().iterator().next();
                assertEquals(e, moduleHead.getObjectId());

                GxMergeBase mergeBase = graph.findMergeBase(graph.getWalk().loadCommit(c), moduleHead);
                // A is the only common ancestor of C and E.
                assertEquals(Set.of(a), flagged(graph, mergeBase));
                // D is the module-side commit directly above the merge base A on E's path E→D→A.
                assertEquals(Set.of(d), ids(graph.findTails(mergeBase).getTails()));
            } finally {
                graph.close();
            }
        }
    }

    @Test
    void repeatedSearchesOnOneGraphStayRight() throws Exception {
        try (GxRepository repository = GxRepositoryFactory.DEFAULT.createRepository(test.getKey())) {
            // Built directly with an empty ref map and no modules, since these searches need only
            // the walk.
            GxGraph graph = new GxGraph(new GxGraphWalk(repository.getGit()), repository, GxRefMap.EMPTY, Collections.emptyList());
            try {
                GxGraphWalk walk = graph.getWalk();
                // Twelve rounds, each alternating two searches. A flag left over from one search
                // would show up as an extra or missing commit in a later one.
                for (int i = 0; i < 12; i++) {
                    GxMergeBase ce = graph.findMergeBase(walk.loadCommit(c), walk.loadCommit(e));
                    assertEquals(Set.of(a), flagged(graph, ce), "search " + i);
                    assertEquals(Set.of(d), ids(graph.findTails(ce).getTails()), "search " + i);
                    GxMergeBase cb = graph.findMergeBase(walk.loadCommit(c), walk.loadCommit(b));
                    // B is an ancestor of C, so both A and B are common to C and B.
                    assertEquals(Set.of(a, b), flagged(graph, cb), "search " + i);
                }
            } finally {
                graph.close();
            }
        }
    }

    @Test
    void mappedCommitsAreFollowedFromCommitsNotParsedYet() throws Exception {
        // F on E: E is parsed when F is popped, its parent D not yet
        ObjectId f = test.commit("F", 6, e);
        try (GxRepository repository = GxRepositoryFactory.DEFAULT.createRepository(test.getKey())) {
            try (GxRepositoryOptionsEditor editor = repository.editOptions()) {
                // the module's D came into the repository as B
                editor.addMappedObject(d, b).set(GxOption.SQUASH, true);
                repository.applyOptions(editor);
            }
        }
        // A new handle reads the options that the first handle wrote.
        try (GxRepository repository = GxRepositoryFactory.DEFAULT.createRepository(test.getKey())) {
            GxGraph graph = new GxGraph(new GxGraphWalk(repository.getGit()), repository, GxRefMap.EMPTY, Collections.emptyList());
            try {
                GxGraphWalk walk = graph.getWalk();
                GxMergeBase mergeBase = graph.findMergeBase(walk.loadCommit(c), walk.loadCommit(f));
                // Without the mapping, only A would be common to C and F; B is flagged because F's
                // ancestor D maps to it.
                assertEquals(Set.of(a, b), flagged(graph, mergeBase));
            } finally {
                graph.close();
            }
        }
    }

    @Test
    void cachedBodyIsNullUntilTheCommitIsLoaded() throws Exception {
        try (GxRepository repository = GxRepositoryFactory.DEFAULT.createRepository(test.getKey());
             GxGraphWalk walk = new GxGraphWalk(repository.getGit())) {
            // lookupCommit does not parse the commit, so the body is null until loadCommit fills
            // it with the message and committer.
            assertNull(walk.lookupCommit(b).getCachedBody());
            assertEquals("B", walk.loadCommit(b).getCachedBody().getMessage());
            assertFalse(walk.loadCommit(b).getCachedBody().getCommitter().getName().isEmpty());
        }
    }

    private Set<ObjectId> flagged(GxGraph graph, GxMergeBase mergeBase) {
        // Only the five known commits are checked, so a flag on F would not be counted.
        return ids(Arrays.asList(a, b, c, d, e).stream().map(graph.getWalk()::lookupCommit)
                .filter(commit -> commit.has(mergeBase.getMergeBaseFlag())).collect(Collectors.toList()));
    }

    private static Set<ObjectId> ids(Collection<GxGraphCommit> commits) {
        return commits.stream().map(GxGraphCommit::getObjectId).collect(Collectors.toSet());
    }
}
