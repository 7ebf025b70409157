/*
 * Drives TimelineListener.onEvent with mocked Maven execution events and real resolver
 * RepositoryEvents, then reads back the JSON metrics and HTML page it writes. Every test shares
 * the session mock and the real repository session, and before each test the top project's build
 * directory is pointed at the temp directory. Tests cover a whole session's records, output
 * locations chosen by config properties, the enable switch read at construction, and dropping
 * events that lack a start or an end. Two tests call the static criticalPath directly on
 * hand-built events.
 */
package io.takari.maven.timeline.buildevents;

import static org.apache.maven.execution.ExecutionEvent.Type.MojoFailed;
import static org.apache.maven.execution.ExecutionEvent.Type.MojoStarted;
import static org.apache.maven.execution.ExecutionEvent.Type.MojoSucceeded;
import static org.apache.maven.execution.ExecutionEvent.Type.SessionEnded;
import static org.apache.maven.execution.ExecutionEvent.Type.SessionStarted;
import static org.eclipse.aether.RepositoryEvent.EventType.ARTIFACT_RESOLVED;
import static org.eclipse.aether.RepositoryEvent.EventType.ARTIFACT_RESOLVING;
import static org.eclipse.aether.RepositoryEvent.EventType.METADATA_RESOLVED;
import static org.eclipse.aether.RepositoryEvent.EventType.METADATA_RESOLVING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.execution.ProjectDependencyGraph;
import org.apache.maven.model.Plugin;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.project.MavenProject;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositoryEvent;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.metadata.DefaultMetadata;
import org.eclipse.aether.metadata.Metadata;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TimelineListenerTest {

  /**
   * A fresh directory per test; it becomes the top project's build directory, so default outputs
   * land here.
   */
  @TempDir
  Path dir;
  /**
   * A real session, so config properties a test sets are what the listener reads through
   * session.getRepositorySession(); repository events are also built on it.
   */
  private final DefaultRepositorySystemSession repositorySession = new DefaultRepositorySystemSession();
  /**
   * Unstubbed calls return Mockito defaults, such as null for objects and an empty list for
   * getProjects, unless a test stubs them.
   */
  private final MavenSession session = mock(MavenSession.class);
  private final MavenProject a = project("a");
  private final MavenProject b = project("b");

  @BeforeEach
  void topProjectBuildsInTheTempDir() {
    MavenProject top = project("top");
    top.getBuild().setDirectory(dir.toString());
    when(session.getTopLevelProject()).thenReturn(top);
    when(session.getRepositorySession()).thenReturn(repositorySession);
  }

  @Test
  void writesMetricsAndPageOfAWholeSession() throws Exception {
    when(session.getProjects()).thenReturn(List.of(a, b));
    ProjectDependencyGraph graph = mock(ProjectDependencyGraph.class);
    when(graph.getUpstreamProjects(b, false)).thenReturn(List.of(a));
    when(session.getProjectDependencyGraph()).thenReturn(graph);
    DefaultArtifact artifact = new DefaultArtifact("g:dep:jar:sources:1.0");
    Metadata metadata = new DefaultMetadata("g", "dep", "1.0", "maven-metadata.xml", Metadata.Nature.RELEASE);

    // Taken before the listener exists, so the measured length bounds every recorded start and end
    // offset.
    long before = System.currentTimeMillis();
    TimelineListener listener = new TimelineListener();
    run(listener, event(SessionStarted, null, null), event(MojoStarted, a, "compile"),
        repositoryEvent(ARTIFACT_RESOLVING, artifact, null), repositoryEvent(ARTIFACT_RESOLVED, artifact, null),
        event(MojoSucceeded, a, "compile"),
        repositoryEvent(METADATA_RESOLVING, null, metadata), repositoryEvent(METADATA_RESOLVED, null, metadata));
    // b, downstream of a, finishes last, so both are on the critical path.
    Thread.sleep(5);
    // b's mojo fails, and SessionEnded is what makes the listener write both files.
    run(listener, event(MojoStarted, b, "test"), event(MojoFailed, b, "test"), event(SessionEnded, null, null));
    long length = System.currentTimeMillis() - before;

    // Four records are expected, two mojos and two resolutions; SessionStarted and SessionEnded
    // add none.
    List<Map<String, Object>> records = metrics(dir.resolve("execution-metrics.json"));
    assertEquals(4, records.size());
    for (Map<String, Object> r : records) {
      // Gson reads JSON numbers as Double, hence the casts here and the (double) thread id below.
      double start = (Double) r.get("start");
      double end = (Double) r.get("end");
      assertTrue(0 <= start && start <= end && end <= length, r.toString());
      assertEquals(Thread.currentThread().getName(), r.get("threadName"));
      assertEquals((double) Thread.currentThread().getId(), r.get("threadId"));
    }
    // The artifact resolution ended inside compile and is record 0, so compile is record 1.
    // mojoGroupId is Maven's default plugin groupId because event() sets only the plugin's
    // artifactId, and phase equals goal by the same helper.
    Map<String, Object> compile = records.get(1);
    assertEquals(List.of("g", "a", "org.apache.maven.plugins", "plugin", "compile", "compile", "default-compile"),
        List.of(compile.get("groupId"), compile.get("artifactId"), compile.get("mojoGroupId"),
            compile.get("mojoArtifactId"), compile.get("phase"), compile.get("goal"), compile.get("id")));
    assertEquals(true, compile.get("critical"));
    // A successful mojo has no failed key at all, rather than false.
    assertNull(compile.get("failed"));
    Map<String, Object> test = records.get(3);
    assertEquals("b", test.get("artifactId"));
    assertEquals(true, test.get("failed"));
    assertEquals(true, test.get("critical"));
    // Resolver records carry the resolver API's coordinates as groupId and artifactId, with the
    // resolved artifact's g:dep as mojo coordinates. For "g:dep:jar:sources:1.0" the id is
    // version, extension and classifier: "1.0:jar:sources".
    Map<String, Object> resolved = records.get(0);
    assertEquals(List.of("org.apache.maven.resolver", "maven-resolver-api", "g", "dep", "resolve", "1.0:jar:sources"),
        List.of(resolved.get("groupId"), resolved.get("artifactId"), resolved.get("mojoGroupId"),
            resolved.get("mojoArtifactId"), resolved.get("goal"), resolved.get("id")));
    // Resolver records take no part in the critical path, so they carry no critical key.
    assertFalse(resolved.containsKey("critical"));
    // For metadata the id is version plus type: "1.0:maven-metadata.xml".
    assertEquals("1.0:maven-metadata.xml", records.get(2).get("id"));

    // The page embeds its data inline and must reference no external script or stylesheet.
    String page = Files.readString(dir.resolve("timeline/timeline.html"));
    assertTrue(page.contains("window.timelineData = {"));
    assertFalse(page.contains("src=") || page.contains("href="));
  }

  @Test
  void outputGoesWhereThePropertiesSay() throws Exception {
    // The new names win over the legacy ones.
    repositorySession.setConfigProperty(TimelineListener.METRICS_OUTPUT_FILE, "new.json");
    // The legacy HTML name still applies because no new HTML name is set, and the discriminator
    // adds a run1 subdirectory.
    repositorySession.setConfigProperty(TimelineListener.METRICS_OUTPUT_FILE_LEGACY, "legacy.json");
    repositorySession.setConfigProperty(TimelineListener.TIMELINE_OUTPUT_FILE_LEGACY, "legacy.html");
    repositorySession.setConfigProperty(TimelineListener.DISCRIMINATOR, "run1");
    runEmptySession();
    assertTrue(Files.isRegularFile(dir.resolve("run1/new.json")));
    assertTrue(Files.isRegularFile(dir.resolve("run1/legacy.html")));
    assertFalse(Files.exists(dir.resolve("run1/legacy.json")));

    // Without a top project build directory, the execution root holds the defaults.
    repositorySession.setConfigProperties(Map.of());
    // With no top project, the listener falls back to the execution root directory.
    when(session.getTopLevelProject()).thenReturn(null);
    when(session.getExecutionRootDirectory()).thenReturn(dir.resolve("root").toString());
    runEmptySession();
    assertTrue(Files.isRegularFile(dir.resolve("root/execution-metrics.json")));
    assertTrue(Files.isRegularFile(dir.resolve("root/timeline/timeline.html")));
  }

  /**
   * The property is cleared before any event arrives, so writing nothing proves it is read only in
   * the constructor.
   */
  @Test
  void switchedOffWhenCreatedWritesNothing() throws Exception {
    System.setProperty(TimelineListener.ENABLED, "false");
    TimelineListener listener;
    try {
      listener = new TimelineListener();
    } finally {
      System.clearProperty(TimelineListener.ENABLED);
    }
    run(listener, event(SessionStarted, null, null), event(MojoStarted, a, "compile"),
        event(MojoSucceeded, a, "compile"), event(SessionEnded, null, null));
    // Not even the timeline subdirectory may be created.
    try (var files = Files.list(dir)) {
      assertEquals(0, files.count());
    }
  }

  @Test
  void exportsOnlyEventsWithBothStartAndEnd() throws Exception {
    // a's end has no start and b's start has no end, so both are dropped, yet an empty JSON array
    // is still written.
    run(new TimelineListener(), event(SessionStarted, null, null), event(MojoSucceeded, a, "compile"),
        event(MojoStarted, b, "test"), event(SessionEnded, null, null));
    assertEquals(List.of(), metrics(dir.resolve("execution-metrics.json")));
  }

  /**
   * Trace: the resolver event ending at 2000 is ignored, so d at 900 ends last. Of d's upstreams,
   * idle has no event and c ended at 700, so c is picked. Of c's upstreams, b ended at 500 and a
   * at 300, so b is picked; had only b's 100 counted, a would have won. The path is returned root
   * first as groupId:artifactId.
   */
  @Test
  void criticalPathFollowsTheLastFinishedDirectUpstream() {
    MavenProject c = project("c");
    MavenProject d = project("d");
    MavenProject idle = project("idle");
    // Projects without an entry get no upstreams through getOrDefault below.
    Map<MavenProject, List<MavenProject>> upstream = Map.of(c, List.of(a, b), d, List.of(idle, c));
    // A resolver event, even under a's coordinates and finishing last, does not count.
    TimelineListener.Event resolution = ended("a", 2000);
    resolution.resolver = true;
    List<TimelineListener.Event> events =
        List.of(ended("a", 300), ended("b", 500), ended("b", 100), ended("c", 700), ended("d", 900), resolution);
    assertEquals(List.of("g:b", "g:c", "g:d"), TimelineListener.criticalPath(
        p -> upstream.getOrDefault(p, List.of()), List.of(idle, a, b, c, d), events));
  }

  @Test
  void criticalPathTakesTheEarlierProjectOnEqualEnds() {
    // Both end at 500, and b wins because it comes first in the project list, even though a's
    // event comes first.
    assertEquals(List.of("g:b"), TimelineListener.criticalPath(p -> List.of(), List.of(b, a),
        List.of(ended("a", 500), ended("b", 500))));
  }

  private static MavenProject project(String artifactId) {
    MavenProject project = new MavenProject();
    project.setGroupId("g");
    project.setArtifactId(artifactId);
    return project;
  }

  /**
   * Only end is set afterwards; the coordinates match what event() yields for a compile mojo.
   */
  private static TimelineListener.Event ended(String artifactId, long end) {
    TimelineListener.Event e = new TimelineListener.Event(1, 0, 0, "g", artifactId,
        "org.apache.maven.plugins", "plugin", "compile", "compile", "default-compile");
    e.end = end;
    return e;
  }

  private ExecutionEvent event(ExecutionEvent.Type type, MavenProject project, String goal) {
    ExecutionEvent event = mock(ExecutionEvent.class);
    when(event.getType()).thenReturn(type);
    when(event.getSession()).thenReturn(session);
    when(event.getProject()).thenReturn(project);
    Plugin plugin = new Plugin();
    plugin.setArtifactId("plugin");
    // The execution id is "default-" plus the goal, and the phase is set to the goal name.
    MojoExecution mojo = new MojoExecution(plugin, goal, "default-" + goal);
    mojo.setLifecyclePhase(goal);
    when(event.getMojoExecution()).thenReturn(mojo);
    return event;
  }

  private RepositoryEvent repositoryEvent(RepositoryEvent.EventType type, DefaultArtifact artifact,
      Metadata metadata) {
    // Built on repositorySession, the same one the session mock returns.
    return new RepositoryEvent.Builder(repositorySession, type).setArtifact(artifact)
        .setMetadata(metadata).build();
  }

  /**
   * Events are typed Object because onEvent takes both Maven execution events and resolver events.
   */
  private static void run(TimelineListener listener, Object... events) throws Exception {
    for (Object event : events) {
      listener.onEvent(event);
    }
  }

  private void runEmptySession() throws Exception {
    run(new TimelineListener(), event(SessionStarted, null, null), event(SessionEnded, null, null));
  }

  private static List<Map<String, Object>> metrics(Path file) throws Exception {
    // The type token keeps the element type as a map, so records come back as maps with Double
    // numbers.
    return new Gson().fromJson(Files.readString(file), new TypeToken<ArrayList<Map<String, Object>>>() {}.getType());
  }
}
